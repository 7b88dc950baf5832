/*
 * Holds one attachment record (the peer's username and nickname, file type and size, a key, a
 * download URL, date and time strings and a message id) and passes it between Android components
 * as a Parcel. The Parcel constructor reads the same nine fields in the same order that
 * writeToParcel writes them, so the CREATOR can rebuild an equal object on the receiving side.
 * String getters turn a null field into an empty string, and int fields read 0 when never set.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class MissedAttachInfo implements Parcelable{
	public String peerUsername;
	public String peerNickname;
	public int filetype;
    public int filesize;
    public String key;
    public String downloadurl;
    public String date;
    public String time;
    public int messageId; 
    

	/**
	 * Leaves every field at its Java default (strings null, ints 0) until the setters or public
	 * fields fill them.
	 */
	public MissedAttachInfo(){
    }
	 /**
	  * Reads in exactly the order writeToParcel wrote: two strings, two ints, four strings, one
	  * int. Adding, removing or reordering a field on one side only shifts every later read onto
	  * the wrong value.
	  */
	 public MissedAttachInfo(Parcel in) {
		 peerUsername = in.readString();
		 peerNickname = in.readString();
		 filetype = in.readInt();
		 filesize = in.readInt();
		 
		 key = in.readString();
		 downloadurl = in.readString();
		 date = in.readString();
		 time = in.readString();
		 messageId = in.readInt();
		 
	    }

	    /**
	     * Android calls createFromParcel when unmarshalling, and newArray when it needs a typed
	     * array of a given size whose slots start as null.
	     */
	    public static final Creator<MissedAttachInfo> CREATOR = new Creator<MissedAttachInfo>() {
	        public MissedAttachInfo createFromParcel(Parcel in) {
	            return new MissedAttachInfo(in);
	        }

	        public MissedAttachInfo[] newArray(int size) {
	            return new MissedAttachInfo[size];
	        }
	    };
	    
	    @Override
	    public int describeContents() {
	        // Zero means the parcel carries no file descriptors.
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	    	out.writeString(peerUsername);
	    	out.writeString(peerNickname);
	    	out.writeInt(filetype);
	    	out.writeInt(filesize);
	    	
	    	out.writeString(key);
	    	out.writeString(downloadurl);
	    	out.writeString(date);
	    	out.writeString(time);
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
	    
	    public void setDate(String date) {
	    	this.date = date;
	    }
	    public  String getDate()
	 	{
	 		if (null != date)
	 		{
	 			return date;
	 		}
	 		else
	 		{
	 			return "";
	 		}
	 	}
	    
	    public String getTime()
	 	{
	 		if (null != time)
	 		{
	 			return time;
	 		}
	 		else
	 		{
	 			return "";
	 		}
	 	}

	 	public void setTime(String time)
	 	{
	 		this.time = time;
	 	}
	    
	    public void    setMessageId(int che)
	    {
	    	messageId = che;
	    }
	    
	    public  int getMessageId() {
	        return messageId;
	    }
	    public void    setFiletype(int che)
	    {
	    	filetype = che;
	    }
	    
	    public  int getFiletype() {
	        return filetype;
	    }
	    
	    public void    setFilesize(int che)
	    {
	    	filesize = che;
	    }
	    
	    public  int getFilesize() {
	        return filesize;
	    }
	    
	    public void    setKey(String che)
	    {
	    	key = che;
	    }
	    
	    public String getKey() {
	        if (null != key)
	        {
	        	return key;
	        }
	        else
	        {
	        	return "";
	        }
	    }
	    public void    setUrl(String che)
	    {
	    	downloadurl = che;
	    }
	    
	    public String getUrl() {
	        if (null != downloadurl)
	        {
	        	return downloadurl;
	        }
	        else
	        {
	        	return "";
	        }
	    }
}
