/*
 * Topic query answer: a success string and a result list of topic entries.
 */
package io.rong.app.model;

import java.util.List;

public class QueryToics {
    public String success;
    public List<Topic> result;

    public class Topic {
        public String id;
        public String topicId;
        public String topicContent;
        public String topicFace;
    }
}
