/*
 * Shows the camera preview in a SurfaceView and tries to decode every preview frame with ZXing.
 * The first frame that yields a code opens WebActivity with the decoded text as the "Urlstring"
 * extra and finishes this screen; frames without a code are ignored. The camera is open only
 * between surface creation and destruction.
 */
package com.example.sd;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class ScanAcivity extends Activity {

	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityManager.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Opened here because setPreviewDisplay needs the holder of a created surface.
				camera = Camera.open();
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.setPreviewCallback(previewCallback);
				camera.startPreview();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The callback is cleared before release so that no frame reaches a released
				// camera.
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
			}
		});
	}

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			try {
				// The first width*height bytes are read as luminance over the whole frame,
				// unflipped. HybridBinarizer turns them into black and white for every format
				// MultiFormatReader knows.
				Result result = new MultiFormatReader().decode(new BinaryBitmap(
						new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width,
								size.height, 0, 0, size.width, size.height, false))));
				// Cleared at once so that later frames cannot start a second WebActivity before
				// the surface goes.
				camera.setPreviewCallback(null);
				Intent intent = new Intent(ScanAcivity.this, WebActivity.class);
				intent.putExtra("Urlstring", result.getText());
				startActivity(intent);
				finish();
			} catch (NotFoundException e) {
				// 这一帧没有条码，继续扫描
			}
		}
	};
}
