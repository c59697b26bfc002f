package net.telsato.Taxi4You.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.CercaliaPeticionPathEntity;

/**
 * Client of the Cercalia route service (the cercalia_url setting). The route between two points
 * comes back as WKT lines, "LINESTRING (lon lat, lon lat, ...)", one per stage; they are joined
 * into one list of points, answered on the main thread.
 */
public class CercaliaHelper {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Gson gson = new Gson();

    /**
     * recorrido is never null; it is empty when there is no route.
     */
    public interface SyncRecorridoListener {
        void refreshRecorrido(String tag, List<LatLng> recorrido);
    }

    public static void CercaliaPedirRecorrido(Context context, LatLng origin, LatLng destination, String tag, SyncRecorridoListener listener) {
        String url = context.getString(R.string.cercalia_url);
        JsonObject body = new JsonObject();
        body.addProperty("cmd", "route");
        body.addProperty("orig", String.format(Locale.ROOT, "%f,%f", origin.latitude, origin.longitude));
        body.addProperty("dest", String.format(Locale.ROOT, "%f,%f", destination.latitude, destination.longitude));
        executor.execute(() -> {
            List<LatLng> recorrido = route(url, body);
            new Handler(Looper.getMainLooper()).post(() -> listener.refreshRecorrido(tag, recorrido));
        });
    }

    private static List<LatLng> route(String url, JsonObject body) {
        List<LatLng> points = new ArrayList<>();
        try {
            CercaliaPeticionPathEntity.Root root;
            try (Reader in = SidusHelper.postJson(url, body)) {
                root = gson.fromJson(in, CercaliaPeticionPathEntity.Root.class);
            }
            for (CercaliaPeticionPathEntity.Stage stage : root.cercalia.route.stages.stage) {
                String[] pairs = stage.wkt.$valor.replace("LINESTRING (", "").replace(")", "").split(",");
                for (String pair : pairs) {
                    String[] lonLat = pair.trim().split(" ");
                    points.add(new LatLng(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
                }
            }
        } catch (Exception e) {
            // No connection, no route in the answer, or a line that can't be read.
            points.clear();
        }
        return points;
    }
}
