/*
 * Downloads one HTTP resource into a local file using several threads at once. The constructor
 * sends a plain request to learn the length from Content-Length and picks the file name from the
 * last URL path segment. start then presizes the file, splits it into threadNum contiguous byte
 * ranges and runs one DownloadThread per range. Each thread requests its range and writes at its
 * own offset through its own RandomAccessFile, adding to the shared counter behind append and
 * getDownloadSize. start polls the threads to report progress, then rethrows the first recorded
 * thread error; stop sets a volatile flag that the threads check between reads.
 */
package com.welvidor.imichat.download;

import android.content.Context;

import com.welvidor.imichat.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP with several threads, each fetching its own byte range (Range
 * header) into the same file. The constructor asks the server for the size; start blocks until
 * the file is complete, reporting the bytes received so far, the last report being the size.
 */
public class FileDownloader {
	private static final String TAG = "FileDownloader";
	/**
	 * Timeout in milliseconds for connecting and reading, used by the size request and by every
	 * range request.
	 */
	private static final int TIMEOUT = 10 * 1000;
	/**
	 * Longest join on one thread per poll, so progress is reported roughly every half second while
	 * any thread runs.
	 */
	private static final int PROGRESS_INTERVAL = 500;

	private final String downloadUrl;
	private final int threadNum;
	private final File saveFile;
	private int fileSize;
	/**
	 * Total bytes written by all threads. It is touched only through the synchronized append and
	 * getDownloadSize, because workers add to it while start reads it.
	 */
	private int downloadSize;
	/**
	 * Volatile so that workers see stop() between reads without taking a lock.
	 */
	private volatile boolean stopped;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) throws IOException {
		this.downloadUrl = downloadUrl;
		// Counts below one become one, so the block division in start never divides by zero.
		this.threadNum = threadNum < 1 ? 1 : threadNum;

		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("server response " + conn.getResponseCode());
			}
			fileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		// A missing length reads as -1, and zero is rejected too, so start never splits an empty
		// or unknown size.
		if (fileSize <= 0) {
			throw new IOException("unknown file size");
		}

		String path = new URL(downloadUrl).getPath();
		// Takes the last path segment, so "/files/a.apk" gives "a.apk"; a path ending in '/' gives
		// an empty name, and "download" is used instead.
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		if (fileName.length() == 0) {
			fileName = "download";
		}
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		saveFile = new File(saveDir, fileName);
		Log.i(TAG, "url = " + downloadUrl + ", size = " + fileSize + ", file = " + saveFile);
	}

	public int getFileSize() {
		return fileSize;
	}

	public File getSaveFile() {
		return saveFile;
	}

	/**
	 * Downloads the file, calling the listener with the bytes received so far while the threads
	 * run and once more at the end. Returns the bytes received (the size, unless stopped).
	 */
	public int start(DownloadProgressListener listener) throws Exception {
		// Presizing lets each thread seek straight to its start and write on its own; setLength
		// also trims a longer file already saved under that name.
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		try {
			file.setLength(fileSize);
		} finally {
			file.close();
		}

		// Ceiling division: with 10 bytes and 3 threads, block is 4 and the ranges are 0-3, 4-7
		// and 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		DownloadThread[] threads = new DownloadThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			int startPos = i * block;
			// min clamps the last range to the file end. With more threads than bytes, for example
			// 2 bytes and 3 threads, the third range is 2..1, which is empty, and run returns at
			// once.
			int endPos = Math.min(fileSize, startPos + block) - 1;
			threads[i] = new DownloadThread(startPos, endPos);
			threads[i].start();
		}

		boolean running = true;
		// Each pass joins the threads in order; the first thread still alive ends the pass,
		// progress is reported and a new pass starts from the first thread. The loop exits only
		// when one whole pass finds every thread finished.
		while (running) {
			running = false;
			for (DownloadThread thread : threads) {
				thread.join(PROGRESS_INTERVAL);
				if (thread.isAlive()) {
					running = true;
					break;
				}
			}
			if (running && listener != null) {
				listener.onDownloadSize(getDownloadSize());
			}
		}

		// Checked only after every thread has ended; the lowest range that failed decides the
		// exception, and bytes written by the other threads stay in the file.
		for (DownloadThread thread : threads) {
			if (thread.error != null) {
				throw new Exception("download failed: " + downloadUrl, thread.error);
			}
		}
		if (listener != null) {
			listener.onDownloadSize(getDownloadSize());
		}
		// Less than the file size when stop() ended the threads early.
		return getDownloadSize();
	}

	public void stop() {
		stopped = true;
	}

	private synchronized int getDownloadSize() {
		return downloadSize;
	}

	private synchronized void append(int size) {
		downloadSize += size;
	}

	private class DownloadThread extends Thread {
		private final int startPos;
		private final int endPos;
		/**
		 * Set by the worker and read by start after join, which makes the write visible to the
		 * reading thread.
		 */
		private Exception error;

		DownloadThread(int startPos, int endPos) {
			this.startPos = startPos;
			this.endPos = endPos;
		}

		@Override
		public void run() {
			if (startPos > endPos) {
				return;
			}
			HttpURLConnection conn = null;
			RandomAccessFile file = null;
			try {
				conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
				// Only 206 Partial Content is accepted; a server that ignores Range and answers
				// 200 fails this thread.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("server response " + conn.getResponseCode());
				}
				InputStream in = conn.getInputStream();
				file = new RandomAccessFile(saveFile, "rw");
				file.seek(startPos);
				byte[] buffer = new byte[8192];
				// remain caps each read, so extra bytes from the server never spill into the next
				// thread's range.
				int remain = endPos - startPos + 1;
				int len;
				// The loop ends at the end of the range, after stop() or at the end of the stream.
				while (remain > 0 && !stopped
						&& (len = in.read(buffer, 0, Math.min(buffer.length, remain))) != -1) {
					file.write(buffer, 0, len);
					remain -= len;
					append(len);
				}
				in.close();
				// A stream that ends early counts as an error, but a stop() does not.
				if (remain > 0 && !stopped) {
					throw new IOException("connection closed " + remain + " bytes early");
				}
			} catch (Exception e) {
				Log.e(TAG, "range " + startPos + "-" + endPos, e);
				error = e;
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (IOException e) {
						Log.e(TAG, "close " + saveFile, e);
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
