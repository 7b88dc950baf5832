/*
 * Carries a text message from a peer (the peer's username and nickname, the message text and an
 * int message id) through Android Parcels. The constructor reads the three strings and then the
 * int, in the order writeToParcel writes them. Null strings come back from the getters as "", and
 * the nickname is read back through getPeerUsernick.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class P2pMessageInfo implements Parcelable{
	public String peerUsername;
	public String peerNickname;
    public String message;	
    public int messageId;
    
	public P2pMessageInfo(){
    }
	 /**
	  * Reads back username, nickname, message, then id. The three strings share one type, so
	  * swapping two of them on one side gives no error, only swapped values.
	  */
	 public P2pMessageInfo(Parcel in) {
	        peerUsername = in.readString();
	        peerNickname = in.readString();
	        message = in.readString();
	        messageId = in.readInt();
	    }

	    public static final Creator<P2pMessageInfo> CREATOR = new Creator<P2pMessageInfo>() {
	        public P2pMessageInfo createFromParcel(Parcel in) {
	            return new P2pMessageInfo(in);
	        }

	        public P2pMessageInfo[] newArray(int size) {
	            return new P2pMessageInfo[size];
	        }
	    };

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	    	out.writeString(peerUsername);
	    	out.writeString(peerNickname);
	    	out.writeString(message);
	    	out.writeInt(messageId);
	    }
	 
	    public void    setPeerUsername(String che)
	    {
	    	peerUsername = che;
	    }
	    public  String getPeerUsername() {
	        if (null != peerUsername)
	        {
	        	return peerUsername;
	        }
	        else
	        {
	        	return "";
	        }
	    }
	    
	    public void    setPeerNickname(String che)
	    {
	    	peerNickname = che;
	    }
	    public  String getPeerUsernick() {
	        if (null != peerNickname)
	        {
	        	return peerNickname;
	        }
	        else
	        {
	        	return "";
	        }
	    }
	    public void    setMessage(String che)
	    {
	    	message = che;
	    }
	    
	    /**
	     * A message set to null reads as "", the same as an empty text.
	     */
	    public  String getMessage() {
	        if (null != message)
	        {
	        	return message;
	        }
	        else
	        {
	        	return "";
	        }
	    }
	    
	    public void    setMessageId(int che)
	    {
	    	messageId = che;
	    }
	    
	    public  int getMessageId() {
	        return messageId;
	    }
}
