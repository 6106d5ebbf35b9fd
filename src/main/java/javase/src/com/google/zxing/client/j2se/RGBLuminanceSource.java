package javase.src.com.google.zxing.client.j2se;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * A LuminanceSource of an Android bitmap's pixels; zxing's own RGBLuminanceSource converts them.
 */
public class RGBLuminanceSource extends LuminanceSource {

    private final LuminanceSource fuente;

    public RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        fuente = new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return fuente.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return fuente.getMatrix();
    }
}
