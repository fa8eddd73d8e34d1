/*
 * Three NumberPicker wheels for year, month and day kept in step with one Calendar. init must run
 * first, as it creates the wheels that onValueChange reads; each change rebuilds the date, fits
 * the day wheel to the month and tells the watcher.
 */
package com.beltatro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Year, month and day wheels side by side, starting at today's date.
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
	public interface DateWatcher {
		void onDateChanged(Calendar c);
	}

	/**
	 * Starts at the moment of construction; getCurrentDate reports this date until a wheel moves.
	 */
	private Calendar cal = Calendar.getInstance();
	private NumberPicker year, month, day;
	private DateWatcher watcher;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the three wheels, each a third of width.
	 */
	public void init(Context context, int width) {
		removeAllViews();
		setOrientation(HORIZONTAL);
		year = addPicker(context, width / 3, 1970, 2099, cal.get(Calendar.YEAR));
		month = addPicker(context, width / 3, 1, 12, cal.get(Calendar.MONTH) + 1);
		day = addPicker(context, width / 3, 1, cal.getActualMaximum(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	private NumberPicker addPicker(Context context, int width, int min, int max, int value) {
		NumberPicker np = new NumberPicker(context);
		np.setMinValue(min);
		np.setMaxValue(max);
		np.setValue(value);
		np.setOnValueChangedListener(this);
		addView(np, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
		return np;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// A day past the end of the new month moves back to its last day.
		cal.set(year.getValue(), month.getValue() - 1, 1);
		// Day 1 was set just before, so this is the chosen month's length and not that of a month
		// a 31st would roll into; February 2023 gives 28.
		int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		day.setMaxValue(last);
		cal.set(Calendar.DAY_OF_MONTH, Math.min(day.getValue(), last));
		// The watcher receives cal itself, not a copy, so later wheel changes alter what it holds.
		if (watcher != null)
			watcher.onDateChanged(cal);
	}

	public void setDateChangedListener(DateWatcher listener) {
		watcher = listener;
	}

	/**
	 * Eight digits, e.g. 5 March 2024 gives "20240305".
	 */
	public String getCurrentDate() {
		return String.format(Locale.US, "%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH));
	}
}
