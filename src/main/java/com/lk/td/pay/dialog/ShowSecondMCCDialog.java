/*
 * Shows a two-level pick list in a dialog fragment. It first lists rows carrying a "provName",
 * then, once one is tapped, that row's "cityList" in the same ListView. The chosen province's name
 * and id are kept in fields, so a later city tap can report all four values to the listener given
 * to newInstance. setData must supply the title and first-level rows before the dialog is created,
 * because onCreateDialog reads them.
 */
package com.lk.td.pay.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.adapter.ProvinceCityAdapter;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示省市列表Dialog
 */
public class ShowSecondMCCDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * 回调接口
     */
    private OnCitySelectedListener listener;

    /**
     * 显示主题
     */
    private String title;

    /**
     * 显示列表
     */
    private ListView provinceListView;

    /**
     * Dialog Adapter数据
     */
    private ProvinceCityAdapter adapter;

    /**
     * Dialog列表显示内容
     */
    private ArrayList<HashMap<String, Object>> items;

    /**
     * Written by onItemClick. The province pair is saved at the first level and read again when a
     * city row is tapped.
     */
    private String cityName;
    private String cityId;
    private String provinceName;
    private String provinceId;
    /** 全局应用类*/
    private MApplication app;

    /**
     * 首先显示主题TextView
     */
    private TextView titleText;

    /**
     * 省市 Dialog实例
     * @param listener 回调接口
     * @return
     */
    public static ShowSecondMCCDialog newInstance(OnCitySelectedListener listener) {
        // Each instance keeps the listener passed here and calls only that one.
        ShowSecondMCCDialog f = new ShowSecondMCCDialog();
        f.listener = listener;
        return f;
    }

    /**
     * 刷新列表内容
     */
    public void refreshList() {
        // Requires the adapter from onCreateDialog. onItemClick calls this right after swapping
        // items for the city list.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     *  外部设置Dialog
     * @param title 显示主题
     * @param data 显示内容
     */
    public void setData(String title, ArrayList<HashMap<String, Object>> data) {
        this.title = title;
        items = data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept only to look up the title string when the list moves to the second level.
        app = ((MApplication) getActivity().getApplication());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.province_city_layout, null);
        titleText = (TextView) view.findViewById(R.id.titleTxt);
        titleText.setText(title);

        provinceListView = (ListView) view.findViewById(R.id.provinceListView);
        adapter = new ProvinceCityAdapter(getActivity(), items);
        provinceListView.setAdapter(adapter);
        provinceListView.setOnItemClickListener(this);

        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        // The padding is in pixels, and together with MATCH_PARENT width it leaves 30 px at each
        // side of the list.
        dialogWindow.getDecorView().setPadding(30, 50, 30, 100);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    /**
     * 列表Item点击监听
     * @param parent 父类 adapterView
     * @param view 子类 view
     * @param position  position
     * @param id 位置 id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String provincecity = (String) items.get(position).get("provName");
        // A row with a non-empty "provName" counts as a province and any other row as a city.
        // Tapping a province whose "cityList" holds three maps stores its name and id, shows those
        // three rows and changes the title.
        if(!TextUtils.isEmpty(provincecity)) {//获取省名
            provinceName = provincecity;
            provinceId = (String) items.get(position).get("provId");
            // items now refers to the nested list itself, so the province rows are gone from this
            // instance until setData is called again.
            items = (ArrayList<HashMap<String, Object>>) items.get(position).get("cityList");
            titleText.setText(app.getApplicationContext().getString(R.string.choose_mcc));
            refreshList();
        }else {//获取市名
            cityName = (String) items.get(position).get("cityName");
            cityId = (String) items.get(position).get("cityId");
            // If city rows were passed straight to setData, the province values are still null
            // here. The dialog stays open after the callback.
            listener.onCitySelected(provinceName, provinceId, cityName, cityId);
        }

    }

    /**
     * Dialog 回调接口
     */
    public interface OnCitySelectedListener {
        /**
         * 省市选中Dialog回调接口，用于外部传入数据
         * @param provinceName 省名称
         * @param cityName 市名称
         */
        void onCitySelected(String provinceName, String provinceId, String cityName, String cityId);
    }
}
