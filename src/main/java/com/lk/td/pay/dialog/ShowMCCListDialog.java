/*
 * Shows a titled list of MCC rows in a full-width dialog fragment and reports the tapped row's
 * "merNo" and "merName" to the listener given at creation. setData must supply the title and rows
 * before the dialog is created, because onCreateDialog builds the title and the adapter from them.
 * The back key is swallowed and outside touches are ignored, so the user cannot close the dialog
 * by either.
 */
package com.lk.td.pay.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.adapter.MerchantCityAdapter;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 显示MCC列表Dialog
 */
public class ShowMCCListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * 回调接口
     */
    private OnMccSelectedListener listener;

    /**
     * 显示主题
     */
    private String title;

    /**
     * 显示主题TextView
     */
    private TextView titleText;

    /**
     * 显示列表
     */
    private ListView provinceListView;

    /**
     * Dialog Adapter数据
     */
    private MerchantCityAdapter adapter;

    /**
     * Dialog列表显示内容
     */
    private ArrayList<HashMap<String, Object>> items;

    /**
     * MCC Dialog实例
     * @param listener 回调接口
     * @return
     */
    public static ShowMCCListDialog newInstance(OnMccSelectedListener listener) {
        // Each instance keeps and calls the listener passed to its own newInstance call.
        ShowMCCListDialog f = new ShowMCCListDialog();
        // onItemClick calls the listener without a null check, so a null listener fails on the
        // first tap.
        f.listener = listener;
        return f;
    }

    /**
     * 刷新列表内容
     */
    public void refreshList() {
        // Works only after onCreateDialog has created the adapter. It gives the adapter the
        // current items and redraws the list.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning true consumes both the down and up events of the back key. Every other key
        // passes through.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //防止点击返回键
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Fragment's default returns null, so the dialog keeps the content view set in
        // onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     *  外部设置Dialog
     * @param title 显示主题
     * @param data 显示内容
     */
    public void setData(String title, ArrayList<HashMap<String, Object>> data) {
        // The values are only stored. After the dialog exists, a new title is not shown, and new
        // rows appear only after refreshList.
        this.title = title;
        items = data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.province_city_layout, null);
        titleText = (TextView) view.findViewById(R.id.titleTxt);
        titleText.setText(title);

        provinceListView = (ListView) view.findViewById(R.id.provinceListView);
        adapter = new MerchantCityAdapter(getActivity(), items);
        provinceListView.setAdapter(adapter);
        provinceListView.setOnItemClickListener(this);


        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(view);


        Window dialogWindow = dialog.getWindow();
        // The padding is in pixels on the decor view, so with MATCH_PARENT width the list spans
        // the screen minus 30 px on each side.
        dialogWindow.getDecorView().setPadding(30, 50, 30, 100);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // 取消背景变暗
        Window w = getDialog().getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Runs after super.onStart has shown the dialog, so the change reaches the live window
        // each time the fragment starts.
        lp.dimAmount = 0.0f;
        w.setAttributes(lp);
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
        // Both values must be Strings in the row map or the cast throws. The dialog is not
        // dismissed after the callback; it only redraws the same items.
        String provNo = (String) items.get(position).get("merNo");
        String provName = (String) items.get(position).get("merName");
        listener.onMccSelected(provNo, provName);
        refreshList();
    }

    /**
     * Dialog 回调接口
     */
    public interface OnMccSelectedListener {
        /**
         * MCC选中Dialog回调接口，用于外部传入数据
         * @param merNo 编号
         * @param merName 名称
         */
        void onMccSelected(String merNo, String merName);
    }
}
