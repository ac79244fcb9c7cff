/*
 * Answers the IM kit's user and group lookups from local data: users come from DemoContext's
 * friends table and groups from its group map. init only creates the singleton; lookups reach it
 * only after setOtherListener registers it as both providers.
 */
package io.rong.app;

import android.content.Context;
import android.net.Uri;

import io.rong.app.database.UserInfos;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

public class RongCloudEvent implements RongIM.UserInfoProvider, RongIM.GroupInfoProvider {

    private static RongCloudEvent mRongCloudInstance;

    public static void init(Context context) {
        mRongCloudInstance = new RongCloudEvent();
    }

    public static RongCloudEvent getInstance() {
        return mRongCloudInstance;
    }

    public void setOtherListener() {
        RongIM.setUserInfoProvider(this, true);
        RongIM.setGroupInfoProvider(this, true);
    }

    @Override
    public UserInfo getUserInfo(String userId) {
        // Reloads the whole table on every lookup and scans it. An unknown id returns null, and a
        // null portrait gives a null Uri instead of being parsed.
        for (UserInfos friend : DemoContext.getInstance().loadAllUserInfos()) {
            if (friend.getUserid().equals(userId)) {
                Uri portrait = friend.getPortrait() == null ? null : Uri.parse(friend.getPortrait());
                return new UserInfo(friend.getUserid(), friend.getUsername(), portrait);
            }
        }
        return null;
    }

    @Override
    public Group getGroupInfo(String groupId) {
        // Matches on each Group's own id, not on the map key.
        for (Group group : DemoContext.getInstance().getGroupMap().values()) {
            if (group.getId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }
}
