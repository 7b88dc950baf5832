package com.welvidor.imichat.protocol;

import java.io.Serializable;

/*
 * An audio/video call invitation from another user.
 */
public class InvitationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String peerUsername; /* caller user name */
	public String peerNickname; /* caller nick name */
	public int sid; /* session ID */
	public String message; /* caller's phone number */

	public InvitationInfo() {

	}

	public String getPeerUsername() {
		return peerUsername == null ? "" : peerUsername;
	}

	public String getPeerNickname() {
		return peerNickname == null ? "" : peerNickname;
	}

	public int getSid() {
		return sid;
	}

	public String getMessage() {
		return message == null ? "" : message;
	}
}
