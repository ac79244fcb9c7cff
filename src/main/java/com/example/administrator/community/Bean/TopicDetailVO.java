/*
 * Holds a topic detail reply: author nickname, content, creation date, tag, and two image fields.
 */
package com.example.administrator.community.Bean;

public class TopicDetailVO {
    public String success;
    public TopicDetailMessage result;

    public static class TopicDetailMessage {
        public String nickName;
        public String content;
        public String createdDate;
        public String tagName;
        public String face;
        public String topicFace;
    }
}
