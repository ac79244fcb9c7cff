/*
 * Friend list answer: a success string and a result list of friend entries.
 */
package io.rong.app.model;

import java.util.List;

public class UserFriends {
    public String success;
    public List<Friend> result;

    public class Friend {
        public String friendId;
        public String friendName;
        public String friendFace;
    }
}
