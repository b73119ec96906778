/*
 * Keeps its own list of BluetoothDeviceBean entries for a device picker and shows each one as a
 * name plus a checkbox mirroring the bean's selected flag. Callers add devices with addItem and
 * reset with clear, and neither of these notifies the list view; selectItem does. selectItem marks
 * one entry and unmarks the rest, and getSelectedIndex reads that mark back.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lk.td.pay.beans.BluetoothDeviceBean;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;

public class BluetoothDeviceAdapter extends BaseAdapter {

    private Context context = null;

    private ArrayList<BluetoothDeviceBean> items = null;

    /**
     * The checkbox is made non-clickable and non-focusable so taps reach the list row's item click
     * handling instead of toggling the box; its checked state comes only from the bean.
     */
    class BluetoothViewHolder {

        public BluetoothViewHolder(CheckBox checkBox, TextView nameView) {
            this.checkBox = checkBox;
            this.checkBox.setClickable(false);
            this.checkBox.setFocusable(false);
            this.nameView = nameView;

        }

        protected CheckBox checkBox;
        protected TextView nameView;
    }

    /**
     * 构造方法
     *
     * @param context 上下文环境
     */
    public BluetoothDeviceAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<BluetoothDeviceBean>();
    }

    /**
     * 重置
     */
    public void clear() {
        // Does not call notifyDataSetChanged; the caller must refresh the list.
        this.items.clear();
    }

    /**
     * 选择一个条目
     *
     * @param selectedPosition 需要选择的条目
     */
    public void selectItem(int selectedPosition) {
        // Walks the list with a manual counter, setting true only at selectedPosition and false
        // elsewhere; with three items and index 1 the flags become false, true, false. An index
        // outside 0..size-1 clears every selection.
        int position = 0;
        for (BluetoothDeviceBean item : items) {
            if (selectedPosition == position) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            position++;
        }
        notifyDataSetChanged();
    }

    /**
     * 增加一个条目
     */
    public void addItem(BluetoothDeviceBean item) {
        // Appends without notifying, so several devices can be added before a single refresh.
        this.items.add(item);
    }

    /**
     * 获取选择的Index
     */
    public int getSelectedIndex() {
        // Returns the index of the first bean flagged selected, or -1 when none is; after
        // selectItem(2) on a five-item list this returns 2.
        int position = 0;
        for (BluetoothDeviceBean item : items) {
            if (item.isSelected()) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**************************************************
     * Override Functions
     ***************************************************/
    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothViewHolder holder = null;
        BluetoothDeviceBean item = this.items.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bluetoothlist_item, null);
            holder = new BluetoothViewHolder((CheckBox) convertView
                    .findViewById(R.id.checkBox), (TextView) convertView
                    .findViewById(R.id.name));
            convertView.setTag(holder);
        } else {
            holder = (BluetoothViewHolder) convertView.getTag();
        }
        holder.checkBox.setChecked(item.isSelected());
        holder.nameView.setText(item.getName());

        return convertView;
    }
}
