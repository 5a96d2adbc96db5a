package com.milatro.messaging;

import org.json.JSONObject;

/**
 * One chat message as received and stored. The one-letter setters are those the handlers call.
 */
public class Message {
    public enum State {
        SENT,
        DELIVERED
    }

    public String convId;
    public String msgId;
    public long createdAt;
    public String senderId;
    public long seq;
    public String text;
    public int type;
    public boolean unread;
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
    public String localUserId;
    public String stickerCategory;
    public String stickerName;
    public JSONObject customData;

    /**
     * Sets the conversation id.
     */
    public void c(String convId) {
        this.convId = convId;
    }

    /**
     * Sets the message id.
     */
    public void d(String msgId) {
        this.msgId = msgId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Sets the sender id.
     */
    public void f(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Sets the sequence number.
     */
    public void b(long seq) {
        this.seq = seq;
    }

    /**
     * Sets the text.
     */
    public void g(String text) {
        this.text = text;
    }

    /**
     * Sets the type.
     */
    public void c(int type) {
        this.type = type;
    }

    /**
     * Sets the unread flag.
     */
    public void b(boolean unread) {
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

    /**
     * Sets the local user id.
     */
    public void a(String localUserId) {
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
