/*
 * Three two-digit NumberPicker wheels for hour, minute and second kept in step with one Calendar;
 * init must run first, as it creates the wheels that onValueChange reads, and each change copies
 * all three wheel values into the Calendar and tells the watcher.
 */
package com.beltatro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Hour (0-23), minute and second wheels side by side, starting at the current time.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
	public interface TimeWatcher {
		void onTimeChanged(Calendar c);
	}

	/**
	 * Index i of FIELDS is the field of pickers[i]; index 0, the hour, is the only one capped at
	 * 23.
	 */
	private static final int[] FIELDS = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
	private Calendar cal = Calendar.getInstance();
	private NumberPicker[] pickers = new NumberPicker[FIELDS.length];
	private TimeWatcher watcher;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the three wheels, each a third of width.
	 */
	public void init(Context context, int width) {
		removeAllViews();
		setOrientation(HORIZONTAL);
		for (int i = 0; i < FIELDS.length; i++) {
			NumberPicker np = new NumberPicker(context);
			np.setMinValue(0);
			np.setMaxValue(i == 0 ? 23 : 59);
			np.setValue(cal.get(FIELDS[i]));
			np.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					return String.format(Locale.US, "%02d", value);
				}
			});
			np.setOnValueChangedListener(this);
			addView(np, new LayoutParams(width / 3, LayoutParams.WRAP_CONTENT));
			pickers[i] = np;
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// All three fields are rewritten, so the picker that changed need not be found; the date
		// part stays as it was at construction.
		for (int i = 0; i < FIELDS.length; i++)
			cal.set(FIELDS[i], pickers[i].getValue());
		if (watcher != null)
			watcher.onTimeChanged(cal);
	}

	public void setTimeChangedListener(TimeWatcher listener) {
		watcher = listener;
	}

	/**
	 * Six digits, e.g. 9:05:07 gives "090507".
	 */
	public String getCurrentTime() {
		return String.format(Locale.US, "%02d%02d%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND));
	}
}
