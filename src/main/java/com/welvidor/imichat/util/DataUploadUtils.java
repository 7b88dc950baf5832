/*
 * Collects usage records and sends them in batches through PtsWrapper.sendRpt, with "DN " in front
 * of each batch. uploadData builds one record and appendMessage adds it to a shared static buffer,
 * flushing once the buffer passes 1024 bytes. uploadBeforeExit flushes whatever is left. writeFile
 * and readFile batch the same way through a file in app-private storage.
 */
package com.welvidor.imichat.util;

import android.content.Context;

import com.welvidor.imichat.protocol.PtsWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DataUploadUtils {

	private static final String TAG = "DataUploadUtils";
	private static final String FILENAME = "data_analysis.txt";

	/**
	 * Created lazily by getData or appendData and set to null by clearData, so the next append
	 * starts a new buffer.
	 */
	private static StringBuffer analysisData;

	public static StringBuffer getData() {
		if (analysisData == null) {
			analysisData = new StringBuffer();
		}
		return analysisData;
	}

	public static void appendData(StringBuffer data) {
		if (analysisData == null) {
			analysisData = new StringBuffer();
			analysisData.append(data);
		} else {
			analysisData = analysisData.append(data);
		}
	}

	public static void clearData() {
		if (analysisData != null) {
			analysisData = null;
		}
		Log.i(TAG, "data is clear");
	}

	public static synchronized void uploadData(Context context,
			String currentTime, String actionCode, String data) {
		// The fields are joined with no separator and the record ends in one space; for example,
		// time t, code 010006 and data 1 give "t0100061 ".
		StringBuffer sb = new StringBuffer();
		sb.append(currentTime);
		sb.append(actionCode);
		sb.append(data);
		sb.append(" ");
		appendMessage(context, sb);
	}

	public synchronized static void appendMessage(Context context, StringBuffer sb) {

		appendData(sb);
		StringBuffer stringBuf = getData();
		String uploadData = stringBuf.toString();
		byte[] data = uploadData.getBytes();
		Log.i(TAG, "data length is = " + data.length);
		// The size is counted in encoded bytes, not characters. The record that crosses 1024 is
		// sent with the rest rather than held back.
		if (data.length > 1024) {
			Log.i(TAG, "full: upload data is:=" + uploadData);
			String message = "DN " + uploadData;
			PtsWrapper.sendRpt(message);
			clearData();
		}
	}

	public synchronized static void uploadBeforeExit(Context context) {
		StringBuffer stringBuf = getData();
		String uploadData = stringBuf.toString();
		String message = "DN " + uploadData;
		Log.i(TAG, "exit: upload dadta is = " + message);
		// message equals "DN " only when the buffer is empty, so nothing is sent then, but the
		// buffer is still cleared.
		if (!("DN ".equals(message))) {
			PtsWrapper.sendRpt(message);
		}
		clearData();
	}

	public static void writeFile(Context context, String content) {
		FileOutputStream fos;
		try {
			File file = context.getFileStreamPath(FILENAME);
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = context.openFileOutput(FILENAME, Context.MODE_APPEND);
			fos.write(content.getBytes());
			fos.close();
			String uploadData = readFile(context);
			byte[] data = uploadData.getBytes();
			Log.i(TAG, "data length is = " + data.length);
			// The whole file is read again after each append. Once it passes 1024 bytes it is sent
			// and deleted, so the next write creates it anew.
			if (data.length > 1024) {
				String message = "DN " + uploadData;
				PtsWrapper.sendRpt(message);
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readFile(Context context) {
		try {
			FileInputStream fis = context.openFileInput(FILENAME);
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			byte[] bys = new byte[1024];
			int len = 0;
			while ((len = fis.read(bys)) != -1) {
				byteArray.write(bys, 0, len);
			}
			fis.close();
			return new String(byteArray.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return null;
	}
}
