/*
 * Untitled dialog fragment showing one text line sized from the screen. The text view is half the
 * device width wide, its height is 64/244 of that width, and its font is a third of the height.
 * Callers update the text through changeTime or changeText; only changeText tolerates a call
 * before the view exists.
 */
package com.zennora;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ez.see.R;

import ntil.hikari.Func;

public class WiFiProcessDialog extends DialogFragment
{

    TextView txtTime;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Pair<Integer, Integer> size = Func.getDeviceSize(getActivity());
        // For example, a 1080-pixel-wide screen gives width 540 and height 540*64/244 = 141 after
        // integer division.
        int width = size.first/2;
        int height = width*64/244;
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside the dialog does not cancel it.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.wifi_progress_dialog,container);
        txtTime = (TextView)view.findViewById(R.id.txt_time_wifi_progress);
        txtTime.getLayoutParams().width = width;
        txtTime.getLayoutParams().height = height;
        // The px2dip result for a third of the height is applied as an sp size; height 141 passes
        // 47.
        txtTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(getActivity(), height / 3));
        return view;
    }


    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message means the dialog's dismissal
        // during view teardown is not delivered to the fragment's onDismiss, which would remove
        // the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    @Override
    public void onAttach(Activity activity)
    {

        super.onAttach(activity);

    }

    public void changeTime(String text){
        // Needs onCreateView to have run, since txtTime is null before that.
        txtTime.setText(text);
    }

    public void changeText(String text){
       if(txtTime != null){
           txtTime.setText(text);
       }
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
    }
}
