/*
 * Holds a user's id, fixed when the object is made, plus a name and avatar URL set later; all
 * three fields are public and nothing checks them.
 */
package com.milatro.messaging;

public class User {
    public String userId;
    public String name;
    public String avatarUrl;

    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
