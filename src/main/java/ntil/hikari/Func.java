package ntil.hikari;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: string lookups, screen sizes, unit conversions and the nav-bar sizes.
 */
public class Func {

	public static String getString(Context ctx, int resId) {
		return ctx.getResources().getString(resId);
	}

	public static String[] getStringArray(Context ctx, int resId) {
		return ctx.getResources().getStringArray(resId);
	}

	/**
	 * Local time for log lines, e.g. "2024-05-01 13:45:09".
	 */
	public static String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Width and height of the area the activity's window can use, in pixels.
	 */
	public static Pair<Integer, Integer> getWH(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new Pair<>(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Whole screen in pixels, system bars included.
	 */
	public static Pair<Integer, Integer> getDeviceSize(Activity act) {
		Point size = new Point();
		act.getWindowManager().getDefaultDisplay().getRealSize(size);
		return new Pair<>(size.x, size.y);
	}

	/**
	 * A nav-bar button: a fifth of the screen width, three quarters of the bar height.
	 */
	public static Pair<Integer, Integer> getBtnSz(int w, int navH) {
		return new Pair<>(w / 5, navH * 3 / 4);
	}

	/**
	 * Nav-bar text size in pixels, e.g. 45 for a 1080 px wide screen.
	 */
	public static int getNavFontSz(int w) {
		return w / 24;
	}

	public static int px2dip(Context ctx, int px) {
		return (int) (px / ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dip2px(Context ctx, int dip) {
		return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2sp(Context ctx, int px) {
		return (int) (px / ctx.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static int getStatusBarH(Activity act) {
		int id = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? act.getResources().getDimensionPixelSize(id) : 0;
	}

	public static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Closes every screen of the app's task.
	 */
	public static void closeAPP(Activity act) {
		act.finishAffinity();
	}
}
