/*
 * Callback that receives download progress as an int size.
 */
package com.welvidor.imichat.download;

public interface DownloadProgressListener {
	public void onDownloadSize(int size);
}
