/*
 * Event carrying a list of ChatMessage objects; the reference is fixed at construction and
 * returned as is.
 */
package id.koki.models;

import java.util.List;

public class ExistingMessagesEvent {

    private final List<ChatMessage> messageList;

    public ExistingMessagesEvent(List<ChatMessage> messageList) {
        this.messageList = messageList;
    }

    public List<ChatMessage> getMessageList() {
        return messageList;
    }
}
