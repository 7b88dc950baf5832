/*
 * Carries one chatroom message through an Android Parcel. It holds the room id, the sender's
 * username and nickname, the text, an int msgType, and an object name and nickname. writeToParcel
 * and the Parcel constructor move the seven fields in one fixed order, with msgType between
 * message and objName. CREATOR rebuilds instances through that constructor. Getters return "" for
 * null strings, while the public fields can still hold null.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatroomMessageInfo implements Parcelable {

    private static final long serialVersionUID = 1L;

    /* room uid */
    public String roomUid;

    /* who send */
    public String peerUsername;
    public String nickname;
    public String message;
    /**
     * A raw int code that reads 0 until set; no range is checked on write or read.
     */
    public int msgType;

    /**
     * Left null unless set or unparceled, and the getters below then return "".
     */
    public String objName; /* object name */
    public String objNick; /* object nick name */

    public ChatroomMessageInfo() {

    }

    public ChatroomMessageInfo(Parcel in) {
        roomUid = in.readString();
        peerUsername = in.readString();
        nickname = in.readString();
        message = in.readString();
        msgType = in.readInt();
        objName = in.readString();
        objNick = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The single int sits between strings here, so any reordering must be mirrored exactly in the
     * Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(roomUid);
        out.writeString(peerUsername);
        out.writeString(nickname);
        out.writeString(message);
        out.writeInt(msgType);
        out.writeString(objName);
        out.writeString(objNick);
    }
    
    public static final Parcelable.Creator<ChatroomMessageInfo> CREATOR = new Parcelable.Creator<ChatroomMessageInfo>() {
        public ChatroomMessageInfo createFromParcel(Parcel in) {
            return new ChatroomMessageInfo(in);
        }

        public ChatroomMessageInfo[] newArray(int size) {
            return new ChatroomMessageInfo[size];
        }
    };

    public String getRoomUid() {
        return roomUid == null ? "" : roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getPeerUsername() {
        return peerUsername == null ? "" : peerUsername;
    }

    public void setPeerUsername(String peerUsername) {
        this.peerUsername = peerUsername;
    }

    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getObjName() {
        return objName == null ? "" : objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    /**
     * Spelled getObjnick, which differs in case from setObjNick; callers must use this exact name,
     * and tools that pair accessors by name will not match the two.
     */
    public String getObjnick() {
        return objNick == null ? "" : objNick;
    }

    public void setObjNick(String objNick) {
        this.objNick = objNick;
    }

}
