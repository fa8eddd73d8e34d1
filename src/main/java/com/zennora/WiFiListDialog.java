/*
 * Holds a WiFiListAdapter that may be set before or after the dialog's list view exists:
 * updateAdapter swaps it into a live list, and onCreateView builds the list from whatever adapter
 * is current. A tapped row's item is cast to String and passed to the click interface, if one is
 * set. onDestroyView drops the list, so later updates only store the adapter until the view is
 * made again.
 */
package com.zennora;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists the access points the camera found; a tapped row hands its SSID to the click interface.
 */
public class WiFiListDialog extends DialogFragment {
	private WiFiClickItemInterface clickItemInterface;
	private WiFiListAdapter adapter;
	private ListView list;

	public void setClickItemInterface(WiFiClickItemInterface clickItemInterface) {
		this.clickItemInterface = clickItemInterface;
	}

	public void updateAdapter(Context ctx, WiFiListAdapter adapter) {
		this.adapter = adapter;
		if (list != null)
			list.setAdapter(adapter);
	}

	// Shown already, the dialog just keeps the new list from updateAdapter.
	public void showAllowingStateLoss(FragmentManager manager, String tag) {
		// A second call while already added does nothing, so repeated shows never add the fragment
		// twice; committing with state loss lets the add go through even after the activity saved
		// its state.
		if (!isAdded())
			manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps made before setClickItemInterface are ignored.
				if (clickItemInterface != null)
					clickItemInterface.clickItem((String) parent.getItemAtPosition(position));
			}
		});
		return list;
	}

	@Override
	public void onDestroyView() {
		list = null;
		super.onDestroyView();
	}
}
