// Stand-in for the QR generator library's QRGEncoder (androidmads.library.qrgenearator), which is
// not served here. The code is made by zxing core's QRCodeWriter: black modules on white.
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRGEncoder {

    private final String data;
    private final int size;

    /**
     * The app only encodes text ("TEXT_TYPE"), so data is encoded as it is and bundle, which
     * other types would read, is not used.
     */
    public QRGEncoder(String data, Bundle bundle, String type, int size) {
        this.data = data;
        this.size = size;
    }

    /**
     * A size x size ARGB_8888 bitmap.
     */
    public Bitmap getBitmap() throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
