/*
 * Plain holder whose package-visible fields default to an empty label and 0. They are read and
 * written through the getters and setters.
 */
package com.bratator.utils.Notification;

/**
 * One action button of a notification: its label and its semantic action
 * (Notification.Action.SEMANTIC_ACTION_*, 0 = none).
 */
public class StructActionNotification {
    String text = "";
    int semantic = 0;

    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public int getSemantic() {
        return semantic;
    }
    public void setSemantic(int semantic) {
        this.semantic = semantic;
    }
}
