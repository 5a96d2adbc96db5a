package com.milatro.exception;

/**
 * Error code and text passed to callbacks; ConversationHandler fills the code from the reply's r.
 */
public class MilatroError {
    public int code;
    public String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
