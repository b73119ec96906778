package com.lk.td.pay.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.BindDeviceActivity;
import com.lk.td.pay.swing.BindPOSActivity;
import com.lk.td.pay.swing.BindQPOSBluetoothDeviceActivity;
import com.lk.td.pay.swing.QPOS_BluetoothSwingActivity;
import com.lk.td.pay.swing.ZXBSwingCardActivity;
import com.lk.td.pay.swing.ZXBlueToothActivity;
import com.lk.td.pay.swing.baifu.BF_SwingCardActivity;
import com.lk.td.pay.swing.baifu.BindBaiFuBluetoothDeviceActivity;
import com.lk.td.pay.swing.baifu.mpos.BFMPOS_SwingCardActivity;
import com.lk.td.pay.swing.baifu.mpos.BindBaiFuMPOSDeviceActivity;
import com.lk.td.pay.swing.donglian.BindDLBluetoothDeviceActivity;
import com.lk.td.pay.swing.donglian.DongLianSwingActivity;
import com.lk.td.pay.swing.jhlmpos.BindJHLMPOSDeviceActivity;
import com.lk.td.pay.swing.jhlmpos.JHLMPOS_BluetoothSwingActivity;
import com.lk.td.pay.swing.mofang.BindMFBluetoothDeviceActivity;
import com.lk.td.pay.swing.mofang.MF_BluetoothSwingActivity;
import com.lk.td.pay.swing.newland.BindNewLandBluetoothActivity;
import com.lk.td.pay.swing.newland.NL_SwingCardActivity;
import com.lk.td.pay.swing.ruifu.BindRFBluetoothDeviceActivity;
import com.lk.td.pay.swing.ruifu.RuiFuSwingActivity;
import com.lk.td.pay.swing.tianyu.BindTianYuBluetoothActivity;
import com.lk.td.pay.swing.tianyu.TianYuSwingActivity;
import com.lk.td.pay.swing.tianyu.mpos.BindTianYuMposActivity;
import com.lk.td.pay.swing.tianyu.mpos.TianYuMposSwingActivity;
import com.lk.td.pay.swing.zhongci.BindZCBluetoothAvtiivty;
import com.lk.td.pay.swing.zhongci.ZCSwingActivity;
import com.lk.td.pay.swing.zhongfu.ANFUSwingActivity;
import com.lk.td.pay.swing.zhongfu.BindANFUBluetoothAvtiivty;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡器：型号编码（terminalCom）与绑定、刷卡界面的对应，型号名称，已绑定的设备列表。
 * 编码和名称在 R.array.device_type / device_type_name 中，下标一一对应；选择设备界面按下标选。
 */
public class BindDeviceManager {

	private static BindDeviceManager instance;

	private Context context;

	public static BindDeviceManager getInstance(Context context) {
		if (instance == null) {
			instance = new BindDeviceManager();
		}
		instance.context = context;
		return instance;
	}

	/**
	 * The code at index in R.array.device_type.
	 */
	public static String getDeviceType(Context context, int index) {
		return context.getResources().getStringArray(R.array.device_type)[index];
	}

	/**
	 * The name of the reader with this code, or the code itself when the list does not hold it.
	 */
	public static String getDeviceTypeName(Context context, String deviceType) {
		String[] types = context.getResources().getStringArray(R.array.device_type);
		String[] names = context.getResources().getStringArray(R.array.device_type_name);
		for (int i = 0; i < types.length; i++) {
			if (types[i].equalsIgnoreCase(deviceType)) {
				return names[i];
			}
		}
		return deviceType;
	}

	/**
	 * The index of the reader whose bind screen was opened last. The confirmation of the binding
	 * falls back on it when a bind screen does not hand "type" on; before any choice it is the
	 * MF02 reader, whose bind screen BluetoothBindWaiter opens directly.
	 */
	public static int bindingType = 10;

	/**
	 * The bind screen of the reader at index; it gets the index as "type" and hands it on to the
	 * confirmation of the binding.
	 */
	public static Intent createBindIntent(Context context, int index) {
		bindingType = index;
		return new Intent(context, getBindScreen(getDeviceType(context, index))).putExtra("type", index);
	}

	/**
	 * Opens the card-swipe screen of the chosen reader (pref "merchent_type").
	 */
	public void startSwingActivity() {
		String deviceType = MApplication.prefs.getString("merchent_type", "");
		Class<?> screen = getSwingScreen(deviceType);
		if (screen == null) {
			ToastUtil.showShortToast(context.getString(R.string.please_choose_pos));
			return;
		}
		context.startActivity(new Intent(context, screen));
	}

	/**
	 * Asks the server for the merchant's bound readers. The list returned is filled with their
	 * codes when the answer comes; nameView (when given) shows the name of the chosen reader.
	 */
	public ArrayList<String> queryBindList(TextView nameView) {
		final ArrayList<String> deviceList = new ArrayList<String>();
		String deviceType = MApplication.prefs.getString("merchent_type", "");
		if (nameView != null && deviceType.length() > 0) {
			nameView.setText(getDeviceTypeName(context, deviceType));
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custMobile", AppConfig.custLogin);
		ApiClient.sendSignedRequest(context, JsonFileNames.te0002Json, params, new ResultListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					BasicResponse basicResponse = new BasicResponse(response).process();
					if (basicResponse.isSuccess()) {
						JSONArray termList = basicResponse.getBody().getJSONArray("termList");
						for (int i = 0; i < termList.length(); i++) {
							deviceList.add(termList.getJSONObject(i).optString("terminalCom"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String msg) {
			}

			@Override
			public void onFinish() {
			}
		});
		return deviceList;
	}

	/**
	 * Each reader code with its bind screen and its card-swipe screen. BB02 and BB03 have no
	 * Bluetooth binding of their own and are bound by serial number.
	 */
	private static final Object[][] SCREENS = {
			{"BB", BindDeviceActivity.class, ZXBSwingCardActivity.class},
			{"BB02", BindPOSActivity.class, ZXBlueToothActivity.class},
			{"BB03", BindPOSActivity.class, ZXBlueToothActivity.class},
			{"BF02", BindBaiFuBluetoothDeviceActivity.class, BF_SwingCardActivity.class},
			{"BFM02", BindBaiFuMPOSDeviceActivity.class, BFMPOS_SwingCardActivity.class},
			{"MF02", BindMFBluetoothDeviceActivity.class, MF_BluetoothSwingActivity.class},
			{"XDL02", BindNewLandBluetoothActivity.class, NL_SwingCardActivity.class},
			{"TY02", BindTianYuBluetoothActivity.class, TianYuSwingActivity.class},
			{"TYMPOS", BindTianYuMposActivity.class, TianYuMposSwingActivity.class},
			{"ZF02", BindANFUBluetoothAvtiivty.class, ANFUSwingActivity.class},
			{"DL02", BindDLBluetoothDeviceActivity.class, DongLianSwingActivity.class},
			{"ZC02", BindZCBluetoothAvtiivty.class, ZCSwingActivity.class},
			{"RF02", BindRFBluetoothDeviceActivity.class, RuiFuSwingActivity.class},
			{"QPOS02", BindQPOSBluetoothDeviceActivity.class, QPOS_BluetoothSwingActivity.class},
			{"JHLMPOS", BindJHLMPOSDeviceActivity.class, JHLMPOS_BluetoothSwingActivity.class}};

	private static Class<?> getBindScreen(String deviceType) {
		return getScreen(deviceType, 1);
	}

	private static Class<?> getSwingScreen(String deviceType) {
		return getScreen(deviceType, 2);
	}

	private static Class<?> getScreen(String deviceType, int column) {
		for (Object[] row : SCREENS) {
			if (((String) row[0]).equalsIgnoreCase(deviceType)) {
				return (Class<?>) row[column];
			}
		}
		return null;
	}
}
