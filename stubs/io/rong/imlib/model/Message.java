/* Stand-in for RongCloud IMLib's Message: a message with its conversation and content. */
package io.rong.imlib.model;

public class Message {
    /**
     * These fields are final and set once here; the library's Message also has setters.
     */
    private final String targetId;
    private final Conversation.ConversationType conversationType;
    private final MessageContent content;

    public Message(String targetId, Conversation.ConversationType conversationType, MessageContent content) {
        this.targetId = targetId;
        this.conversationType = conversationType;
        this.content = content;
    }

    public String getTargetId() {
        return targetId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public MessageContent getContent() {
        return content;
    }
}
