/*
 * Mutable holder for one message of a one-to-one chat, carrying text, file, position and spare
 * fields filled by other code. The String getters turn a stored null into "", so callers and
 * equals never meet null text. Identity rests only on msgid, type and user name: equals and
 * hashCode use just these, so copies of the same message built from different sources match in
 * sets and maps even when state or content differ.
 */
package com.welvidor.imichat.entity;

import android.text.SpannableString;

/*
 * A message of a one-to-one chat.
 */
public class ChatMessage {

    /**
     * Kept apart from msgid; equality ignores id.
     */
    private int id;
    private int msgid;
    private String username;
    private String content;
    private int protocol;
    private String timestamp;
    private int state;
    private int type;
    private int buddyId;
    private int filetype;
    private int filelength;
    private String fileurl;
    private String filepath;
    private String thumbfilepath;
    private int longitude;
    private int latitude;
    private int data1;
    private int data2;
    private String sync1;
    private String sync2;
    private String sync3;
    private String sync4;
    /**
     * Styled form of the text, held beside the plain content; nothing here converts one into the
     * other. It takes no part in equals or toString.
     */
    private SpannableString ssContent;
    private int playingState;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMsgid() {
        return msgid;
    }

    public void setMsgid(int msgid) {
        this.msgid = msgid;
    }

    /**
     * A null name reads as "", so equals and hashCode treat a null name and "" as the same and
     * never throw on a missing name.
     */
    public String getUsername() {
        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getTimestamp() {
        return timestamp == null ? "" : timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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

    public int getFiletype() {
        return filetype;
    }

    public void setFiletype(int filetype) {
        this.filetype = filetype;
    }

    public int getFilelength() {
        return filelength;
    }

    public void setFilelength(int filelength) {
        this.filelength = filelength;
    }

    public String getFileurl() {
        return fileurl == null ? "" : fileurl;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

    public String getFilepath() {
        return filepath == null ? "" : filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getThumbfilepath() {
        return thumbfilepath == null ? "" : thumbfilepath;
    }

    public void setThumbfilepath(String thumbfilepath) {
        this.thumbfilepath = thumbfilepath;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public int getLatitude() {
        return latitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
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

    public SpannableString getSsContent() {
        return ssContent;
    }

    public void setSsContent(SpannableString ssContent) {
        this.ssContent = ssContent;
    }

    public int getPlayingState() {
        return playingState;
    }

    public void setPlayingState(int playingState) {
        this.playingState = playingState;
    }

    /**
     * Two messages are the same row of a chat when they have the same message id, direction
     * (type) and peer user name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatMessage)) {
            return false;
        }
        ChatMessage other = (ChatMessage) o;
        // State, content, id and file fields are ignored, so a message whose state later changes
        // still equals its earlier copy.
        return msgid == other.msgid && type == other.type && getUsername().equals(other.getUsername());
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals, so equal messages share a hash. Example: msgid 5,
        // type 1, name "" gives (5*31+1)*31+0 = 4836. Overflow only wraps around.
        return (msgid * 31 + type) * 31 + getUsername().hashCode();
    }

    @Override
    public String toString() {
        // Carries the key fields and the full content for logs; file paths, coordinates and
        // ssContent are left out.
        return "msgid = " + msgid + "; username = " + getUsername() + "; type = " + type
                + "; protocol = " + protocol + "; state = " + state + "; timestamp = "
                + getTimestamp() + "; content = " + getContent();
    }
}
