/*
 * Mutable record of one chat session row, pointing through msgId and buddyId to the last message
 * with a buddy. Setters store values as given, while the String getters return "" for null so
 * callers need no null checks. Apart from that only toString has logic.
 */
package com.welvidor.imichat.entity;

/*
 * A chat session: the last message with a buddy.
 */
public class ChatSession {

    /**
     * Row id, separate from msgId, which refers to the message; toString prints both.
     */
    private int id;
    private String username;
    private String timestamp;
    private int type;
    private int buddyId;
    private int msgId;
    private int data1;
    private int data2;
    private String sync1;
    private String sync2;
    private String sync3;
    private String sync4;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A stored null reads as "", so name comparisons do not throw.
     */
    public String getUsername() {
        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTimestamp() {
        return timestamp == null ? "" : timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBuddyId() {
        return buddyId;
    }

    public void setBuddyId(int buddyId) {
        this.buddyId = buddyId;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getData1() {
        return data1;
    }

    public void setData1(int data1) {
        this.data1 = data1;
    }

    public int getData2() {
        return data2;
    }

    public void setData2(int data2) {
        this.data2 = data2;
    }

    public String getSync1() {
        return sync1 == null ? "" : sync1;
    }

    public void setSync1(String sync1) {
        this.sync1 = sync1;
    }

    public String getSync2() {
        return sync2 == null ? "" : sync2;
    }

    public void setSync2(String sync2) {
        this.sync2 = sync2;
    }

    public String getSync3() {
        return sync3 == null ? "" : sync3;
    }

    public void setSync3(String sync3) {
        this.sync3 = sync3;
    }

    public String getSync4() {
        return sync4 == null ? "" : sync4;
    }

    public void setSync4(String sync4) {
        this.sync4 = sync4;
    }

    @Override
    public String toString() {
        // Lists the identifying fields for logs; data and sync fields are left out.
        return "id = " + id + "; username = " + getUsername() + "; buddyId = " + buddyId
                + "; msgId = " + msgId + "; type = " + type + "; timestamp = " + getTimestamp();
    }
}
