/*
 * Plain holder for a conversation's id, local user, state and participant users, built by
 * ChatStore and ConversationHandler.
 */
package com.milatro.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation as the local user sees it; state 1 means the local user was removed from it.
 */
public class Conversation {
    public String id;
    public String localUserId;
    public int state;
    public List<User> participants = new ArrayList<>();

    public Conversation(String id, String localUserId) {
        this.id = id;
        this.localUserId = localUserId;
    }

    /**
     * Returns the live list, which callers append to directly; setParticipants swaps in a
     * different list.
     */
    public List<User> getParticipants() {
        return participants;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }

    public void setState(int state) {
        this.state = state;
    }
}
