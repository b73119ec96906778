/*
 * Fills a grid with icon-and-label cells, each described by a map with "ItemText" and "ItemImage"
 * keys. All icons share one click listener and each carries its position as tag, so the listener
 * tells the tapped cell apart by reading that tag. Cells are inflated once and reused through
 * GridViewHolder.
 */
package com.lk.td.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GridView适配器
 */
public class IconGridAdapter extends BaseAdapter {
    private Context                         context;
    /**
     * Each map needs "ItemText" (any object, shown through toString) and "ItemImage" (a drawable
     * resource id, stored as an Integer or its decimal string).
     */
    private ArrayList<HashMap<String,Object>> items;
    /**
     * Receives the tapped icon view; its tag is the Integer position of the cell.
     */
    private View.OnClickListener            clickListener;

    public IconGridAdapter(Context context, ArrayList<HashMap<String,Object>> list,
                           View.OnClickListener clickListener) {
        this.context = context;
        this.items = list;
        this.clickListener = clickListener;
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
        HashMap<String,Object> item = items.get(position);
        GridViewHolder gridViewHolder;
        if (null == convertView) {
            gridViewHolder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                R.layout.item_gridview_layout, null);
            gridViewHolder.icon = (ImageView) convertView
                .findViewById(R.id.item_g_img);
            gridViewHolder.name = (TextView) convertView
                .findViewById(R.id.item_g_name);
            convertView.setTag(gridViewHolder);

        } else {
            gridViewHolder = (GridViewHolder) convertView.getTag();
        }
        // The tag is reset on every bind because a recycled cell would otherwise report its old
        // position to the listener.
        gridViewHolder.icon.setTag(Integer.valueOf(position));
        gridViewHolder.icon.setOnClickListener(clickListener);
        gridViewHolder.name.setText(item.get("ItemText").toString());
        // The id goes through toString and Integer.valueOf, so an Integer or a numeric String both
        // work; a missing key or a non-numeric value throws.
        gridViewHolder.icon.setImageDrawable(context.getResources().getDrawable(
            Integer.valueOf(item.get("ItemImage").toString())));
        return convertView;
    }

    class GridViewHolder {
        ImageView icon;
        TextView  name;
    }
}
