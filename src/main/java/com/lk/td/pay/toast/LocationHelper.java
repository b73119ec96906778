/*
 * Starts a Baidu location client on construction and turns each fix into province, city and
 * district-plus-street strings. These are stored in SessionHolder and passed to an optional
 * callback. The client repeats requests until a fix carrying a city arrives, and then stops
 * itself.
 */
package com.lk.td.pay.toast;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lk.td.pay.golbal.SessionHolder;

/**
 * 地理位置定位工具类
 */
public class LocationHelper {
	private LocationClient locationClient = null;

	private BDLocationListener listener = new LocationReceiver();

	private LocationCallback callback;
	private String province;
	private String city;
	private String district;

	public interface LocationCallback {
		void onLocated(String province, String city, String district);
	}

	public LocationHelper(Context context, LocationCallback callback) {
		// The field initializer has just set this to null, so the block runs on every
		// construction.
		if (locationClient == null) {
			this.callback = callback;

			locationClient = new LocationClient(context);
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("gcj02");
			// Requests repeat every 3500 ms until the client is stopped.
			option.setScanSpan(3500); // 3.5秒
			option.setIsNeedAddress(true);
			option.setNeedDeviceDirect(false);
			option.setAddrType("all");
			option.setOpenGps(true);

			locationClient.setLocOption(option);
			locationClient.registerLocationListener(listener);
			locationClient.start(); // 发起定位
		}
	}

	/**
	 * Exceptions from stop are swallowed. The client may already have stopped itself after a city
	 * was found.
	 */
	public void stop() {
		if (locationClient != null) {
			try {
				locationClient.stop();
			} catch (Exception e) {
			}
		}
	}

	class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
					String provinceArray = location.getProvince() == null ? ""
							: location.getProvince();

					province = provinceArray;
					// If either part is null, it is taken as empty text in district.
					district = (location.getDistrict() == null ? "" : location.getDistrict())
							+ (location.getStreet() == null ? "" : location.getStreet());// 区 + 街道

					// Province goes into the session key slot and district-plus-street into the
					// token slot, overwriting them on every fix.
					SessionHolder.getInstance().setSessionKey(province);
					SessionHolder.getInstance().setSessionToken(district);

					// Fixes without a city keep the 3.5-second updates running, and the first fix
					// that has a city stops them.
					if (location.getCity() != null) {
						location.getProvince();
						city = location.getCity() == null ? "" : location.getCity();
						SessionHolder.getInstance().setSessionExtra(city);
						locationClient.stop();
					}


				// The callback runs on every non-null fix, so city can still be null if no earlier
				// fix carried one.
				if (callback != null) {
					callback.onLocated(province, city, district);
				}
			}
		}
	}
}
