/*
 * Carries a peer's username, nickname, sex, phone, and a date and time string through an Android
 * Parcel. writeToParcel writes the six fields in a fixed order, and the Parcel constructor reads
 * them back in that same order; CREATOR uses that constructor to rebuild instances. The two
 * sequences must stay aligned, or values land in the wrong fields on the receiving side. Because
 * the fields are public, direct access skips the getters' null-to-"" conversion.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Buddy member information parcelable.
 */
public class AddMemberConfirmInfo implements Parcelable {

    public String peerUsername; /* buddy user name */
    public String peerNickname; /* buddy nick name */
    /**
     * An int code, moved with writeInt and readInt; its values are not interpreted or checked
     * here.
     */
    public int sex;    /* buddy sex */
    public String peerPhone; /* buddy phone */
    /**
     * Date and time travel as two separate unparsed strings.
     */
    public String date; /* add date */
    public String time; /* add time */

    public AddMemberConfirmInfo() {

    }

    public AddMemberConfirmInfo(Parcel in) {
        peerUsername = in.readString();
        peerNickname = in.readString();
        sex = in.readInt();
        peerPhone = in.readString();
        date = in.readString();
        time = in.readString();
    }

    /**
     * Returning 0 tells Android the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(peerUsername);
        out.writeString(peerNickname);
        out.writeInt(sex);
        out.writeString(peerPhone);
        out.writeString(date);
        out.writeString(time);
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

    public void setPeerNickname(String peerNickmake) {
        this.peerNickname = peerNickmake;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getPeerPhone() {
        return peerPhone == null ? "" : peerPhone;
    }

    public void setPeerPhone(String peerPhone) {
        this.peerPhone = peerPhone;
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time == null ? "" : time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Android finds this static CREATOR field by name when unparceling; newArray only allocates an
     * array of nulls.
     */
    public static final Parcelable.Creator<AddMemberConfirmInfo> CREATOR = new Parcelable.Creator<AddMemberConfirmInfo>() {
        public AddMemberConfirmInfo createFromParcel(Parcel in) {
            return new AddMemberConfirmInfo(in);
        }

        public AddMemberConfirmInfo[] newArray(int size) {
            return new AddMemberConfirmInfo[size];
        }
    };
}
