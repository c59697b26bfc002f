package net.telsato.Taxi4You.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One slide of the register screen's carousel. Its picture is downloaded on a background thread
 * as soon as it is built; loaded turns true when the download ends, whether or not a picture
 * came, so the splash screen never waits for a slide for ever.
 */
public class SliderItem implements Serializable {
    public String url;
    public String description;
    public volatile boolean loaded;
    // Bitmap is not Serializable, so the picture stays out of the saved Manager.
    private transient volatile Bitmap image;

    public SliderItem(String url, String description) {
        this.url = url;
        this.description = description;
        this.loaded = false;

        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                image = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (Exception e) {
                System.out.println("Error al cargar imagen del slider: " + url);
            }
            loaded = true;
        }).start();
    }

    /**
     * Null until the picture has been downloaded, and for good if it could not be.
     */
    public Bitmap getImage() {
        return image;
    }
}
