/*
 * Parcelable carrier for one entry of the friend list, holding names, contact details, status
 * flags and a note. writeToParcel and the Parcel constructor share one field order, and the String
 * getters return "" for null. Fields are public, so they are filled directly and have no setters.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A friend in the friend list.
 */
public class FriendInfo implements Parcelable {

	public String username; /* user name */
	public String nickname; /* nick name */
	public String phone; /* phone */
	public String signature; /* signature */
	public int onlineStatus; /* 1 online, 0 offline */
	public int sex; /* sex */
	public int imageId; /* portrait id */
	/**
	 * Per its note, 1 means blocked; other values are not checked.
	 */
	public int blockStatus; /* 1 blocked */
	public String note; /* note */

	public FriendInfo() {

	}

	/**
	 * Reads four strings, four ints and then the note, matching writeToParcel; the order must stay
	 * in step on both sides.
	 */
	public FriendInfo(Parcel in) {
		username = in.readString();
		nickname = in.readString();
		phone = in.readString();
		signature = in.readString();
		onlineStatus = in.readInt();
		sex = in.readInt();
		imageId = in.readInt();
		blockStatus = in.readInt();
		note = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(username);
		out.writeString(nickname);
		out.writeString(phone);
		out.writeString(signature);
		out.writeInt(onlineStatus);
		out.writeInt(sex);
		out.writeInt(imageId);
		out.writeInt(blockStatus);
		out.writeString(note);
	}

	/**
	 * A null name reads as "", so lookups by name do not throw.
	 */
	public String getUsername() {
		return username == null ? "" : username;
	}

	public String getNickname() {
		return nickname == null ? "" : nickname;
	}

	public String getPhone() {
		return phone == null ? "" : phone;
	}

	public String getSignature() {
		return signature == null ? "" : signature;
	}

	public int getOnlineStatus() {
		return onlineStatus;
	}

	public int getSex() {
		return sex;
	}

	public int getImageId() {
		return imageId;
	}

	public int getBlockStatus() {
		return blockStatus;
	}

	public String getNote() {
		return note == null ? "" : note;
	}

	public static final Parcelable.Creator<FriendInfo> CREATOR = new Parcelable.Creator<FriendInfo>() {
		public FriendInfo createFromParcel(Parcel in) {
			return new FriendInfo(in);
		}

		public FriendInfo[] newArray(int size) {
			return new FriendInfo[size];
		}
	};
}
