package net.telsato.Taxi4You.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.telsato.Taxi4You.BuildConfig;
import net.telsato.Taxi4You.Manager;
import net.telsato.Taxi4You.R;
import net.telsato.Taxi4You.entities.Address;
import net.telsato.Taxi4You.entities.Restriction;
import net.telsato.Taxi4You.entities.SidusAppConfigurationEntity;
import net.telsato.Taxi4You.entities.SidusAppResponseEntity;
import net.telsato.Taxi4You.entities.SidusAppServicesEntity;
import net.telsato.Taxi4You.entities.SidusAppStreet;
import net.telsato.Taxi4You.entities.SidusAppTaxiEntity;
import net.telsato.Taxi4You.entities.SidusRoutePriceEntity;
import net.telsato.Taxi4You.entities.SidusVoucherEntity;

/**
 * Client of the central's dispatch server. Each call posts a JSON body to the server URL followed
 * by the call's name, on a background thread, and reads the answer envelope
 * {errorMessage, answerMessage, responseEntity}; errorMessage is "Success" when the server did the
 * call. The listener is always answered on the main thread, with the failure value its callers
 * expect when the connection fails or the answer can't be read.
 *
 * The configuration is asked at the base URL of the sidus_base_url setting; it gives the server
 * URL for every later call (setServerUrl). The phone is the one stored in the "preferences"
 * SharedPreferences.
 */
public class SidusHelper {
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final Gson gson = new Gson();
    private static String serverUrl;

    public interface SyncAppConfigurationListener {
        void refreshAppConfiguration(SidusAppConfigurationEntity appConfigurationEntity);
    }

    public interface SyncAppServicesListener {
        void refreshAppServices(SidusAppServicesEntity appServicesEntity);
    }

    public interface SyncRoutePriceListener {
        void refreshRoutePrice(SidusRoutePriceEntity routePriceEntity);
    }

    /**
     * The first argument says which call answers: "immediate" (AskForTaxi), "programmed"
     * (BookForTaxi), "position" (AppAskForTaxiPosition), or "error" with a null entity when the
     * server could not be reached.
     */
    public interface SyncAppAskForTaxiListener {
        void getTaxi(String kind, SidusAppTaxiEntity appTaxiEntity);
    }

    public interface SyncAppServiceCancel {
        void cancelService(boolean cancelled);
    }

    public interface SyncAppCancelBookListener {
        void cancelBook(String result);
    }

    public interface SyncAskForTicketListener {
        void getAskTicketResponse(int titleResId, int messageResId);
    }

    public interface SyncGetMyVoucherListener {
        void getMyVoucher(SidusVoucherEntity[] vouchers);
    }

    /**
     * Nothing found (or no connection) answers seven nulls.
     */
    public interface SyncAppGetStreetFromGPS {
        void getStreet(String source, String fullAddress, String street, Double latitude, Double longitude, String city, String number);
    }

    public interface SyncGetStreetFromChars {
        void getCandidates(String searchId, SidusAppStreet[] candidates);
    }

    public interface SyncAppSendSMSListener {
        void smsSent(boolean sent);
    }

    /**
     * "Success" for the right code, "Wrong" for another, null when the server could not be
     * reached.
     */
    public interface SyncAppValidateSMSListener {
        void smsValidated(String result);
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * What goes before a voucher's code in its QR text.
     */
    public static String getPromotionUrl() {
        return serverUrl + "voucher/";
    }

    public static void GetAppConfiguration(Context context, SyncAppConfigurationListener listener, String phone) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("appId", BuildConfig.APPLICATION_ID);
        body.addProperty("version", BuildConfig.VERSION_NAME);
        body.addProperty("versionCode", BuildConfig.VERSION_CODE);
        call(context.getString(R.string.sidus_base_url) + "GetAppConfiguration", body, answer ->
                listener.refreshAppConfiguration(entity(answer, SidusAppConfigurationEntity.class)));
    }

    public static void GetAppServices(Context context, String phone, boolean beforeAsking, SyncAppServicesListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("beforeAsking", beforeAsking);
        call(serverUrl + "GetAppServices", body, answer ->
                listener.refreshAppServices(entity(answer, SidusAppServicesEntity.class)));
    }

    /**
     * A destination of (0, 0) means none; a null date means now. supplement is the OR of the
     * chosen extras' extraValue.
     */
    public static void GetRoutePrice(Context context, LatLng origin, LatLng destination, Date date, int supplement, SyncRoutePriceListener listener) {
        JsonObject body = user(context);
        body.addProperty("orgLatitude", origin.lat);
        body.addProperty("orgLongitude", origin.lng);
        body.addProperty("dstLatitude", destination.lat);
        body.addProperty("dstLongitude", destination.lng);
        body.addProperty("date", date != null ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date) : null);
        body.addProperty("supplement", supplement);
        call(serverUrl + "GetRoutePrice", body, answer ->
                listener.refreshRoutePrice(entity(answer, SidusRoutePriceEntity.class)));
    }

    /**
     * Asks for a taxi now, from Manager's origin to its destination. The server searches for a
     * while before it answers.
     */
    public static void AskForTaxi(Context context, String comments, double price, double supplement, double distance, ArrayList<Restriction> restrictions, int closedPriceMode, SyncAppAskForTaxiListener listener) throws IOException {
        JsonObject body = service(context, comments, price, supplement, distance, restrictions, closedPriceMode);
        call(serverUrl + "AskForTaxi", body, answer -> {
            SidusAppTaxiEntity taxi = entity(answer, SidusAppTaxiEntity.class);
            listener.getTaxi(taxi != null ? "immediate" : "error", taxi);
        });
    }

    public static void BookForTaxi(Context context, String comments, double price, double supplement, double distance, ArrayList<Restriction> restrictions, Calendar date, int closedPriceMode, SyncAppAskForTaxiListener listener) {
        JsonObject body = service(context, comments, price, supplement, distance, restrictions, closedPriceMode);
        body.addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date.getTime()));
        call(serverUrl + "BookForTaxi", body, answer -> {
            SidusAppTaxiEntity taxi = entity(answer, SidusAppTaxiEntity.class);
            listener.getTaxi(taxi != null ? "programmed" : "error", taxi);
        });
    }

    /**
     * Cancels the immediate service in progress; true when there was one and it is cancelled.
     */
    public static void AppServiceCancel(Context context, SyncAppServiceCancel listener) {
        call(serverUrl + "AppServiceCancel", user(context), answer ->
                listener.cancelService(Boolean.TRUE.equals(entity(answer, Boolean.class))));
    }

    /**
     * Where the taxi of the service in progress is; distance, time and route are to (lat, lon).
     */
    public static void AppAskForTaxiPosition(Context context, double latitude, double longitude, SyncAppAskForTaxiListener listener) {
        JsonObject body = user(context);
        body.addProperty("latitude", latitude);
        body.addProperty("longitude", longitude);
        call(serverUrl + "AppAskForTaxiPosition", body, answer -> {
            SidusAppTaxiEntity taxi = entity(answer, SidusAppTaxiEntity.class);
            listener.getTaxi(taxi != null ? "position" : "error", taxi);
        });
    }

    /**
     * Rates the last served trip; nothing answers.
     */
    public static void AppServiceRating(Context context, float rating, String comment) {
        JsonObject body = user(context);
        body.addProperty("rating", rating);
        body.addProperty("comment", comment);
        executor.execute(() -> post(serverUrl + "AppServiceRating", body));
    }

    /**
     * Answers "Success" when the booking is cancelled, the server's reason otherwise, "Error"
     * without connection.
     */
    public static void CancelBookForTaxi(Context context, int idProgrammedExpedient, int idExpedient, SyncAppCancelBookListener listener) {
        JsonObject body = user(context);
        body.addProperty("idProgrammedExpedient", idProgrammedExpedient);
        body.addProperty("idExpedient", idExpedient);
        call(serverUrl + "CancelBookForTaxi", body, answer ->
                listener.cancelBook(answer != null ? answer.errorMessage : "Error"));
    }

    /**
     * Has the ticket of a served trip sent to the stored email.
     */
    public static void AppAskForTicket(Context context, int idExpedient, SyncAskForTicketListener listener) {
        JsonObject body = user(context);
        body.addProperty("idExpedient", idExpedient);
        body.addProperty("email", context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("email", ""));
        call(serverUrl + "AppAskForTicket", body, answer -> {
            if (Boolean.TRUE.equals(entity(answer, Boolean.class)))
                listener.getAskTicketResponse(R.string.HistoryModalSuccess_Title, R.string.HistoryModalSuccess_Text);
            else
                listener.getAskTicketResponse(R.string.HistoryModalSuccess_TitleError, R.string.HistoryModalSuccess_TextError);
        });
    }

    /**
     * The vouchers are kept in Manager once read; no connection answers an empty array.
     */
    public static void GetMyVoucher(Context context, SyncGetMyVoucherListener listener) {
        call(serverUrl + "GetMyVoucher", user(context), answer -> {
            SidusVoucherEntity[] vouchers = entity(answer, SidusVoucherEntity[].class);
            if (vouchers != null)
                Manager.getManager().vouchers = new ArrayList<>(Arrays.asList(vouchers));
            listener.getMyVoucher(vouchers != null ? vouchers : new SidusVoucherEntity[0]);
        });
    }

    /**
     * The street at a point. source is handed back as it came. The full address is
     * "Calle Alfonso I, 12", the street "C. Alfonso I"; number "-1" means none.
     */
    public static void AppGetStreetFromGPS(Context context, double latitude, double longitude, String source, SyncAppGetStreetFromGPS listener) {
        JsonObject body = new JsonObject();
        body.addProperty("latitude", latitude);
        body.addProperty("longitude", longitude);
        call(serverUrl + "AppGetStreetFromGPS", body, answer -> {
            SidusAppStreet s = entity(answer, SidusAppStreet.class);
            if (s == null) {
                listener.getStreet(null, null, null, null, null, null, null);
                return;
            }
            String fullAddress = (!s.viaTypeLong.isEmpty() ? s.viaTypeLong + " " : "") + s.street
                    + (!s.number.isEmpty() && !s.number.contains("-1") ? ", " + s.number : "");
            String street = (!s.viaTypeShort.isEmpty() ? s.viaTypeShort + ". " : "") + s.street;
            listener.getStreet(source, fullAddress, street, s.latitude, s.longitude, s.city, s.number);
        });
    }

    /**
     * Streets and places matching the typed text; searchId is handed back as it came, and no
     * connection answers an empty array.
     */
    public static void GetStreetFromChars(Context context, String text, String searchId, SyncGetStreetFromChars listener) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        call(serverUrl + "GetStreetFromChars", body, answer -> {
            SidusAppStreet[] candidates = entity(answer, SidusAppStreet[].class);
            listener.getCandidates(searchId, candidates != null ? candidates : new SidusAppStreet[0]);
        });
    }

    /**
     * Has the central send a validation code by SMS to phone.
     */
    public static void AppSendSMS(Context context, String phone, SyncAppSendSMSListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        call(serverUrl + "AppSendSMS", body, answer ->
                listener.smsSent(answer != null && "Success".equals(answer.errorMessage)));
    }

    public static void AppValidateSMS(Context context, String phone, String code, SyncAppValidateSMSListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("code", code);
        call(serverUrl + "AppValidateSMS", body, answer ->
                listener.smsValidated(entity(answer, String.class)));
    }

    // ---------------------------------------------------------------------------------------------

    private static JsonObject user(Context context) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", ""));
        return body;
    }

    /**
     * What AskForTaxi and BookForTaxi send: the service from Manager's origin to its destination.
     * constraints is the OR of the checked restrictions' restrictionValue, extras of their
     * extraValue.
     */
    private static JsonObject service(Context context, String comments, double price, double supplement, double distance, ArrayList<Restriction> restrictions, int closedPriceMode) {
        JsonObject body = user(context);
        int constraints = 0;
        int extras = 0;
        for (Restriction r : restrictions) {
            if (r.checked) {
                constraints |= r.restrictionValue;
                extras |= r.extraValue;
            }
        }
        body.addProperty("name", Manager.getManager().user.name);
        body.addProperty("comments", comments);
        body.addProperty("price", price);
        body.addProperty("supplement", supplement);
        body.addProperty("distance", distance);
        body.addProperty("constraints", constraints);
        body.addProperty("extras", extras);
        body.addProperty("closedPriceMode", closedPriceMode);
        address(body, "org", Manager.getManager().origenAddress);
        address(body, "dst", Manager.getManager().destinationAddress);
        return body;
    }

    private static void address(JsonObject body, String prefix, Address address) {
        body.addProperty(prefix + "Street", address.shortAddress);
        body.addProperty(prefix + "StreetNumber", address.number.contains("-1") ? "" : address.number);
        body.addProperty(prefix + "City", address.city);
        body.addProperty(prefix + "Latitude", address.latitude);
        body.addProperty(prefix + "Longitude", address.longitude);
    }

    /**
     * Posts in the background and hands the envelope (null on failure) to answer on the main
     * thread.
     */
    private static void call(String url, JsonObject body, Consumer<SidusAppResponseEntity> answer) {
        executor.execute(() -> {
            SidusAppResponseEntity envelope = post(url, body);
            new Handler(Looper.getMainLooper()).post(() -> answer.accept(envelope));
        });
    }

    private static SidusAppResponseEntity post(String url, JsonObject body) {
        try (Reader in = postJson(url, body)) {
            return gson.fromJson(in, SidusAppResponseEntity.class);
        } catch (Exception e) {
            // No connection, or an answer that is not the envelope.
            return null;
        }
    }

    /**
     * Posts body as JSON and opens the answer; an HTTP error status is an IOException.
     */
    static Reader postJson(String url, JsonObject body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + con.getResponseCode());
        return new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8);
    }

    /**
     * The envelope's responseEntity read as type; null unless the server did the call.
     */
    private static <T> T entity(SidusAppResponseEntity envelope, Class<T> type) {
        if (envelope == null || !"Success".equals(envelope.errorMessage))
            return null;
        try {
            return gson.fromJson(gson.toJsonTree(envelope.responseEntity), type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
