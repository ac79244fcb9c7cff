/*
 * Holds process-wide app state, created by init from the Application. It keeps a private
 * preferences file, where HttpHelper reads the saved token, along with one DemoApi, a SQLite
 * friends table and an in-memory group map. getInstance returns null until init runs, and a later
 * init replaces the instance. RongCloudEvent answers user lookups from the friends table and group
 * lookups from the map.
 */
package io.rong.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.rong.app.database.UserInfos;
import io.rong.imlib.model.Group;

public class DemoContext {

    private static DemoContext self;

    private SharedPreferences sharedPreferences;
    private DemoApi mDemoApi;
    private SQLiteOpenHelper mDbHelper;
    /**
     * Starts empty and is swapped whole by setGroupMap; the getter returns the live map, so edits
     * to it change what getGroupInfo finds.
     */
    private HashMap<String, Group> groupMap = new HashMap<String, Group>();

    public static void init(Context context) {
        self = new DemoContext(context);
    }

    public static DemoContext getInstance() {
        return self;
    }

    private DemoContext(Context context) {
        sharedPreferences = context.getSharedPreferences("community", Context.MODE_PRIVATE);
        mDemoApi = new DemoApi();
        mDbHelper = new SQLiteOpenHelper(context, "community.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when the database file is first created. Making userid the
                // primary key is what lets replace() overwrite an existing friend instead of
                // adding a second row.
                db.execSQL("CREATE TABLE friends (userid TEXT PRIMARY KEY, username TEXT, portrait TEXT, status TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public DemoApi getDemoApi() {
        return mDemoApi;
    }

    public void insertOrReplaceUserInfos(UserInfos userInfos) {
        ContentValues values = new ContentValues();
        values.put("userid", userInfos.getUserid());
        values.put("username", userInfos.getUsername());
        values.put("portrait", userInfos.getPortrait());
        values.put("status", userInfos.getStatus());
        mDbHelper.getWritableDatabase().replace("friends", null, values);
    }

    /**
     * A null where clause deletes every row.
     */
    public void deleteUserInfos() {
        mDbHelper.getWritableDatabase().delete("friends", null, null);
    }

    public List<UserInfos> loadAllUserInfos() {
        List<UserInfos> list = new ArrayList<UserInfos>();
        // With no selection or ordering, all rows come back in SQLite's order; the getString
        // indexes below follow this column array.
        Cursor cursor = mDbHelper.getReadableDatabase().query("friends",
                new String[]{"userid", "username", "portrait", "status"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            UserInfos userInfos = new UserInfos();
            userInfos.setUserid(cursor.getString(0));
            userInfos.setUsername(cursor.getString(1));
            userInfos.setPortrait(cursor.getString(2));
            userInfos.setStatus(cursor.getString(3));
            list.add(userInfos);
        }
        cursor.close();
        return list;
    }

    public void setGroupMap(HashMap<String, Group> groupMap) {
        this.groupMap = groupMap;
    }

    public HashMap<String, Group> getGroupMap() {
        return groupMap;
    }
}
