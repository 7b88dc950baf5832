/*
 * Keeps one process-wide table of hidden chatroom members, keyed by username, reached through the
 * shared instance. Lookups match by username only, so a different FoundMemberInfo object with the
 * same username counts as present. Adding a member under an existing username replaces the stored
 * entry.
 */
package com.welvidor.imichat.entity;

import com.welvidor.imichat.protocol.FoundMemberInfo;
import com.welvidor.imichat.util.Log;

import java.util.Hashtable;

public class UserContainer {

    private static final String TAG = "ChatroomUserContainer";
    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static UserContainer instance = new UserContainer();

    private Hashtable<String, FoundMemberInfo> mHideMembers; // the hidden ones

    private UserContainer() {
        init();
    }

    public static UserContainer getInstance() {
        return instance;
    }

    /**
     * Swaps in a fresh empty table, which drops every hidden member already recorded.
     */
    public void init() {
        mHideMembers = new Hashtable<String, FoundMemberInfo>();
    }

    public void clear() {
        mHideMembers.clear();
    }

    public void clearHideOnes() {
        if (mHideMembers != null) {
            mHideMembers.clear();
        }
    }

    /**
     * Hashtable rejects null keys, so a null username here throws NullPointerException. The same
     * happens in addOne, getOne and removeOne when getUsername returns null.
     */
    public boolean isHideOne(String username) {
        return mHideMembers.get(username) != null;
    }
    
    public boolean isOne(FoundMemberInfo one) {
        return getOne(one) != null;
    }
    
    public FoundMemberInfo getOne(FoundMemberInfo one) {
        return mHideMembers.get(one.getUsername());
    }

    public void addOne(FoundMemberInfo one) {
        Log.i(TAG, "addOne: " + one);
        mHideMembers.put(one.getUsername(), one);
    }

    public void removeOne(FoundMemberInfo one) {
        Log.i(TAG, "removeOne: " + one);
        mHideMembers.remove(one.getUsername());
    }

}
