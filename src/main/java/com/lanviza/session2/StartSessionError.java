/*
 * Holds an error from starting a session as a status, a message and a code, and prints all three
 * for logs.
 */
package com.lanviza.session2;

import org.json.JSONObject;

public class StartSessionError {
    String status;
    String message;
    Integer code;

    public StartSessionError(String message) {
        this.message = message;
        this.status = "error";
        this.code = -1;
    }

    /**
     * Missing keys give an empty status or message and a code of 0, while the message constructor
     * always sets status "error" and code -1.
     */
    public StartSessionError(JSONObject obj) {
        this.status = obj.optString("status");
        this.message = obj.optString("message");
        this.code = obj.optInt("code");
    }

    @Override
    public String toString() {
        return "StartSessionError: status => " + this.status + ", code => " + this.code + ", message => " + this.message;
    }
}
