/*
 * Moves one missed message through a Parcel. writeToParcel writes the six fields in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order. The
 * string getters turn a null field into "", so callers need no null checks.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A message that arrived while the user was offline.
 */
public class MissedMessageInfo implements Parcelable {

	public String peerUsername; /* sender user name */
	public String peerNickname; /* sender nick name */
	public String message; /* message */
	public int messageId; /* message ID */
	public String date; /* date */
	public String time; /* time */

	public MissedMessageInfo() {

	}

	/**
	 * The reads must mirror writeToParcel field by field. Reordering either side, or adding a
	 * field to only one side, shifts every later read onto the wrong value.
	 */
	public MissedMessageInfo(Parcel in) {
		peerUsername = in.readString();
		peerNickname = in.readString();
		message = in.readString();
		messageId = in.readInt();
		date = in.readString();
		time = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(peerUsername);
		out.writeString(peerNickname);
		out.writeString(message);
		out.writeInt(messageId);
		out.writeString(date);
		out.writeString(time);
	}

	public String getPeerUsername() {
		// The null check also covers objects made with the empty constructor whose fields were
		// never set, and nulls written into the parcel.
		return peerUsername == null ? "" : peerUsername;
	}

	public String getPeerUsernick() {
		return peerNickname == null ? "" : peerNickname;
	}

	public String getMessage() {
		return message == null ? "" : message;
	}

	public int getMessageId() {
		return messageId;
	}

	public String getDate() {
		return date == null ? "" : date;
	}

	public String getTime() {
		return time == null ? "" : time;
	}

	public static final Parcelable.Creator<MissedMessageInfo> CREATOR = new Parcelable.Creator<MissedMessageInfo>() {
		public MissedMessageInfo createFromParcel(Parcel in) {
			return new MissedMessageInfo(in);
		}

		public MissedMessageInfo[] newArray(int size) {
			return new MissedMessageInfo[size];
		}
	};
}
