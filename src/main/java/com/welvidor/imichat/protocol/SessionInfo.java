/*
 * Describes one session with a peer (its id, the peer username, a relay address, a ticket, a cap
 * value, public and private addresses and a port) and ships it through Android Parcels. Fields are
 * package-private, so code outside this package goes through the getters and setters, where each
 * string getter maps null to "". The Parcel constructor and writeToParcel keep one order: int,
 * three strings, int, two strings, int.
 */
package com.welvidor.imichat.protocol;

import android.os.Parcel;
import android.os.Parcelable;

public class SessionInfo implements Parcelable {
	
	int sid;
	String peerUsername;
	String relayAddress;
	String ticket;
	int cap;
	String publicAddress;
	String privateAddress;
	int port;
	
	public SessionInfo(){
    }
	 /**
	  * Each read must match writeToParcel's order; sid comes first here, unlike the peer-first
	  * layout of the message classes.
	  */
	 public SessionInfo(Parcel in) {
	        sid = in.readInt();
	        peerUsername = in.readString();
		    relayAddress = in.readString();
		    ticket = in.readString();
		    cap = in.readInt();
		    publicAddress = in.readString();
		    privateAddress = in.readString();
		    port = in.readInt();
	    }

	    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
	        public SessionInfo createFromParcel(Parcel in) {
	            return new SessionInfo(in);
	        }

	        public SessionInfo[] newArray(int size) {
	            return new SessionInfo[size];
	        }
	    };

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	    	out.writeInt(sid);
	    	out.writeString(peerUsername);
	    	out.writeString(relayAddress);
	    	out.writeString(ticket);
	    	out.writeInt(cap);
	    	out.writeString(publicAddress);
	    	out.writeString(privateAddress);
		    out.writeInt(port);
	    }

	    public int getSid() {
			return sid;
		}
		public void setSid(int sid) {
			this.sid = sid;
		}
		public String getPeerUsername() {
			if(peerUsername==null)
			  return "";
			else
				return peerUsername;
		}
		public void setPeerUsername(String peerUsername) {
			this.peerUsername = peerUsername;
		}
		public String getRelayAddress() {
			if(relayAddress==null)
				return "";
			else
			    return relayAddress;
		}
		public void setRelayAddress(String relayAddress) {
			this.relayAddress = relayAddress;
		}
		/**
		 * The ticket is read back through getTickt and stored with setTicket; null gives "".
		 */
		public String getTickt() {
			if(ticket==null)
			   return "";
			return ticket;
		}
		public void setTicket(String ticket) {
			this.ticket = ticket;
		}
		public int getcap() {
			return cap;
		}
		public void setcap(int cap) {
			this.cap = cap;
		}
		public String getPublicAddress() {
			if(publicAddress==null)
			    return "";
			else
				return publicAddress;
		}
		public void setPublicAddress(String publicAddress) {
			this.publicAddress = publicAddress;
		}
		public String getPrivateAddress() {
			if(privateAddress==null)
			    return "";
			else
				return privateAddress;
		}
		public void setPrivateAddress(String privateAddress) {
			this.privateAddress = privateAddress;
		}
		/**
		 * Returns the stored int as is; an unset port reads as 0, and no range check is made.
		 */
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
	   
}
