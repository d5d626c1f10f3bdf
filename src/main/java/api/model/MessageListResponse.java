/*
 * Message list with a title and a list of entries, each holding time, sender, content and type as
 * text. Fields are public with setters, and both fields start null.
 */
package api.model;

import java.util.List;

public class MessageListResponse {
    public String title;
    /**
     * setMessages keeps the caller's list reference, so later edits to that list are visible here.
     */
    public List<MessageEntry> messages;


    public List<MessageEntry> getMessages() {
        return messages;
    }

    public String getTitle() {
        return title;
    }

    public void setMessages(List<MessageEntry> messages) {
        this.messages = messages;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Static nested class, so entries can be created on their own; unlike the other response
     * models it is not Serializable.
     */
    public static class MessageEntry {

        public String time;

        public String sender;

        public String content;

        public String type;

        public void setType(String type) {
            this.type = type;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getType() {
            return type;
        }

        public String getTime() {
            return time;
        }

        public String getSender() {
            return sender;
        }

        public String getContent() {
            return content;
        }
    }
}
