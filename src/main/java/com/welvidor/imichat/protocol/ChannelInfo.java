/*
 * Describes one chat channel: a name, a display nick, how many users are online and a maximum
 * count, parcelable for Android. Instances come from four constructors: empty, from a Parcel, from
 * explicit values, or as a copy of another ChannelInfo. writeToParcel writes dirName, dirNick,
 * onlineNum, maxNum, the exact order the Parcel constructor reads, and CREATOR relies on that
 * constructor.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * The channel's information parcelable.
 */
public class ChannelInfo implements Parcelable {

    public String dirName; /* dir name */
    public String dirNick; /* dir nick */
    /**
     * No rule ties onlineNum to maxNum; either can be set to any int, so onlineNum may exceed
     * maxNum.
     */
    public int onlineNum; /* online number */
    public int maxNum; /* max number */

    public ChannelInfo() {

    }
    
    public ChannelInfo(Parcel in) {
        dirName = in.readString();
        dirNick = in.readString();
        onlineNum = in.readInt();
        maxNum = in.readInt();
    }
    
    public ChannelInfo(String dirname, String dirnick, int onlineNum, int maxNum) {
        this.dirName = dirname;
        this.dirNick = dirnick;
        this.onlineNum = onlineNum;
        this.maxNum = maxNum;
    }

    /**
     * Field-by-field copy; origChannel must not be null. The Strings are shared, but they cannot
     * change, and a later setter call on either object leaves the other untouched.
     */
    public ChannelInfo(ChannelInfo origChannel) {
        dirName = origChannel.dirName;
        dirNick = origChannel.dirNick;
        onlineNum = origChannel.onlineNum;
        maxNum = origChannel.maxNum;
    }

    public String getDirName() {
        return dirName == null ? "" : dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getDirNick() {
        return dirNick == null ? "" : dirNick;
    }

    public void setDirNick(String dirNick) {
        this.dirNick = dirNick;
    }

    public int getOnlineNum() {
        return onlineNum;
    }

    public void setOnlineNum(int onlineNum) {
        this.onlineNum = onlineNum;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }
    
    public int describeContents() {
        return 0;
    }

    /**
     * Changing this order or adding a field needs the same change in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(dirName);
        out.writeString(dirNick);
        out.writeInt(onlineNum);
        out.writeInt(maxNum);
    }

    public static final Parcelable.Creator<ChannelInfo> CREATOR = new Parcelable.Creator<ChannelInfo>() {
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
}
