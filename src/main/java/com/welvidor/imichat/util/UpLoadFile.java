/*
 * Uploads a local file to a fixed HTTP endpoint in one multipart/form-data POST and returns the
 * server's response body as text. The query string carries device and user identifiers from
 * SystemUtils and PreferencesUtils. The body is written by hand: a boundary line, a file part
 * named from the file's extension, the raw file bytes, then a closing part. For pictures the
 * extension goes through Codec.encode and the leading bytes are altered before sending.
 */
package com.welvidor.imichat.util;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpLoadFile {
	private static final String TAG = "UpLoadFile";
	/**
	 * Returns the concatenated response lines, or null if any step throws.
	 */
	public static String upload(Context context, int msgid, String filepath, int filelength, Handler handler, boolean isPic){
		String path = "";
		HttpURLConnection con = null;
		FileInputStream fin = null;
		String Suffix;
		try {
			String BOUNDARY = "---------MobimZhd"; // 定义边界
			// Takes the text after the last dot, so "img/photo.jpg" gives "jpg"; with no dot
			// lastIndexOf is -1 and the whole path is kept.
			Suffix = filepath.substring(filepath.lastIndexOf('.') + 1);
			if(isPic){
				Log.i(TAG, "Suffix = " + Suffix);
			    Suffix = Codec.encode(Suffix);
			    Log.i(TAG, "after Suffix = " + Suffix);
			}
			String httpath = "http://upload.service.example/upfile.jsp" +
					"?imsi=" + SystemUtils.getImsi(context) + 
					"&phonetype=" + SystemUtils.getModelNumber() + 
					"&imei=" + SystemUtils.getImei(context) +
				    "&version=1000" +
					"&uid=" + PreferencesUtils.getUserName(context);
			// Logs only the part before '?', so the identifiers in the query string stay out of
			// the log.
			Log.i(TAG, "UPLOAD PATH = " + httpath.substring(0, httpath.indexOf('?')));
		    URL url = new URL(httpath);
	        Log.i(TAG, "UpLoad=" + filepath);

			con = (HttpURLConnection) url.openConnection();//打开HttpURLConnection
			con.setConnectTimeout(10000); // 超时时间
	        con.setDoInput(true); //允许输入
	        con.setDoOutput(true); //允许输出
		    con.setUseCaches(false); // 不使用Cache
		    con.setRequestMethod("POST"); 
		    
		    con.setRequestProperty("Connection", "Keep-Alive");
		    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		    
		    con.connect();

		    String DataUpStart = "--" + BOUNDARY + "\r\n"; 
			// The sent filename is always "a." plus the suffix, e.g. "a.jpg".
			String ConDisp = "Content-Disposition: form-data; name=\"filename\"; filename=\"a." + Suffix + "\"\r\n"; 
			String ConType = "Content-Type: text/plain\r\n"; 
			String ConTrEc = "Content-Transfer-Encoding: binary\r\n\r\n";
			String DataUpEnd = "\r\n--" + BOUNDARY + "\r\n";
			String EndConDisp = "Content-Disposition: form-data; name=\"name\"\r\n\r\n";
		    String UpEnd = "\r\n--" + BOUNDARY + "--\r\n";
	        
		    DataOutputStream outStream = new DataOutputStream(con.getOutputStream());  
	        outStream.write(DataUpStart.getBytes());
	        outStream.write(ConDisp.getBytes());
	        outStream.write(ConType.getBytes());
	        outStream.write(ConTrEc.getBytes());

	        fin = new FileInputStream(filepath);
	        byte[] filebyte = new byte[1024];  
	        int j;
	    	Log.i(TAG, "filelength::" + filelength);
	    	
	    	if(isPic){
	    		// Pictures are sent with their first 100 bytes shifted down by 20
	    		byte[] bytes = new byte[100];          
	    		// read may return fewer than 100 bytes, or -1 for an empty file; the loop and the
	    		// length check then send nothing. The loop below resumes after these bytes, so
	    		// none are sent twice.
	    		int length = fin.read(bytes);
	    		for(int i = 0; i < length; i++)
	    			bytes[i] -= 20;
	    		if (length > 0)
	    			outStream.write(bytes,0,length);
	    	}
	    	
	        while ((j= fin.read(filebyte)) != -1) {  
	            outStream.write(filebyte, 0, j);  
	        }  
	        
	        outStream.write(DataUpEnd.getBytes());
	        outStream.write(EndConDisp.getBytes());
		        
		    outStream.write(UpEnd.getBytes());
		        
		    outStream.flush();
		        
	        // Lines are joined with no separator, so any newlines in the response are dropped.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));  
	        String line = "";  
	        while ((line = reader.readLine())!= null) {
	        	path += line;
	        }  
	        reader.close();  
	        con.disconnect();
	        Log.i(TAG, "UPLOAD OK! downloadurl = " + path);
		} catch (Exception e) {
			Log.i(TAG, "UPLOAD ERR!");
			// Null marks failure, distinct from an empty but successful response.
			path = null;
			e.printStackTrace();
		}finally{
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Runs on every path, so the connection is also released when an exception skips the
			// disconnect above.
			if (con != null) con.disconnect();
		}
		return path;
	}
}
