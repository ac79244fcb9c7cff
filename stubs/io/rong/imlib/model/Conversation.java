/* Stand-in for RongCloud IMLib's Conversation: the kinds of conversation. */
package io.rong.imlib.model;

public class Conversation {

    /**
     * Only six conversation types are defined here; the library's ConversationType has more, such
     * as PUBLIC_SERVICE.
     */
    public enum ConversationType {
        PRIVATE(1, "private"), DISCUSSION(2, "discussion"), GROUP(3, "group"), CHATROOM(4, "chatroom"),
        CUSTOMER_SERVICE(5, "customer_service"), SYSTEM(6, "system");

        private final int value;
        private final String name;

        ConversationType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }
}
