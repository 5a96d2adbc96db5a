/*
 * Plain holder for one chat message: public fields with setters and no logic, each field written
 * to one column of ChatStore's messages table by saveMessage.
 */
package com.milatro.messaging;

import org.json.JSONObject;

/**
 * One chat message as received and stored.
 */
public class Message {
    /**
     * saveMessage stores these by name, so renaming a constant changes the stored text, which rows
     * saved earlier won't match.
     */
    public enum State {
        SENT,
        DELIVERED
    }

    public String convId;
    /**
     * Key of the messages table; saving another message with the same id replaces the stored one.
     */
    public String msgId;
    public long createdAt;
    public String senderId;
    /**
     * Sent with the conversation and message ids in MESSAGE_REPORT; stored as an integer.
     */
    public long seq;
    public String text;
    public int type;
    /**
     * Stored as 1 or 0.
     */
    public boolean unread;
    /**
     * Must be set before saveMessage, which stores its name.
     */
    public State state;
    public double latitude;
    public double longitude;
    public String fileUrl;
    public String thumbnailUrl;
    public int duration;
    public float imageRatio;
    public String contact;
    public String fileName;
    public long fileLength;
    /**
     * Stored with the message, but the messages key does not include it.
     */
    public String localUserId;
    public String stickerCategory;
    public String stickerName;
    /**
     * Stored as its JSON text; null is kept as NULL.
     */
    public JSONObject customData;

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setLocalUserId(String localUserId) {
        this.localUserId = localUserId;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }
}
