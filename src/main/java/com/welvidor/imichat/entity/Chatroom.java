/*
 * Serializable mutable holder for a chat room's id, names, counts and kind; its String getters
 * return "" for a stored null.
 */
package com.welvidor.imichat.entity;

import java.io.Serializable;

/*
 * A chat room (or a group call's room): its id, account name, shown name, members and kind.
 */
public class Chatroom implements Serializable {

    /**
     * A fixed serialVersionUID keeps instances readable across builds as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String nickName;
    private int count;
    /**
     * Has a setter but no getter, so the value is stored and serialized but never read through
     * this class.
     */
    private int maxCount;
    private int type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName == null ? "" : nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
