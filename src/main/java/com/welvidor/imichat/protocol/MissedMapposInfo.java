/*
 * Parcelable carrier for a position sent while the user was offline: sender names, message id,
 * coordinates as ints, and date and time strings. The Parcel constructor mirrors the order of
 * writeToParcel, and the String getters return "" for null.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A position that arrived while the user was offline.
 */
public class MissedMapposInfo implements Parcelable {

	public String peerUsername; /* sender user name */
	public String peerNickname; /* sender nick name */
	public int messageId; /* message ID */
	/**
	 * Coordinates are stored as ints exactly as received; no scaling happens here.
	 */
	public int longitude; /* longitude */
	public int latitude; /* latitude */
	public String date; /* date */
	public String time; /* time */

	public MissedMapposInfo() {

	}

	/**
	 * Two strings, three ints, then two strings, matching writeToParcel one for one.
	 */
	public MissedMapposInfo(Parcel in) {
		peerUsername = in.readString();
		peerNickname = in.readString();
		messageId = in.readInt();
		longitude = in.readInt();
		latitude = in.readInt();
		date = in.readString();
		time = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(peerUsername);
		out.writeString(peerNickname);
		out.writeInt(messageId);
		out.writeInt(longitude);
		out.writeInt(latitude);
		out.writeString(date);
		out.writeString(time);
	}

	public String getPeerUsername() {
		return peerUsername == null ? "" : peerUsername;
	}

	public String getPeerNickname() {
		return peerNickname == null ? "" : peerNickname;
	}

	public int getMessageId() {
		return messageId;
	}

	public int getLongitude() {
		return longitude;
	}

	public int getLatitude() {
		return latitude;
	}

	/**
	 * A null date reads as "", and the same holds for time.
	 */
	public String getDate() {
		return date == null ? "" : date;
	}

	public String getTime() {
		return time == null ? "" : time;
	}

	public static final Parcelable.Creator<MissedMapposInfo> CREATOR = new Parcelable.Creator<MissedMapposInfo>() {
		public MissedMapposInfo createFromParcel(Parcel in) {
			return new MissedMapposInfo(in);
		}

		public MissedMapposInfo[] newArray(int size) {
			return new MissedMapposInfo[size];
		}
	};
}
