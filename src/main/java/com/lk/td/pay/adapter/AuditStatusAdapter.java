/*
 * Binds a list of AuditStatusBean entries to list rows, reusing each inflated row through a holder
 * kept in the view's tag. Each row shows the auditor value masked by StringUtils, the status text,
 * and a state label whose text and colour are picked from the numeric audit code.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lk.td.pay.beans.AuditStatusBean;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.zxb.R;

import java.util.List;

public class AuditStatusAdapter extends BaseAdapter{

	private Context context = null;
	
	private List<AuditStatusBean> items = null;
	
	/**
	 * Caches the three text views of one row so a recycled row skips repeated findViewById
	 * lookups.
	 */
	class AuditViewHolder{
		TextView bankNo;
		TextView bankName;
		TextView state;
	}
	
	public AuditStatusAdapter(Context context , List<AuditStatusBean> items){
		this.context = context;
		this.items = items;
	}
	
	
	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setItems(List<AuditStatusBean> items) {
		this.items = items;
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
		AuditStatusBean item = items.get(position);
		AuditViewHolder holder = null;
		if(convertView==null){
			holder = new AuditViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_audit_status, null);
			holder.bankName = (TextView) convertView.findViewById(R.id.item_audit_status_tv_bankname);
			holder.bankNo = (TextView) convertView.findViewById(R.id.item_audit_status_tv_bankno);
			holder.state = (TextView) convertView.findViewById(R.id.item_audit_status_tv_state);
			convertView.setTag(holder);
		}else{
			holder = (AuditViewHolder) convertView.getTag(); 
		}
		holder.bankNo.setText(StringUtils.maskBankCard(item.getAuditor()));
		holder.bankName.setText(item.getStatus());
		// Codes 0, 1 and 2 map to pending in black, finished in green and refused in red; any
		// other code sets nothing, so a reused row keeps the label and colour it had before.
		if(item.getAuditCode()==0){
			holder.state.setText(R.string.un_audit);
			holder.state.setTextColor(Color.BLACK);
		}else if(item.getAuditCode()==1){
			holder.state.setText(R.string.audit_finish);
			holder.state.setTextColor(context.getResources().getColor(R.color.green));
		}else if(item.getAuditCode() ==2){
			holder.state.setText(R.string.audit_refuse);
			holder.state.setTextColor(context.getResources().getColor(R.color.red));
		}
		return convertView;
	}

}
