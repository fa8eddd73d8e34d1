/*
 * Shows an alert holding a single-line text field prefilled with the name given to newInstance,
 * and on confirm passes the trimmed text to the host activity through LocationDialogListener. The
 * host activity must implement that interface, because the click handler casts getActivity() to
 * it.
 */
package com.velravia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import ez.see.R;

import ntil.hikari.Func;

/**
 * Asks for the name of the geofence location and hands it to the host activity.
 */
public class LocationSettingDialog extends DialogFragment {
	static final String ARG_NAME = "name";

	public interface LocationDialogListener {
		void onPositiveClick(String result);
	}

	/**
	 * Keeping the name in the arguments bundle lets the system recreate the fragment with the same
	 * prefilled text.
	 */
	public static LocationSettingDialog newInstance(String currentName) {
		LocationSettingDialog dialog = new LocationSettingDialog();
		Bundle args = new Bundle();
		args.putString(ARG_NAME, currentName);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText editName = new EditText(getActivity());
		editName.setSingleLine();
		editName.setText(getArguments().getString(ARG_NAME));
		return new AlertDialog.Builder(getActivity())
				.setTitle(Func.getString(getActivity(), R.string.prox_setting))
				.setView(editName)
				.setPositiveButton(Func.getString(getActivity(), R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A name containing ':' produces no callback at all, yet the dialog still
						// closes, as alert buttons dismiss by default.
						String name = editName.getText().toString().trim();
						// Proximity stores the location as name:flag:lat:lng, so a name may hold no ':'.
						if (!name.contains(":"))
							((LocationDialogListener) getActivity()).onPositiveClick(name);
					}
				})
				.setNegativeButton(Func.getString(getActivity(), R.string.cancel), null)
				.create();
	}
}
