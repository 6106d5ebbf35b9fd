/*
 * Shows the camera's preview while the activity is in front and tries to read a QR code from each
 * preview frame. The camera is opened in onResume and released in onPause, and the field is null
 * while paused. onPreviewFrame builds a luminance source from the frame's leading grey-scale bytes
 * and passes it to the QR reader. A frame with no code is skipped. On a hit, the activity starts
 * Home with the text and finishes itself.
 */
package dte.com.DTEScanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the camera's preview and decodes each frame; the first code found goes to Home as "scan",
 * with the session and location extras that Home gave.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {
	private Camera camera;
	private QRCodeReader reader = new QRCodeReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opening here and releasing in onPause means the camera is held only while this screen is
		// in front.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
		} catch (Exception e) {
		}
		// The frame callback is set before startPreview so that the first frames already reach
		// onPreviewFrame.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before the camera is stopped and released, so that no frame
			// arrives for a camera that is being let go.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void onPreviewFrame(byte[] data, Camera c) {
		// Frames can still arrive after finish() has been called and before onPause runs. Without
		// this check, a second decode could start Home again.
		if (isFinishing()) {
			return;
		}
		Camera.Size size = c.getParameters().getPreviewSize();
		// The whole frame is used with no crop and no mirroring: the left, top, width and height
		// are 0, 0, width and height. The source reads the first width*height bytes as grey
		// levels. For example, a 640x480 preview takes the first 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent(this, Home.class);
			// All of the caller's extras, such as the session and location, are copied over so
			// that Home gets them back along with "scan".
			intent.putExtras(getIntent());
			intent.putExtra("scan", result.getText());
			startActivity(intent);
			finish();
		} catch (ReaderException e) {
			// sin código en este cuadro: se espera el siguiente
		} finally {
			// The reader is reset after every frame, whether it decoded or not, so that no state
			// carries into the next frame.
			reader.reset();
		}
	}
}
