/*
 * A content string with a flag that marks system messages; both have getters only.
 */
package com.telrario.gltrc_role.model;

public class Message {
    private String content;
    private boolean isSystemMessage;

    public String getContent() {
        return content;
    }

    public boolean isSystemMessage() {
        return isSystemMessage;
    }
}
