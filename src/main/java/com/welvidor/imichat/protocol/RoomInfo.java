/*
 * Moves a chat room's identity and occupancy through a Parcel. writeToParcel and the Parcel
 * constructor, used by CREATOR, handle the five fields in the same order, and the two string
 * getters return "" for null.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * The chat room's information.
 */
public class RoomInfo implements Parcelable {

	public String roomUid; /* room uid */
	public String roomNick; /* room nick */
	public int onlineNum; /* online number */
	public int maxNum; /* max number */
	public int type; /* room type, 4 for a room without video */

	public RoomInfo() {

	}

	/**
	 * The order here must match writeToParcel exactly: two strings, then three ints.
	 */
	public RoomInfo(Parcel in) {
		roomUid = in.readString();
		roomNick = in.readString();
		onlineNum = in.readInt();
		maxNum = in.readInt();
		type = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(roomUid);
		out.writeString(roomNick);
		out.writeInt(onlineNum);
		out.writeInt(maxNum);
		out.writeInt(type);
	}

	public String getRoomUid() {
		return roomUid == null ? "" : roomUid;
	}

	public String getRoomNick() {
		return roomNick == null ? "" : roomNick;
	}

	/**
	 * onlineNum and maxNum are returned as stored, and nothing here checks that one is at most the
	 * other.
	 */
	public int getOnlineNum() {
		return onlineNum;
	}

	public int getMaxNum() {
		return maxNum;
	}

	public int getType() {
		return type;
	}

	public static final Parcelable.Creator<RoomInfo> CREATOR = new Parcelable.Creator<RoomInfo>() {
		public RoomInfo createFromParcel(Parcel in) {
			return new RoomInfo(in);
		}

		public RoomInfo[] newArray(int size) {
			return new RoomInfo[size];
		}
	};
}
