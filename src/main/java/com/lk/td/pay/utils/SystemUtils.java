package com.lk.td.pay.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.lk.td.pay.beans.AppConfig;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 系统与设备相关：蓝牙、网络、版本号、本机IP、防连点、机型
 */
public class SystemUtils {

	/**
	 * 活体检测拍下的照片所在目录，以"/"结尾
	 */
	public static String livenessDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/livedetect/";

	/**
	 * Clicks closer than this to the one before are taken as one.
	 */
	private static final long CLICK_INTERVAL = 800;
	private static long lastClickTime;

	/**
	 * The simple-registration trial account (merClass 2 without an ID card picture): the server
	 * marks its payments isEasy, and features beyond card payment ask it to be approved first.
	 */
	public static boolean isSpecialDeviceMode() {
		return AppConfig.statusCode == 2 && AppConfig.idcardImgExist == 0;
	}

	/**
	 * True when this click follows the previous one within CLICK_INTERVAL (a clock that went back,
	 * as after a restart, counts as no previous click).
	 */
	public static boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		boolean fast = lastClickTime > 0 && now >= lastClickTime && now - lastClickTime < CLICK_INTERVAL;
		lastClickTime = now;
		return fast;
	}

	public static boolean isFastDoubleClick() {
		return isFastClick();
	}

	/**
	 * Turns Bluetooth on without asking.
	 */
	public static void enableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			adapter.enable();
		}
	}

	/**
	 * Asks the user to turn Bluetooth on when it is off.
	 */
	public static void ensureBluetooth(Activity activity) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
	}

	public static boolean isOppoDevice() {
		return "OPPO".equalsIgnoreCase(Build.BRAND) || "OPPO".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isVivoDevice() {
		return "vivo".equalsIgnoreCase(Build.BRAND) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String formatCurrentTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * The first IPv4 address of this device that is not the loopback, or "" when offline.
	 */
	public static String getLocalIpAddress(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static Bitmap decodeBitmapFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Names (not paths) of the .jpg files in dir, or null when dir is no directory.
	 */
	public static List<String> listJpgFiles(String dir) {
		String[] names = new File(dir).list();
		if (names == null) {
			return null;
		}
		List<String> jpgs = new ArrayList<String>();
		for (String name : names) {
			if (name.toLowerCase().endsWith(".jpg")) {
				jpgs.add(name);
			}
		}
		return jpgs;
	}
}
