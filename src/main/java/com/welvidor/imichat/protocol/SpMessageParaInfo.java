/*
 * Moves the server's SMS request through a Parcel, written and read back in the order phone,
 * message, prompt. The getters return "" for null, so callers can use the values without checks.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * The SMS the server asks the user to send.
 */
public class SpMessageParaInfo implements Parcelable {

	public String phone; /* number to send to */
	public String message; /* text to send */
	public String prompt; /* prompt shown to the user */

	public SpMessageParaInfo() {

	}

	/**
	 * Must read in the same order writeToParcel writes, or the three strings end up in the wrong
	 * fields.
	 */
	public SpMessageParaInfo(Parcel in) {
		phone = in.readString();
		message = in.readString();
		prompt = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(phone);
		out.writeString(message);
		out.writeString(prompt);
	}

	public String getPhone() {
		return phone == null ? "" : phone;
	}

	public String getMessage() {
		return message == null ? "" : message;
	}

	public String getPrompt() {
		return prompt == null ? "" : prompt;
	}

	public static final Parcelable.Creator<SpMessageParaInfo> CREATOR = new Parcelable.Creator<SpMessageParaInfo>() {
		public SpMessageParaInfo createFromParcel(Parcel in) {
			return new SpMessageParaInfo(in);
		}

		public SpMessageParaInfo[] newArray(int size) {
			return new SpMessageParaInfo[size];
		}
	};
}
