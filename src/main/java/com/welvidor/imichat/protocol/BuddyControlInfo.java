/*
 * Moves a control action on a buddy, made of a peer username, nickname and an int controlType,
 * through an Android Parcel. writeToParcel writes the two strings and then the int, and the Parcel
 * constructor reads them in that same order. CREATOR rebuilds instances through that constructor.
 * Getters replace null strings with "".
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * The buddy control information parcelable.
 */
public class BuddyControlInfo implements Parcelable {

    public String peerUsername; /* buddy user name */
    public String peerNickname; /* buddy nick name */
    /**
     * A raw int that reads 0 until set; this class checks no range or allowed values.
     */
    public int controlType; /* control type */

    public BuddyControlInfo() {

    }

    public BuddyControlInfo(Parcel in) {
        peerUsername = in.readString();
        peerNickname = in.readString();
        controlType = in.readInt();
    }

    /**
     * Returning 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(peerUsername);
        out.writeString(peerNickname);
        out.writeInt(controlType);
    }

    public String getPeerUsername() {
        return peerUsername == null ? "" : peerUsername;
    }

    public void setPeerUsername(String peerUsername) {
        this.peerUsername = peerUsername;
    }

    public String getPeerNickname() {
        return peerNickname == null ? "" : peerNickname;
    }

    public void setPeerNickname(String peerNickname) {
        this.peerNickname = peerNickname;
    }
    
    public int getControlType() {
        return controlType;
    }
    
    public void setControlType(int controlType) {
        this.controlType = controlType;
    }

    public static final Parcelable.Creator<BuddyControlInfo> CREATOR = new Parcelable.Creator<BuddyControlInfo>() {
        public BuddyControlInfo createFromParcel(Parcel in) {
            return new BuddyControlInfo(in);
        }

        public BuddyControlInfo[] newArray(int size) {
            return new BuddyControlInfo[size];
        }
    };
}
