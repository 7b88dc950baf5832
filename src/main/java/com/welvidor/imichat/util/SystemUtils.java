package com.welvidor.imichat.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * What the app needs to know about the phone it runs on (network, device, features, language)
 * and about account names, each answered from the device as Android reports it.
 */
public class SystemUtils {

	private static final String TAG = "SystemUtils";

	/** The official accounts: 1000000 for subscribers at home (IMSI 460...), 2000000 for others. */
	private static final String IMI_CUSTOMER_CN = "1000000";
	private static final String IMI_CUSTOMER_EN = "2000000";

	private static final String CPU_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	/** kHz, as cpuinfo_max_freq gives it */
	private static final int CPU_FREQ_OK = 1000000;

	private SystemUtils() {
	}

	// ---------- network ----------

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean hasActiveNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** ConnectivityManager's type of the active network (TYPE_MOBILE, TYPE_WIFI, ...), -1 without one. */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null ? -1 : info.getType();
	}

	/** Wi-Fi, or a mobile network of 3G speed or better. */
	public static boolean isHighSpeedConnection(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
			return true;
		default:
			return false;
		}
	}

	/** The active network's type name (e.g. "WIFI", "MOBILE") for the update check, "" without one. */
	public static String getNetworkTypeForUpdate(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null || info.getTypeName() == null ? "" : info.getTypeName();
	}

	// ---------- device ----------

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getModelNumber() {
		return Build.MODEL;
	}

	public static String getBuildNumber() {
		return Build.ID;
	}

	/** Screen size in pixels, "widthxheight". */
	public static String getDeviceResulotion(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int Dip2Px(Context context, float dip) {
		return (int) (dip * getDensity(context) + 0.5f);
	}

	/** Whether the CPU's top clock reaches 1 GHz; false where the kernel does not tell. */
	public static boolean isCPUFreqOK() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(CPU_MAX_FREQ));
			String line = reader.readLine();
			return line != null && Integer.parseInt(line.trim()) >= CPU_FREQ_OK;
		} catch (IOException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "close " + CPU_MAX_FREQ, e);
				}
			}
		}
	}

	public static boolean isEmulator(Context context) {
		return Build.FINGERPRINT.startsWith("generic") || "sdk".equals(Build.PRODUCT)
				|| "google_sdk".equals(Build.PRODUCT) || "000000000000000".equals(getImei(context));
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The subscriber id (IMSI) of the SIM, "" when the phone has none or does not tell. */
	public static String getImsi(Context context) {
		String imsi = null;
		TelephonyManager tm = getTelephonyManager(context);
		if (tm != null) {
			imsi = tm.getSubscriberId();
		}
		return imsi == null ? "" : imsi;
	}

	/** The device id (IMEI), "" when the phone has none or does not tell. */
	public static String getImei(Context context) {
		String imei = null;
		TelephonyManager tm = getTelephonyManager(context);
		if (tm != null) {
			imei = tm.getDeviceId();
		}
		return imei == null ? "" : imei;
	}

	// ---------- features ----------

	public static boolean hasSMSFeature(Context context) {
		TelephonyManager tm = getTelephonyManager(context);
		return tm != null && tm.isSmsCapable();
	}

	/** The chat room tab, with its video views, needs a screen of normal size or larger. */
	public static boolean hasChatroomTabFeature(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	// ---------- language ----------

	/** Globals.LOCAL_CN when the phone speaks Chinese, Globals.LOCAL_EN otherwise. */
	public static String getLocalLang() {
		return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage()) ? Globals.LOCAL_CN
				: Globals.LOCAL_EN;
	}

	/** The phone's language and country, e.g. "zh_CN". */
	public static String getSysLang() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		return country.length() == 0 ? locale.getLanguage() : locale.getLanguage() + "_" + country;
	}

	// ---------- broadcasts ----------

	/**
	 * Registers a receiver of the app's own broadcasts; from Android 13 on, no other app's
	 * broadcast reaches it.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	// ---------- accounts ----------

	/** The official (customer) accounts. */
	public static boolean isImiCustomer(String username) {
		return IMI_CUSTOMER_CN.equals(username) || IMI_CUSTOMER_EN.equals(username);
	}

	/**
	 * Accounts of the current kind; the older kind is named by its mobile number, and those
	 * users have no profile and take no friend requests.
	 */
	public static boolean isSnsAccount(String username) {
		return username != null && username.length() > 0 && !PhoneUtils.isMobileNumber(username);
	}
}
