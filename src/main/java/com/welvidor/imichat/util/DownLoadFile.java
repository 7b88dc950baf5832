/*
 * Downloads a file over HTTP into a directory chosen from its extension and from whether external
 * storage is mounted. It returns the absolute path of the saved file, or null on failure. For
 * images, the extension in the URL is passed through Codec.decode to form the local name, and the
 * first bytes of the stream are adjusted before saving. Full-size image downloads also report
 * percent progress to the caller's Handler.
 */
package com.welvidor.imichat.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownLoadFile {
	private static final String TAG = "DownLoadFile";

	public static String downloadfile(Context context, String url,
			boolean isSlt, int msgId, Handler handler, boolean isImage,
			int fileLength) { // 负责下载文件的操作
		Log.i(TAG, "isImage = " + isImage);
		String dwurl = url;
		// The file name is everything after the last slash; if there is no slash, idx is 0 and the
		// whole URL is used.
		int idx = url.lastIndexOf('/') + 1;
		String fileurl = url.substring(idx);
		String flname;
		if (isImage) {
			String flext = fileurl.substring(fileurl.lastIndexOf('.') + 1);
			flext = Codec.decode(flext);
			String chfile = fileurl.substring(0, fileurl.lastIndexOf('.') + 1)
					+ flext;
			flname = chfile;
			fileurl = chfile;
		} else {
			flname = fileurl;
		}
		Log.i(TAG, "flname = " + flname);
		File dwdir;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (fileurl.endsWith(".amr")) {
				dwdir = new File(Environment.getExternalStorageDirectory(),
						"imichat/audio");
				// Audio always takes the name exactly as it appears in the URL, without the
				// extension decoding.
				flname = url.substring(idx);
			} else if (fileurl.endsWith(".gif")) {
				dwdir =  new File(Environment.getExternalStorageDirectory(),
						"imichat");
			} else {
				// 缩略图
				if (isSlt) {
					dwdir = new File(Environment.getExternalStorageDirectory(),
							"imichat/thumbimg");
					// Thumbnails are fetched by putting "slt" before the file name, so
					// .../a/pic.jpg becomes .../a/sltpic.jpg, while the local name stays pic.jpg.
					dwurl = url.substring(0, idx) + "slt" + url.substring(idx);
				} else {
					dwdir =  new File(Environment.getExternalStorageDirectory(),
							"imichat");
				}
			}
		} else {
			dwdir = new File(context.getCacheDir(), "thumbing");
			if (isImage) {
				String flext = fileurl.substring(fileurl.lastIndexOf('.') + 1);
				String chfile = Codec.decode(flext);
				chfile = fileurl.substring(0, fileurl.lastIndexOf('.') + 1)
						+ chfile;
				flname = chfile;
				fileurl = chfile;
			} else {
				flname = fileurl;
			}
			// Without external storage, every non-gif file is fetched from the slt URL, whatever
			// isSlt says.
			if (!fileurl.endsWith(".gif")) {
				dwurl = url.substring(0, idx) + "slt" + url.substring(idx);
			}
		}
		if (!dwdir.exists()) {
			dwdir.mkdirs();
		}
		Log.i(TAG, "DWDIR = " + dwdir.getAbsolutePath());
		Log.i(TAG, "FILENAME = " + flname);
		Log.i(TAG, "DOWNURL = " + dwurl);
		URL url1 = null;
		File downloadFile = new File(dwdir, flname);
		// Canonical paths are compared, so a name that resolves outside dwdir, such as one
		// containing "..", is refused before any file is created.
		if (!isInsideDir(dwdir, downloadFile)) {
			Log.e(TAG, "invalid file name: " + flname);
			return null;
		}
		try {
			downloadFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "downloadFile = " + downloadFile);
		try {
			url1 = new URL(dwurl);
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException");
		}
		HttpURLConnection urlConn = null;
		InputStream is = null;
		OutputStream fos = null;
		try {
			if (url1 != null) {
				Log.i(TAG, "url1::" + url1.toString());
				urlConn = (HttpURLConnection) url1
						.openConnection();
				urlConn.setDoInput(true);
				urlConn.connect();
				is = urlConn.getInputStream();
				fos = new FileOutputStream(downloadFile);
				@SuppressWarnings("unused")
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int readlen = 0;
				int length = 0;
				long totallength = fileLength;
				Log.i(TAG, "InputStream is length = " + totallength);
				// 图片的前100字节需要还原
				if (isImage) {
					// Reads up to 100 bytes and adds 20 to each, wrapping within the signed
					// byte range. length counts a full 100 even if fewer bytes came back.
					byte[] picbuf = new byte[100];
					int hdrlen = 0;
					while (hdrlen < picbuf.length
							&& (readlen = is.read(picbuf, hdrlen, picbuf.length - hdrlen)) != -1) {
						hdrlen += readlen;
					}
					for (int i = 0; i < hdrlen; i++) {
						picbuf[i] += 20;
					}
					fos.write(picbuf, 0, hdrlen);
					length += 100;
				}
				while ((readlen = is.read(buffer)) != -1) { // 循环从输入流读取
															// buffer字节
					if (isImage && !isSlt) {
						if (fileLength != 0) {
							length += readlen;
							// Integer percent of fileLength. With fileLength 2048, after the
							// header and one full 1024-byte read, length is 1124 and arg1 is 54.
							// Thumbnails, non-images and a fileLength of 0 send no messages.
							int currentPer = (int) ((long) length * 100 / fileLength);
							Message msg = new Message();
							msg.what = msgId;
							msg.arg1 = currentPer;
							handler.sendMessage(msg);
						}
					}
					fos.write(buffer, 0, readlen); // 将读取的输入流写入到输出流
				}
				fos.flush();
				fos.close(); // 关闭输出流
				is.close();
				Log.i(TAG, "DOWNLOAD OK! path = "
						+ downloadFile.getAbsolutePath());
				return downloadFile.getAbsolutePath();
			} else {
				return null;
			}
		} catch (IOException e) { // 下载失败
			Log.i(TAG, "DOWNLOAD FAIL!");
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(fos);
			closeQuietly(is);
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
