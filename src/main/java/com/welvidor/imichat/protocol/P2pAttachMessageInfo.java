/*
 * Bundles an attachment message from a peer (username and nickname, a message id, file type and
 * size, a key and a download URL) and passes it through Android Parcels. Both the Parcel
 * constructor and writeToParcel use the order two strings, three ints, two strings. Here messageId
 * sits between the nickname and the file type, unlike the missed-attachment layout, so the two
 * classes' parcels are not interchangeable. The key and URL are reached through
 * getFilekey/setFilekey and getDownloadUrl/setDownloadUrl, and each string getter turns null into
 * "".
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class P2pAttachMessageInfo implements Parcelable{
	public String peerUsername;
	public String peerNickname;
    public int messageId; 
    public int filetype;
    public int filesize;
    public String key;
    public String downloadurl;
    
    public P2pAttachMessageInfo(){
    }
	 /**
	  * Order here must mirror writeToParcel line for line; a mismatch silently shifts each later
	  * field onto the wrong data.
	  */
	 public P2pAttachMessageInfo(Parcel in) {
		 peerUsername = in.readString();
	        peerNickname = in.readString();
	        messageId = in.readInt();
	        filetype = in.readInt();
	        filesize = in.readInt();
	        key = in.readString();
	        downloadurl = in.readString();
	    }

	    public static final Creator<P2pAttachMessageInfo> CREATOR = new Creator<P2pAttachMessageInfo>() {
	        public P2pAttachMessageInfo createFromParcel(Parcel in) {
	            return new P2pAttachMessageInfo(in);
	        }

	        public P2pAttachMessageInfo[] newArray(int size) {
	            return new P2pAttachMessageInfo[size];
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
	    	out.writeInt(filetype);
	    	out.writeInt(filesize);
	    	out.writeString(key);
	    	out.writeString(downloadurl);
	    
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
	    
	    public void    setFilekey(String che)
	    {
	    	key = che;
	    }
	    
	    /**
	     * Returns "" when no key was set, so callers cannot tell an unset key from an empty one.
	     */
	    public String getFilekey() {
	        if (null != key)
	        {
	        	return key;
	        }
	        else
	        {
	        	return "";
	        }
	    }
	    
	    public void    setDownloadUrl(String che)
	    {
	    	downloadurl = che;
	    }
	    
	    public String getDownloadUrl() {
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
