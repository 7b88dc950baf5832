/*
 * Mutable holder for an image's thumbnail path, full-size path and file length; the setters store
 * values without checking them.
 */
package com.welvidor.imichat.util;

public class PicThumb {
	
	String thumbpath;
	
	String fullpath;
	
	int filelen;
	
	public void setThumb(String path) {
		this.thumbpath = path;
	}
	
	public String getThumb() {
		return thumbpath;
	}
	
	public void setFullpath(String path) {
		this.fullpath = path;
	}
	
	public String getFullpath() {
		return fullpath;
	}
	
	public void setFilelen(int len) {
		this.filelen = len;
	}
	
	public int getFilelen() {
		return filelen;
	}

}
