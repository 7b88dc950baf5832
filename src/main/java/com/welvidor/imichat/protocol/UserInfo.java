/*
 * Moves a user's profile through a Parcel: writeToParcel writes the ten fields in declaration
 * order, and the Parcel constructor, reached through CREATOR, reads them back in that order. The
 * four string getters return "" for a null field, while the int getters return the fields as
 * stored, which is 0 on an object made by the empty constructor.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A user's profile.
 */
public class UserInfo implements Parcelable {

	public String username; /* user name */
	public String usernick; /* nick name */
	public String signature; /* signature */
	public int sex; /* sex */
	public int imageId; /* portrait id */
	/**
	 * The birthday is kept as three separate ints, and nothing here checks that they form a real
	 * date.
	 */
	public int birthdayYear; /* birthday year */
	public int birthdayMonth; /* birthday month */
	public int birthdayDay; /* birthday day */
	public String email; /* e-mail */
	public int emailStatus; /* e-mail status */

	public UserInfo() {

	}

	/**
	 * Strings and ints alternate (three strings, five ints, a string, an int), so the read order
	 * must match writeToParcel exactly, or a value is read back as the wrong type.
	 */
	public UserInfo(Parcel in) {
		username = in.readString();
		usernick = in.readString();
		signature = in.readString();
		sex = in.readInt();
		imageId = in.readInt();
		birthdayYear = in.readInt();
		birthdayMonth = in.readInt();
		birthdayDay = in.readInt();
		email = in.readString();
		emailStatus = in.readInt();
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
		out.writeInt(birthdayYear);
		out.writeInt(birthdayMonth);
		out.writeInt(birthdayDay);
		out.writeString(email);
		out.writeInt(emailStatus);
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

	public int getBirthdayYear() {
		return birthdayYear;
	}

	public int getBirthdayMonth() {
		return birthdayMonth;
	}

	public int getBirthdayDay() {
		return birthdayDay;
	}

	public String getEmail() {
		return email == null ? "" : email;
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
