/*
 * List adapter over parallel lists of names and signal levels. The count and the items come from
 * ssids. Each row is inflated once and its text and image views are cached in a ViewHolder stored
 * as the row's tag; reused rows are refilled from that holder. strengths must have an entry at
 * every index of ssids.
 */
package com.zennora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ez.see.R;

import java.util.ArrayList;

public class WiFiListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    ArrayList<String> ssids = null;
    ArrayList<Integer> strengths = null;
    int imgSz = 0;
    public WiFiListAdapter(Context ctx,ArrayList<String> ssids, ArrayList<Integer> strengths, int sz) {
        inflater = LayoutInflater.from(ctx);

        this.ssids = ssids;
        this.strengths = strengths;
        this.imgSz = sz;
    }

    @Override
    public int getCount() {
        return ssids.size();
    }

    @Override
    public Object getItem(int position) {
        return ssids.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the lists change.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.wifi_list_row_layout, parent, false);
            holder.txtSSID = (TextView) view.findViewById(R.id.text_wifi_list);
            holder.txtSSID.setTag(1);
            holder.img = (ImageView)view.findViewById(R.id.img_wifi_list);
            view.setTag(holder);
        } else {
            // Every row inflated above carries a ViewHolder tag, so this cast holds as long as
            // only rows from this adapter are recycled here.
            holder = (ViewHolder) view.getTag();
        }

        holder.txtSSID.setText(ssids.get(position));
        // The size is written into the existing layout params each time, so every row, new or
        // reused, gets imgSz by imgSz.
        holder.img.getLayoutParams().width = imgSz;
        holder.img.getLayoutParams().height = imgSz;

        // Levels outside 0 to 3 set no image, leaving whatever icon a reused row showed before. A
        // null level throws on unboxing.
        switch (strengths.get(position))
        {
            case 0:
                holder.img.setImageResource(R.drawable.strength0);
                break;
            case 1:
                holder.img.setImageResource(R.drawable.strength1);
                break;
            case 2:
                holder.img.setImageResource(R.drawable.strength2);
                break;
            case 3:
                holder.img.setImageResource(R.drawable.strength3);
                break;
        }
        return view;
    }

    /**
     * Holds the two child views that are looked up once per inflated row.
     */
    public static class ViewHolder {
        public TextView txtSSID = null;
        public  ImageView img = null;
    }
}
