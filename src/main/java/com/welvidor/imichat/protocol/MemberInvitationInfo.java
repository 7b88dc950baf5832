/*
 * Parcelable carrier for a friend request: session id, requester details, a note, and date and
 * time kept as strings. Fields go out through writeToParcel and come back through the Parcel
 * constructor in one order. The String getters return "" for null.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A friend request from another user.
 */
public class MemberInvitationInfo implements Parcelable {

	/**
	 * Session id of the request, presumably passed back when it is answered; it is the first value
	 * in the parcel.
	 */
	public int sid; /* invitation session ID */
	public String peerUsername; /* requester user name */
	public String peerNickname; /* requester nick name */
	public int sex; /* requester sex */
	public String peerPhone; /* requester phone */
	public String comment; /* note of the request */
	public String date; /* date */
	public String time; /* time */

	public MemberInvitationInfo() {

	}

	/**
	 * Starts with the int sid, unlike the string-first classes nearby, and must keep exactly the
	 * order of writeToParcel.
	 */
	public MemberInvitationInfo(Parcel in) {
		sid = in.readInt();
		peerUsername = in.readString();
		peerNickname = in.readString();
		sex = in.readInt();
		peerPhone = in.readString();
		comment = in.readString();
		date = in.readString();
		time = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(sid);
		out.writeString(peerUsername);
		out.writeString(peerNickname);
		out.writeInt(sex);
		out.writeString(peerPhone);
		out.writeString(comment);
		out.writeString(date);
		out.writeString(time);
	}

	public int getSid() {
		return sid;
	}

	public String getPeerUsername() {
		return peerUsername == null ? "" : peerUsername;
	}

	public String getPeerNickname() {
		return peerNickname == null ? "" : peerNickname;
	}

	public int getSex() {
		return sex;
	}

	public String getPeerPhone() {
		return peerPhone == null ? "" : peerPhone;
	}

	public String getComment() {
		return comment == null ? "" : comment;
	}

	/**
	 * Date and time are separate strings passed through unparsed; null reads as "".
	 */
	public String getDate() {
		return date == null ? "" : date;
	}

	public String getTime() {
		return time == null ? "" : time;
	}

	public static final Parcelable.Creator<MemberInvitationInfo> CREATOR = new Parcelable.Creator<MemberInvitationInfo>() {
		public MemberInvitationInfo createFromParcel(Parcel in) {
			return new MemberInvitationInfo(in);
		}

		public MemberInvitationInfo[] newArray(int size) {
			return new MemberInvitationInfo[size];
		}
	};
}
