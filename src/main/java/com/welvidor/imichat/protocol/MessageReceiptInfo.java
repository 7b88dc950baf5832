/*
 * Reports a receipt for a message, made of a peer username and an int message id, through an
 * Android Parcel. writeToParcel writes the username then the id, and the Parcel constructor reads
 * them in that same order. CREATOR builds instances through that constructor.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Message receipt information parcelable.
 */
public class MessageReceiptInfo implements Parcelable {

    public String peerUsername; /* peer user name */
    /**
     * Reads 0 until set; nothing here checks it against any message.
     */
    public int messageId; /* message ID */

    public MessageReceiptInfo() {

    }

    public MessageReceiptInfo(Parcel in) {
        peerUsername = in.readString();
        messageId = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(peerUsername);
        out.writeInt(messageId);
    }

    public String getPeerUsername() {
        return peerUsername == null ? "" : peerUsername;
    }

    public void setPeerUsername(String peerUsername) {
        this.peerUsername = peerUsername;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /**
     * Android finds this field by name to unparcel the type; newArray only allocates empty slots.
     */
    public static final Parcelable.Creator<MessageReceiptInfo> CREATOR = new Parcelable.Creator<MessageReceiptInfo>() {
        public MessageReceiptInfo createFromParcel(Parcel in) {
            return new MessageReceiptInfo(in);
        }

        public MessageReceiptInfo[] newArray(int size) {
            return new MessageReceiptInfo[size];
        }
    };
}
