/*
 * Two-level picker in one ListView. The same adapter is refilled with either the province list or
 * one province's city list. Which level is showing is told by reference: items is the provinces
 * object or something else. The province chosen at the first level is kept in fields so the city
 * click can report both.
 */
package com.lk.td.pay.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.adapter.ProvinceCityAdapter;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 省市选择Dialog：先列出省份，点省份后列出它的城市（"cityList"），点城市后回调选中的省市。
 * 每个省份含 "provName"、"provId"、"cityList"，每个城市含 "cityName"、"cityId"。
 */
public class ShowProvinceListDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * 省市选中回调
	 */
	public interface OnProvinceSelectListener {
		/**
		 * @param provName 省名称
		 * @param provId 省编号
		 * @param cityName 市名称
		 * @param cityId 市编号
		 */
		void onProvinceSelected(String provName, String provId, String cityName, String cityId);
	}

	/**
	 * 同一个回调的另一个名字
	 */
	public interface ProvinceSelectListener extends OnProvinceSelectListener {
	}

	private OnProvinceSelectListener listener;

	/** 省份列表的标题 */
	private String title;
	private TextView titleText;
	private ProvinceCityAdapter adapter;
	/** 省份列表 */
	private ArrayList<HashMap<String, Object>> provinces;
	/** 当前显示的列表：省份或某省的城市 */
	private ArrayList<HashMap<String, Object>> items;
	/**
	 * Filled on the province click and read on the city click. Before any province is chosen they
	 * stay null.
	 */
	private String provName;
	private String provId;

	public static ShowProvinceListDialog newInstance(OnProvinceSelectListener listener) {
		ShowProvinceListDialog f = new ShowProvinceListDialog();
		f.listener = listener;
		return f;
	}

	/**
	 * 设置标题与省份列表，显示前调用；再次显示时从省份列表开始
	 */
	public void setData(String title, ArrayList<HashMap<String, Object>> data) {
		this.title = title;
		provinces = data;
		// Resetting items to the province list makes the next click a province click again.
		items = data;
		// Before onCreateDialog the adapter is null, so the data is only stored and is shown when
		// the dialog is built.
		if (adapter != null) {
			showList(title, data);
		}
	}

	private void showList(String listTitle, ArrayList<HashMap<String, Object>> list) {
		items = list;
		titleText.setText(listTitle);
		adapter.setItems(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.province_city_layout, null);
		titleText = (TextView) view.findViewById(R.id.titleTxt);
		ListView listView = (ListView) view.findViewById(R.id.provinceListView);
		adapter = new ProvinceCityAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Always opens at the province level with the province title, whatever list was showing
		// when the dialog last closed.
		showList(title, provinces);

		Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, Object> item = items.get(position);
		// Reference comparison: a city list is never equal to provinces unless it is the very same
		// object.
		if (items == provinces) {
			// 选了省份：列出它的城市
			provName = String.valueOf(item.get("provName"));
			provId = String.valueOf(item.get("provId"));
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> cities = (ArrayList<HashMap<String, Object>>) item.get("cityList");
			// A province with no cityList shows an empty list rather than failing.
			showList(provName, cities == null ? new ArrayList<HashMap<String, Object>>() : cities);
		} else if (listener != null) {
			// String.valueOf turns a missing key into the text "null". The dialog does not dismiss
			// itself here.
			listener.onProvinceSelected(provName, provId, String.valueOf(item.get("cityName")),
					String.valueOf(item.get("cityId")));
		}
	}
}
