/*
 * Adapter for a name list paired with a parallel list of signal levels. The closed view uses
 * ArrayAdapter's default row for the name. Each drop-down row is a custom layout showing the name
 * and an icon sized imgSz by imgSz. Both lists must be index-aligned and cover every position,
 * since getDropDownView reads both at the same index.
 */
package com.zennora;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ez.see.R;

import java.util.ArrayList;

public class WiFiAdapter extends ArrayAdapter<String>
{
    private Activity ctx = null;
    ArrayList<String> ssids = null;
    ArrayList<Integer> strengths = null;
    int imgSz = 0;
    public WiFiAdapter(Activity context, int resource, ArrayList<String> ssids,ArrayList<Integer> strengths, int sz)
    {
        super(context, resource, ssids);
        this.ctx = context;
        this.ssids = ssids;
        this.strengths = strengths;
        this.imgSz = sz;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // ArrayAdapter renders the entry from ssids with the resource layout passed to the
        // constructor.
        return super.getView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // A given convertView is reused as it is; a new row is inflated only when none is
        // supplied.
        View rowView = convertView;

        if (rowView == null)
        {

            LayoutInflater inflater = ctx.getLayoutInflater();
            rowView = inflater.inflate(R.layout.wifi_list_row_layout, parent, false);
        }

        String ssid = ssids.get(position);
        int strengthLevel = strengths.get(position);
        // A null name skips every update, so a recycled row keeps its previous text and icon.
        if (ssid != null)
        {
            TextView text_ssid = (TextView)rowView.findViewById(R.id.text_wifi_list);
            text_ssid.setText(ssid);

            ImageView img = (ImageView)rowView.findViewById(R.id.img_wifi_list);

            ViewGroup.LayoutParams params = img.getLayoutParams();
            params.width = imgSz;
            params.height = imgSz;
            img.setLayoutParams(params);

            // Levels 0 to 3 pick an icon. Any other level leaves the image view untouched, so a
            // reused row still shows its old icon.
            switch (strengthLevel)
            {
                case 0:
                    img.setImageResource(R.drawable.strength0);
                    break;
                case 1:
                    img.setImageResource(R.drawable.strength1);
                    break;
                case 2:
                    img.setImageResource(R.drawable.strength2);
                    break;
                case 3:
                    img.setImageResource(R.drawable.strength3);
                    break;
            }

        }

        return rowView;
    }
}
