/*
 * Parcelable carrier for a room notice, holding the room uid and the text. The Parcel constructor
 * and writeToParcel keep the same field order, and the getters turn null into "".
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A chat room notice.
 */
public class ChatroomBroadcastInfo implements Parcelable {

	public String roomUid; /* room uid */
	public String message; /* notice */

	public ChatroomBroadcastInfo() {

	}

	/**
	 * Reads in the order writeToParcel writes: room uid, then message.
	 */
	public ChatroomBroadcastInfo(Parcel in) {
		roomUid = in.readString();
		message = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(roomUid);
		out.writeString(message);
	}

	/**
	 * A null uid reads as "".
	 */
	public String getRoomUid() {
		return roomUid == null ? "" : roomUid;
	}

	public String getMessage() {
		return message == null ? "" : message;
	}

	public static final Parcelable.Creator<ChatroomBroadcastInfo> CREATOR = new Parcelable.Creator<ChatroomBroadcastInfo>() {
		public ChatroomBroadcastInfo createFromParcel(Parcel in) {
			return new ChatroomBroadcastInfo(in);
		}

		public ChatroomBroadcastInfo[] newArray(int size) {
			return new ChatroomBroadcastInfo[size];
		}
	};
}
