/*
 * Parcelable carrier for one received chat message: sender name, sender nickname and text. The
 * Parcel constructor reads fields in the same order writeToParcel writes them, and CREATOR uses it
 * to rebuild instances. Getters return "" in place of null.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * A chat message received over the access connection.
 */
public class ChatMessageInfo implements Parcelable {

	public String peerUsername; /* sender user name */
	public String nickname; /* sender nick name */
	public String message; /* message */

	public ChatMessageInfo() {

	}

	/**
	 * Must read in the exact order writeToParcel writes; reordering either side would shift the
	 * values.
	 */
	public ChatMessageInfo(Parcel in) {
		peerUsername = in.readString();
		nickname = in.readString();
		message = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(peerUsername);
		out.writeString(nickname);
		out.writeString(message);
	}

	public String getPeerUsername() {
		return peerUsername == null ? "" : peerUsername;
	}

	public String getNickname() {
		return nickname == null ? "" : nickname;
	}

	public String getMessage() {
		return message == null ? "" : message;
	}

	/**
	 * The static CREATOR is what Android uses to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<ChatMessageInfo> CREATOR = new Parcelable.Creator<ChatMessageInfo>() {
		public ChatMessageInfo createFromParcel(Parcel in) {
			return new ChatMessageInfo(in);
		}

		public ChatMessageInfo[] newArray(int size) {
			return new ChatMessageInfo[size];
		}
	};
}
