// Stand-in for the camera-driven QR scanner activity of the quick_response_code library.
// The device camera's part is an image: the start intent's data URI if it has one, otherwise the
// file "qr_camera.png" in the app's cache directory. Each time the screen comes up it decodes
// the QR code in that image with zxing and hands the text to AddCam as its "UID" extra; with no
// readable code it stays open, as the scanner does, until the user backs out.
package com.jwetherell.quick_response_code;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.InputStream;

import ntil.hikari.AddCam;

public class CaptureActivity extends Activity {
	static final String CAMERA_FRAME = "qr_camera.png";

	@Override
	protected void onResume() {
		super.onResume();
		String text = scan();
		if (text != null) {
			Intent i = new Intent(this, AddCam.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("UID", text);
			startActivity(i);
			finish();
		}
	}

	/** The QR code's text, or null when the image is missing or holds no readable code. */
	private String scan() {
		Uri uri = getIntent().getData();
		if (uri == null)
			uri = Uri.fromFile(new File(getCacheDir(), CAMERA_FRAME));
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			Bitmap bmp = BitmapFactory.decodeStream(in);
			if (bmp == null)
				return null;
			int w = bmp.getWidth(), h = bmp.getHeight();
			int[] px = new int[w * h];
			bmp.getPixels(px, 0, w, 0, 0, w, h);
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(w, h, px)))).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
