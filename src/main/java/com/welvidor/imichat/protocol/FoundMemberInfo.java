/*
 * Parcelable carrier for a user returned by a search, room listing or contact match. Public fields
 * are written by writeToParcel and read back by the Parcel constructor in one shared order, mixing
 * strings and ints. The String getters return "" for null, and only name, nickname and picture id
 * have setters.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A member found by a search, a room member or a registered contact.
 */
public class FoundMemberInfo implements Parcelable {

	public String username; /* user name */
	public String usernick; /* nick name */
	public String signature; /* signature */
	public int sex; /* sex */
	public int imageId; /* portrait id */
	public String phone; /* bound phone */
	/**
	 * Per its own note, 1 means online and 0 offline; nothing here checks the value.
	 */
	public int onlineStatus; /* 1 online, 0 offline */
	public int matchType; /* why an intelligent match found the member */
	public int commonFriendsCount; /* friends in common */

	public FoundMemberInfo() {

	}

	/**
	 * Strings and ints are interleaved, so this order must match writeToParcel item by item; one
	 * slip shifts every later field.
	 */
	public FoundMemberInfo(Parcel in) {
		username = in.readString();
		usernick = in.readString();
		signature = in.readString();
		sex = in.readInt();
		imageId = in.readInt();
		phone = in.readString();
		onlineStatus = in.readInt();
		matchType = in.readInt();
		commonFriendsCount = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(username);
		out.writeString(usernick);
		out.writeString(signature);
		out.writeInt(sex);
		out.writeInt(imageId);
		out.writeString(phone);
		out.writeInt(onlineStatus);
		out.writeInt(matchType);
		out.writeInt(commonFriendsCount);
	}

	public String getUsername() {
		return username == null ? "" : username;
	}

	public String getUsernick() {
		return usernick == null ? "" : usernick;
	}

	public String getSignature() {
		return signature == null ? "" : signature;
	}

	public int getSex() {
		return sex;
	}

	public int getImageId() {
		return imageId;
	}

	public String getPhone() {
		return phone == null ? "" : phone;
	}

	public int getOnlineStatus() {
		return onlineStatus;
	}

	public int getMatchType() {
		return matchType;
	}

	public int getCommonFriendsCount() {
		return commonFriendsCount;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Despite its name, this sets usernick, which getUsernick reads back.
	 */
	public void setNickname(String usernick) {
		this.usernick = usernick;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	/**
	 * CREATOR is the static factory Android uses to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<FoundMemberInfo> CREATOR = new Parcelable.Creator<FoundMemberInfo>() {
		public FoundMemberInfo createFromParcel(Parcel in) {
			return new FoundMemberInfo(in);
		}

		public FoundMemberInfo[] newArray(int size) {
			return new FoundMemberInfo[size];
		}
	};
}
