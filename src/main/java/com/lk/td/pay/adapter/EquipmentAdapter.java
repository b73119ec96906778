/*
 * Lists bound devices stored in BankBean entries, reusing the bean's fields: the bank name is
 * shown as the KSN, and the card number is the key for the device type. When branch is "1" the
 * type label comes from BindDeviceManager; otherwise it reads "POS". setItems swaps the list and
 * redraws at once.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lk.td.pay.beans.BankBean;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;

public class EquipmentAdapter extends BaseAdapter{
    private ArrayList<BankBean> items;
    private Context context;
    public EquipmentAdapter(Context context,ArrayList<BankBean> items){
        this.context = context;
        this.items = items;
    }
    public void setItems(ArrayList<BankBean> items ){
        this.items = items;
        // Notifies immediately, so callers need no separate refresh after replacing the list.
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EquipmentViewHolder holder = null;
        if(convertView==null){
            holder = new EquipmentViewHolder();
            convertView =LayoutInflater.from(context).inflate(R.layout.equ_list_item,null);
            holder.ksnView = (TextView) convertView.findViewById(R.id.equ_list_item_ksn);
            holder.typeView = (TextView)convertView.findViewById(R.id.equ_list_item_type);
            convertView.setTag(holder);
        }else{
            holder = (EquipmentViewHolder) convertView.getTag();
        }
        holder.ksnView.setText(items.get(position).getBankName());
        // Calling equals on the branch value means a null branch throws NullPointerException.
        // Branch "1" resolves the type name from the card-number field, while any other value such
        // as "2" shows POS.
        if(items.get(position).getBranch().equals("1")){
            holder.typeView.setText(BindDeviceManager.getDeviceTypeName(context,items.get(position).getCardNo()));
        }else{
            holder.typeView.setText("POS");
        }

        return convertView;
    }

    class EquipmentViewHolder {
        TextView ksnView;
        TextView typeView;
    }
}
