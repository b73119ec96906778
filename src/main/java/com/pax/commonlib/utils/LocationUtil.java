/*
 * Tracks the device's position through a singleton created with a Context and an optional
 * listener. startLocate pushes any last known network and GPS fixes, then registers for updates
 * from both providers; each later fix from either provider is formatted into a LocationInfo,
 * passed to the listener and cached in a static field guarded by a lock. getLastLocationInfo
 * returns that cache or, when nothing has been cached, falls back to cell-tower details and then
 * the subscriber IMSI. stopLocate unregisters both listeners.
 */
package com.pax.commonlib.utils;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

/**
 * @Description: LocationUtil provide methods get location which of the terminal
 */
public class LocationUtil {
	// for locate listener, locate by gps or station
	private final LocationUtilListener listener;

	// the only instance of the LocUtil
	private static LocationUtil instance = null;

	/**
	 * Guards lastLocation, which is static and so shared across instances; it also serialises the
	 * telephony fallback in getLastLocationInfo.
	 */
	private static Object lock = new Object();
	private static LocationInfo lastLocation = null;

	private Context context;
	private LocationManager locationManager;

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Do Nothing
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i("LocationUtil", "provider " + provider + " enabled!");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i("LocationUtil", "provider " + provider + " disabled!");
		}

		@Override
		public void onLocationChanged(Location location) {
			String provider = location.getProvider();
			Log.i("LocationUtil", "onLocationChanged, provider is:" + provider);

			// Fixes from providers other than GPS and network are ignored.
			if (provider.equals(locationManager.getProvider(LocationManager.GPS_PROVIDER).getName())
					|| provider.equals(locationManager.getProvider(LocationManager.NETWORK_PROVIDER).getName())) {
				LocationInfo locationInfo = buildLocationInfo(location);
				if (listener != null) {
					listener.onLocated(locationInfo);
				}

				// The listener is told before the fix is cached, so inside onLocated
				// getLastLocationInfo still returns the previous value.
				cacheLocation(locationInfo);
			}
		}
	};

	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			// Other GPS events, such as first fix and satellite status, are ignored.
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				Log.i("LocationUtil", "GPS started!");
				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				Log.i("LocationUtil", "GPS stopped!");
				break;
			}
		}
	};

	public static interface LocationUtilListener {

		public void onLocated(LocationInfo locInfo);
	}

	// located information
	public static class LocationInfo {
		/**
		 * TERMINAL fills longitude and latitude, BASE_STATION fills mcc, mnc and cell ids, and
		 * OPERATOR fills only imsi; fields of the other types stay null or 0.
		 */
		public enum LocationType {
			LOCATION_BY_TERMINAL, LOCATION_BY_BASE_STATION, LOCATION_BY_OPERATOR
		};

		public enum NetType {
			NET_GSM, NET_CDMA
		}

		public LocationType type;
		public NetType netType;

		public String longitude;
		public String latitude;

		public String mcc;
		public String mnc;

		// GSM base station
		public int lac;
		public int cid;

		// CDMA base station
		public int sid;
		public int nid;
		public int bid;

		public String imsi;
	}

	private LocationInfo buildLocationInfo(Location location) {
		LocationInfo locationInfo = new LocationInfo();
		locationInfo.type = LocationInfo.LocationType.LOCATION_BY_TERMINAL;
		// %06f means width six, zero-padded, six decimals, so 113.5 becomes "113.500000"; the
		// default locale decides the decimal separator.
		locationInfo.longitude = String.format("%06f", location.getLongitude());
		locationInfo.latitude = String.format("%06f", location.getLatitude());

		return locationInfo;
	}

	private void cacheLocation(LocationInfo locationInfo) {
		synchronized (lock) {
			lastLocation = locationInfo;
		}
	}

	@SuppressWarnings("deprecation")
	private LocationInfo getBaseStationInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));
		String netOper = telephonyManager.getNetworkOperator();
		Log.i("LocationUtil", "net oper: " + netOper);

		// An operator string shorter than five characters gives null, so getLastLocationInfo falls
		// back to the IMSI.
		if (netOper == null || netOper.length() < 5) {
			return null;
		}

		// The first three digits are the MCC and the rest the MNC, so "12345" gives mcc "123" and
		// mnc "45".
		String mcc = netOper.substring(0, 3);
		String mnc = netOper.substring(3);
		Log.i("LocationUtil", "mcc:" + mcc + ", mnc:" + mnc);

		LocationInfo baseStation = new LocationInfo();
		baseStation.type = LocationInfo.LocationType.LOCATION_BY_BASE_STATION;
		baseStation.mcc = mcc;
		baseStation.mnc = mnc;

		// If the cell location is neither GSM nor CDMA, netType stays null and the cell ids stay
		// 0, yet the result is still returned.
		CellLocation cellLocation = telephonyManager.getCellLocation();
		if (cellLocation instanceof GsmCellLocation) {
			GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
			baseStation.netType = LocationInfo.NetType.NET_GSM;
			baseStation.cid = gsmCellLocation.getCid();
			baseStation.lac = gsmCellLocation.getLac();
			Log.i("LocationUtil", "cid:" + baseStation.cid + ", lac:" + baseStation.lac);
		} else if (cellLocation instanceof CdmaCellLocation) {
			CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
			baseStation.netType = LocationInfo.NetType.NET_CDMA;
			baseStation.sid = cdmaCellLocation.getSystemId();
			baseStation.nid = cdmaCellLocation.getNetworkId();
			baseStation.bid = cdmaCellLocation.getBaseStationId();
			Log.i("LocationUtil", "sid:" + baseStation.sid + ", nid:" + baseStation.nid + ", bid:" + baseStation.bid);
		}

		return baseStation;
	}

	private LocationInfo getOperatorInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE));

		LocationInfo operatorInfo = new LocationInfo();
		operatorInfo.type = LocationInfo.LocationType.LOCATION_BY_OPERATOR;
		operatorInfo.imsi = telephonyManager.getSubscriberId();
		Log.i("LocationUtil", "IMSI:" + operatorInfo.imsi);
		// A null IMSI leaves no data at all, so getLastLocationInfo can return null.
		if (operatorInfo.imsi == null) {
			return null;
		}

		return operatorInfo;
	}

	private LocationUtil(Context context, LocationUtilListener listener) {
		this.listener = listener;
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns null until the two-argument overload has run.
	 */
	public static LocationUtil getInstance() {
		return instance;
	}

	/**
	 * Context and listener are kept only from the first call; later calls return the existing
	 * instance unchanged.
	 */
	public static LocationUtil getInstance(Context context, LocationUtilListener listener) {
		if (instance == null) {
			instance = new LocationUtil(context, listener);
		}
		return instance;
	}

	/**
	 * check gps status
	 * 
	 * @return true means GPS is enable, false otherwise
	 */
	public static boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) (context.getSystemService(Context.LOCATION_SERVICE));

		boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (gpsEnable) {
			Log.i("LocationUtil", "gps enabled");
		} else {
			Log.i("LocationUtil", "gps disabled");
		}
		return gpsEnable;
	}

	public LocationInfo getLastLocationInfo() {
		synchronized (lock) {
			LocationInfo resLocation;
			// A cached fix always wins; the telephony fallbacks run only before the first fix and
			// are never cached.
			if (lastLocation != null) {
				resLocation = lastLocation;
			} else {
				resLocation = getBaseStationInfo();
				if (resLocation == null) {
					resLocation = getOperatorInfo();
				}
			}

			return resLocation;
		}
	}

	public void startLocate() {
		Log.i("LocationUtil", "start locate...");

		LocationProvider netProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		String netWorkProvider = netProvider != null ? netProvider.getName() : null;
		// The network provider may be absent, so each step here guards against null.
		Location netLocation = netWorkProvider != null ? locationManager.getLastKnownLocation(netWorkProvider) : null;
		Log.i("LocationUtil", "network current location is " + netLocation);
		// Last known fixes are delivered at once, network before GPS, so if both exist the GPS one
		// ends up cached.
		if (netLocation != null) {
			LocationInfo locationInfo = buildLocationInfo(netLocation);
			cacheLocation(locationInfo);

			if (listener != null) {
				listener.onLocated(locationInfo);
			}
		}

		String gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER).getName();
		Location gpsLocation = locationManager.getLastKnownLocation(gpsProvider);
		Log.i("LocationUtil", "gps current location is " + gpsLocation);
		if (gpsLocation != null) {
			LocationInfo locationInfo = buildLocationInfo(gpsLocation);
			cacheLocation(locationInfo);

			if (listener != null) {
				listener.onLocated(locationInfo);
			}
		}

		// Both providers use a 1000 ms interval and 0 m minimum distance and share one
		// LocationListener, so whichever reports last overwrites the cache.
		locationManager.requestLocationUpdates(gpsProvider, 1000, 0, locationListener);
		if (netWorkProvider != null) {
			locationManager.requestLocationUpdates(netWorkProvider, 1000, 0, locationListener);
		}
		locationManager.addGpsStatusListener(gpsStatusListener);
	}

	public void stopLocate() {
		Log.i("LocationUtil", "stop locate");

		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}

		if (locationManager != null && gpsStatusListener != null) {
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
	}
}
