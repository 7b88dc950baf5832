/*
 * Carries a group chat invitation, made of a host id string and an int session id, through an
 * Android Parcel. writeToParcel writes hostid then sid, the Parcel constructor reads them in that
 * order, and CREATOR builds instances through it.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * The group chat invitation's information parcelable.
 */
public class GroupchatInvitationInfo implements Parcelable {

    public String hostid; /* host ID */
    /**
     * Reads 0 until set; no value is reserved or checked here.
     */
    public int sid; /* session ID */

    public GroupchatInvitationInfo() {

    }

    public GroupchatInvitationInfo(Parcel in) {
        hostid = in.readString();
        sid = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(hostid);
        out.writeInt(sid);
    }

    public String getHostid() {
        return hostid == null ? "" : hostid;
    }

    public void setHostid(String hostid) {
        this.hostid = hostid;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    /**
     * Android finds this field by name to rebuild instances; newArray returns an array of nulls.
     */
    public static final Parcelable.Creator<GroupchatInvitationInfo> CREATOR = new Parcelable.Creator<GroupchatInvitationInfo>() {
        public GroupchatInvitationInfo createFromParcel(Parcel in) {
            return new GroupchatInvitationInfo(in);
        }

        public GroupchatInvitationInfo[] newArray(int size) {
            return new GroupchatInvitationInfo[size];
        }
    };
}
