/*
 * Chat screen activity that records when the user last gave input, keeps the message list
 * following new entries only while the user is at the bottom, looks up a rough position from the
 * serving cell tower, and switches the screen into the video-call waiting state. Key, touch and
 * trackball dispatch refresh two shared timestamps that the auto-exit runnable reads. getLocation
 * picks the GSM or CDMA path from the network type. Both paths read mTelMan, which getLocation
 * sets, and both end in a JSON POST to a Google location service whose reply supplies latitude and
 * longitude. drawChatVideoWindow looks up the video views and stamps mTimerStart.
 */
package com.welvidor.imichat;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.welvidor.imichat.protocol.PtsWrapper;
import com.welvidor.imichat.ui.ListActivity;
import com.welvidor.imichat.util.Log;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatWindowsActivity extends ListActivity implements
		SurfaceHolder.Callback, AdapterView.OnItemClickListener,
		PtsWrapper.MessageEventListener, PtsWrapper.VideoEventListener,
		View.OnClickListener, View.OnKeyListener,
		AbsListView.OnScrollListener, View.OnTouchListener {
	private ListView mList;
	private long mTimerStart;
	private ImageView mContactbuddy;
	private int mSId;
	private boolean isConnect;
	private String message;
	private SurfaceView mSurfaceViewNormal;
	private SurfaceView mSurfaceViewFull;
	private LinearLayout chat_video_linear;
	RelativeLayout chat_av_waiting_med;
	LinearLayout chat_av_connect_med;
	private RelativeLayout chat_video_hint;
	private LinearLayout chat_relative3;
	private TextView avwaithint;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both idle timestamps are refreshed before the event is passed on, so the idle check sees
		// this input even if a handler down the chain consumes it.
		mLatestUserOPerationTime = System.currentTimeMillis();
		mVideoLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Same stamping as for key events; every touch counts as activity, including those that
		// start a scroll.
		mLatestUserOPerationTime = System.currentTimeMillis();
		mVideoLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		mLatestUserOPerationTime = System.currentTimeMillis();
		mVideoLatestUserOPerationTime = System.currentTimeMillis();
		return super.dispatchTrackballEvent(ev);
	}

	/**
	 * Builds the check but does not post it; whoever schedules mAutoExitCheckRunnable decides when
	 * it runs. When isQuit is false it logs the time since the last input, e.g. now 10000 ms and
	 * last input 4000 ms gives 6000.
	 */
	private void initAutoExitWatch() {
		mAutoExitCheckRunnable = new Runnable() {
			@Override
			public void run() {
				Log.i("ChatWindowsActivity", "mAutoExitCheckRunnable run(), isquit =" + isQuit);
				if (!isQuit) {
					long noOperationInterval = System.currentTimeMillis()
							- mLatestUserOPerationTime;
					Log.i("ChatWindowsActivity",
							"user no operation interval: "
									+ noOperationInterval);
				}
			}
		};
	}

	private String applyMessage;
	private boolean isHaveInvited;

	/**
	 * Starts at 0 and changes only through setPerType.
	 */
	private int perType = 0;

	public int getPerType() {
		return perType;
	}

	public void setPerType(int perType) {
		this.perType = perType;
	}

	public int getMSId() {
		return mSId;
	}

	public void setMSId(int s_id) {
		mSId = s_id;
	}

	public boolean isHaveInvited() {
		return isHaveInvited;
	}

	public void setHaveInvited(boolean isHaveInvited) {
		this.isHaveInvited = isHaveInvited;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getApplyMessage() {
		return applyMessage;
	}

	public void setApplyMessage(String applyMessage) {
		this.applyMessage = applyMessage;
	}

	private boolean isQuit = false;
	private long mLatestUserOPerationTime;
	private long mVideoLatestUserOPerationTime;
	private Runnable mAutoExitCheckRunnable;

	/**
	 * Tracks which transcript mode was last set on mList, so setTranscriptMode is called only when
	 * the mode really changes. It starts true, so a first idle stop at the bottom changes nothing.
	 */
	private boolean isTranscriptMode = true;

	/**
	 * Plain holder for one cell tower's identifiers as sent to the location service.
	 * get_cdmaLocation fills these GSM-named fields with CDMA values.
	 */
	public class CellIDInfo {
		public int cellId;
		public int locationAreaCode;
		public String mobileCountryCode;
		public String mobileNetworkCode;
		public String radioType;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			Log.d("ChatWindowsActivity", "filing");
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			Log.d("ChatWindowsActivity", "idle");
			// 如果用户滑动到底部，将TRANSCRIPT_MODE_ALWAYS_SCROLL模式
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (!isTranscriptMode) {
					mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					Log.d("ChatWindowsActivity", "set TRANSCRIPT_MODE_ALWAYS_SCROLL");
					isTranscriptMode = true;
				}
			} else {
				if (isTranscriptMode) {
					Log.d("ChatWindowsActivity", "set TRANSCRIPT_MODE_DISABLED");
					mList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
					isTranscriptMode = false;
				}
			}
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			Log.d("ChatWindowsActivity", "touche");

			break;
		default:
			break;
		}
	}

	public Location getLocation() {
		// mTelMan is set here, and gsm_getLocation and get_cdmaLocation depend on it, so calling
		// either of them before this method finds it null.
		mTelMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int type = mTelMan.getNetworkType();
		System.out.println("type  " + type);
		// Only these four network types lead to a lookup. Any other type leaves mLocation as it
		// was, so the caller gets the previous result, or null if no lookup has succeeded yet.
		if (type == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| type == TelephonyManager.NETWORK_TYPE_1xRTT) {
			Log.i("ChatWindowsActivity", "cdma");
			mLocation = get_cdmaLocation();
		} else if (type == TelephonyManager.NETWORK_TYPE_GPRS
				|| type == TelephonyManager.NETWORK_TYPE_EDGE) {
			Log.i("ChatWindowsActivity", "gsm");
			mLocation = gsm_getLocation();
		}
		return mLocation;
	}

	TelephonyManager mTelMan;
	Location mLocation;

	// 通过google服务器获取基站的坐标，然后再得到 经纬度
	public Location gsm_getLocation() {
		Location loc = null;
		// The cast assumes a GSM cell location, which the network type checked in getLocation
		// points to. A null location, for example with no service, ends the lookup early.
		GsmCellLocation gsm = (GsmCellLocation) mTelMan.getCellLocation();
		if (gsm == null) {
			return null;
		}
		int cid = gsm.getCid(); // 获取基站id
		int lac = gsm.getLac(); // 获取位置区编码
		// The operator string is split by position: the first three characters become mcc and
		// characters 3 to 4 become ncc. For "46000" that gives mcc 460 and ncc 0.
		int mcc = Integer.valueOf(mTelMan.getNetworkOperator()
				.substring(0, 3));
		int ncc = Integer.valueOf(mTelMan.getNetworkOperator().substring(3,
				5));
		try {
			JSONObject holder = new JSONObject();
			holder.put("version", "1.1.0");
			holder.put("host", " maps.google.com");
			holder.put("address_language", "zh_CN");
			holder.put("request_address", "true");
			JSONArray jsonArray = new JSONArray();
			JSONObject data = new JSONObject();
			data.put("cell_id", cid);
			data.put("location_area_code", lac);
			data.put("mobile_country_code", mcc);
			data.put("mobile_network_code", ncc);
			jsonArray.put(data);
			holder.put("cell_towers", jsonArray);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					"http://www.google.com/loc/json");
			StringEntity entity = new StringEntity(holder.toString());
			System.out.println();
			post.setEntity(entity);
			// The request runs synchronously on the calling thread, so the caller waits for the
			// whole network round trip.
			HttpResponse resp = client.execute(post);
			HttpEntity httpEntity = resp.getEntity();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					httpEntity.getContent()));
			StringBuffer sb = new StringBuffer();
			String result = br.readLine();
			// Response lines are joined without separators, which leaves the JSON reply intact.
			while (result != null) {
				sb.append(result);
				result = br.readLine();
			}
			data = new JSONObject(sb.toString());
			data = (JSONObject) data.get("location");
			loc = new Location(LocationManager.NETWORK_PROVIDER);
			loc.setLatitude((Double) data.get("latitude"));
			loc.setLongitude((Double) data.get("longitude"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loc;
	}

	public Location get_cdmaLocation() {
		Location location2 = null;
		CdmaCellLocation location = (CdmaCellLocation) mTelMan.getCellLocation();
		if (location == null) {
			return null;
		}
		int sid = location.getSystemId();
		int bid = location.getBaseStationId();
		int nid = location.getNetworkId();
		// Only a single tower is ever added, and cdma_callClear reads only the first entry in any
		// case.
		ArrayList<CellIDInfo> cellIDInfos = new ArrayList<CellIDInfo>();
		CellIDInfo cIdInfo = new CellIDInfo();
		// CDMA identifiers are mapped onto the GSM-style fields: base station id becomes cellId,
		// network id becomes locationAreaCode, and system id becomes mobileNetworkCode.
		cIdInfo.cellId = bid;
		cIdInfo.locationAreaCode = nid;
		cIdInfo.mobileNetworkCode = String.valueOf(sid);
		// Takes characters 3 to 4 of the operator string, so the country code is always two
		// characters long.
		cIdInfo.mobileCountryCode = mTelMan.getNetworkOperator()
				.substring(3, 5);
		cIdInfo.radioType = "cdma";
		cellIDInfos.add(cIdInfo);
		location2 = cdma_callClear(cellIDInfos);
		return location2;
	}

	// 通过google服务器获取基站的坐标，然后再得到 经纬度
	public Location cdma_callClear(ArrayList<CellIDInfo> cellIDInfos) {
		Location loc = null;
		if (cellIDInfos == null) {
			return null;
		} else {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					"http://www.google.com/loc/json");
			JSONObject holder = new JSONObject();
			try {
				holder.put("version", "1.1.0");
				holder.put("host", "maps.google.com");
				holder.put("home_mobile_country_code",
						cellIDInfos.get(0).mobileCountryCode);
				holder.put("home_mobile_network_code",
						cellIDInfos.get(0).mobileNetworkCode);
				holder.put("radio_type", cellIDInfos.get(0).radioType);
				holder.put("request_address", true);
				// Entries built by get_cdmaLocation carry a two-character country code, so they
				// never equal "460" and always take the en_US branch.
				if ("460".equals(cellIDInfos.get(0).mobileCountryCode)) {
					holder.put("address_language", "zh_CN");
				} else {
					holder.put("address_language", "en_US");
				}
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				JSONObject current_data = new JSONObject();
				current_data.put("cell_id", cellIDInfos.get(0).cellId);
				current_data.put("location_area_code",
						cellIDInfos.get(0).locationAreaCode);
				current_data.put("mobile_country_code",
						cellIDInfos.get(0).mobileCountryCode);
				current_data.put("mobile_network_code",
						cellIDInfos.get(0).mobileNetworkCode);
				// These three tower values are constants, not readings taken from the radio.
				current_data.put("age", 0);
				current_data.put("signal_strength", -60);
				current_data.put("timing_advance", 5555);
				jsonArray.put(current_data);
				holder.put("cell_towers", jsonArray);
				StringEntity stringEntity = new StringEntity(holder.toString());
				post.setEntity(stringEntity);
				HttpResponse resp = client.execute(post);
				HttpEntity entity = resp.getEntity();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				StringBuffer sb = new StringBuffer();
				String result = br.readLine();
				while (result != null) {
					sb.append(result);
					result = br.readLine();
				}
				jsonObject = new JSONObject(sb.toString());
				jsonObject = (JSONObject) jsonObject.get("location");
				loc = new Location(LocationManager.NETWORK_PROVIDER);
				loc.setLatitude((Double) jsonObject.get("latitude"));
				loc.setLongitude((Double) jsonObject.get("longitude"));
				// Going through toString lets the accuracy parse whether the JSON holds it as an
				// integer or as a decimal.
				loc.setAccuracy(Float.parseFloat(jsonObject.get("accuracy")
						.toString()));
				loc.setTime(Long.valueOf(System.currentTimeMillis()));
				return loc;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return loc;
		}
	}

	/**
	 * True only when external storage is mounted for reading and writing.
	 */
	private boolean CheckHasSdCard() {
		String string = Environment.getExternalStorageState();
		return string.equals(Environment.MEDIA_MOUNTED);
	}

	@SuppressWarnings("unused")
	private void drawChatVideoWindow() {
		Log.i("ChatWindowsActivity", "drawChatVideoWindow.");
		mSurfaceViewNormal = (SurfaceView) findViewById(R.id.chatbuddy_header_img_1);
		mSurfaceViewFull = (SurfaceView) findViewById(R.id.chatbuddy_header_img_full);
		if (mContactbuddy != null) {
			Drawable d = getResources().getDrawable(R.drawable.chat_end_video);
			mContactbuddy.setBackgroundDrawable(d);
		}
		if (chat_relative3 != null) {
			chat_relative3.setVisibility(View.GONE);
		}
		chat_av_waiting_med = (RelativeLayout) findViewById(R.id.chat_av_waiting_med);
		chat_av_connect_med = (LinearLayout) findViewById(R.id.chat_av_connect_med);
		chat_video_linear = (LinearLayout) findViewById(R.id.chat_video_linear);
		chat_video_hint = (RelativeLayout) findViewById(R.id.chat_video_linear1);
		avwaithint = (TextView) findViewById(R.id.avwaithint);
		// Shows the waiting panel and hides the connected one, so the screen starts in the waiting
		// state until a connection switches the panels.
		chat_av_waiting_med.setVisibility(View.VISIBLE);
		showLocalImageView(false);
		chat_av_connect_med.setVisibility(View.GONE);
		// The logo is shown only while no connection is up.
		if (!isConnect) {
			showImiChatLogo();
		}
		// Marks when the waiting state began, for later elapsed-time use.
		mTimerStart = System.currentTimeMillis();
	}

	private void showViewStub() {
		// Convenience form that always passes true to the one-argument overload.
		showViewStub(true);
	}
}
