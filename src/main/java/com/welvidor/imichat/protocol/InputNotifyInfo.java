/*
 * Reports a peer's input status, a username and an int flag, through an Android Parcel.
 * writeToParcel writes the username then the flag, and the Parcel constructor reads them in the
 * same order; CREATOR relies on that constructor.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Input notify information parcelable.
 */
public class InputNotifyInfo implements Parcelable {

    public String peerUsername; /* peer user name */
    /**
     * A raw int passed through unchanged; an unset flag reads 0.
     */
    public int flag; /* user's input flag */

    public InputNotifyInfo() {

    }

    public InputNotifyInfo(Parcel in) {
        peerUsername = in.readString();
        flag = in.readInt();
    }

    /**
     * Returning 0 means no file descriptors travel in the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(peerUsername);
        out.writeInt(flag);
    }

    public String getPeerUsername() {
        return peerUsername == null ? "" : peerUsername;
    }

    public void setPeerUsername(String peerUsername) {
        this.peerUsername = peerUsername;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public static final Parcelable.Creator<InputNotifyInfo> CREATOR = new Parcelable.Creator<InputNotifyInfo>() {
        public InputNotifyInfo createFromParcel(Parcel in) {
            return new InputNotifyInfo(in);
        }

        public InputNotifyInfo[] newArray(int size) {
            return new InputNotifyInfo[size];
        }
    };
}
