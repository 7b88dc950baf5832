/*
 * Carries a position message from a peer (the peer's username and nickname, a message id, and
 * longitude and latitude as ints) through Android Parcels. The Parcel constructor and
 * writeToParcel agree on the order: two strings, then message id, longitude and latitude, which
 * keeps the three ints from trading places when rebuilt. String getters give "" for null, and int
 * getters give 0 for values never set.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class P2pPosMessageInfo implements Parcelable{
	public String peerUsername;
	public String peerNickname;
    public int messageId;
    /**
     * Kept as an int, and the shown code applies no scaling, so whatever encoding the sender chose
     * passes through unchanged.
     */
    public int longitude;
    public int latitude;
	
	public P2pPosMessageInfo(){
    }
	 /**
	  * Longitude is read before latitude because it is written first; reversing one side alone
	  * would swap the coordinates without any error.
	  */
	 public P2pPosMessageInfo(Parcel in) {
		   peerUsername = in.readString();
	        peerNickname = in.readString();
	        messageId = in.readInt();
	        longitude = in.readInt();
	        latitude = in.readInt();
	    }

	    public static final Creator<P2pPosMessageInfo> CREATOR = new Creator<P2pPosMessageInfo>() {
	        public P2pPosMessageInfo createFromParcel(Parcel in) {
	            return new P2pPosMessageInfo(in);
	        }

	        public P2pPosMessageInfo[] newArray(int size) {
	            return new P2pPosMessageInfo[size];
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
	    	out.writeInt(messageId);
	    	out.writeInt(longitude);
	    	out.writeInt(latitude);
	    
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
	    public  String getPeerNickname() {
	        if (null != peerNickname)
	        {
	        	return peerNickname;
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
	    
	    public void    setLongitude(int che)
	    {
	    	longitude = che;
	    }
	    
	    public  int getLongitude() {
	        return longitude;
	    }
	    
	    public void    setLatitude (int che)
	    {
	    	latitude = che;
	    }
	    
	    public  int getLatitude () {
	        return latitude ;
	    }
}
