/*
 * Carries a peer's username and an int flag through Android Parcels, writing and reading the
 * string before the int so both sides line up. getPeerUsername yields "" when no username was set.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class OnlineNotifyInfo implements Parcelable{
	public String peerUsername;	

	/**
	 * Reads 0 when never set.
	 */
	public int flag;
    
	public OnlineNotifyInfo(){
    }
	 /**
	  * Must read in writeToParcel's order, string then int, or the flag would be taken from the
	  * wrong bytes.
	  */
	 public OnlineNotifyInfo(Parcel in) {
		 peerUsername = in.readString();
		 flag = in.readInt();		 
	    }

	    public static final Creator<OnlineNotifyInfo> CREATOR = new Creator<OnlineNotifyInfo>() {
	        public OnlineNotifyInfo createFromParcel(Parcel in) {
	            return new OnlineNotifyInfo(in);
	        }

	        public OnlineNotifyInfo[] newArray(int size) {
	            return new OnlineNotifyInfo[size];
	        }
	    };

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	    	out.writeString(peerUsername);
	    	out.writeInt(flag);
	    	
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
	    
	    public void    setFlag(int che)
	    {
	    	flag = che;
	    }
	    
	    public  int getFlag() {
	        return flag;
	    }

}
