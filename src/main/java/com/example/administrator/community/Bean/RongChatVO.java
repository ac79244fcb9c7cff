/*
 * Holds a reply with a success flag, an isTrue flag and an order id.
 */
package com.example.administrator.community.Bean;

public class RongChatVO {
    public String success;
    public RongChatMessage result;

    public static class RongChatMessage {
        public String isTrue;
        public String orderId;
    }
}
