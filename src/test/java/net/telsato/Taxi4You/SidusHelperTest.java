/*
 * Checks the failure value each listener-based SidusHelper call hands back, first with the app's
 * central stopped and then with a local HttpServer that answers with the wrong bodies. callAll
 * points SidusHelper at a base URL and makes the calls one after another. Before each call, reset
 * clears the flag and fills answer with "unset", so only a value the listener actually writes can
 * pass a null or zero check; await then polls the flag the listener sets. cancelBook is kept apart
 * because its answer text differs between the two centrals.
 */
package net.telsato.Taxi4You;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import net.telsato.Taxi4You.tools.SidusHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * How SidusHelper answers its listeners when the central can't be reached or answers something
 * that is not what was asked: each listener gets the failure value its callers handle.
 */
public class SidusHelperTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Eight slots, one more than the seven values the street listener writes.
     */
    private final Object[] answer = new Object[8];
    private boolean answered;

    private void reset() {
        answered = false;
        java.util.Arrays.fill(answer, "unset");
    }

    private void await() {
        waitUntil(() -> answered);
    }

    /** The calls the screens rely on most, each answered into answer[]. */
    private void callAll(String base) {
        SidusHelper.setServerUrl(base);

        reset();
        SidusHelper.GetAppServices(context, "600777888", false, services -> {
            answer[0] = services;
            answered = true;
        });
        await();
        assertNull(answer[0]);

        reset();
        SidusHelper.AppAskForTaxiPosition(context, 41.65, -0.88, (kind, taxi) -> {
            answer[0] = kind;
            answer[1] = taxi;
            answered = true;
        });
        await();
        assertEquals("error", answer[0]);
        assertNull(answer[1]);

        reset();
        SidusHelper.AppGetStreetFromGPS(context, 41.65, -0.88, "GPS", (source, full, street, lat, lon, city, number) -> {
            Object[] got = {source, full, street, lat, lon, city, number};
            System.arraycopy(got, 0, answer, 0, got.length);
            answered = true;
        });
        await();
        // All seven street values must be null; copyOf takes only those seven, so the eighth slot,
        // still "unset", is left out.
        assertArrayEquals(new Object[7], java.util.Arrays.copyOf(answer, 7));

        reset();
        SidusHelper.GetStreetFromChars(context, "coso", "search-1", (id, candidates) -> {
            answer[0] = id;
            answer[1] = candidates.length;
            answered = true;
        });
        await();
        // The search id comes back unchanged with an empty array; reading candidates.length inside
        // the listener also shows the array is not null.
        assertEquals("search-1", answer[0]);
        assertEquals(0, answer[1]);

        reset();
        SidusHelper.AppAskForTicket(context, 100001, (title, message) -> {
            answer[0] = title;
            answer[1] = message;
            answered = true;
        });
        await();
        assertEquals(R.string.HistoryModalSuccess_TitleError, answer[0]);
        assertEquals(R.string.HistoryModalSuccess_TextError, answer[1]);
    }

    private String cancelBook() {
        reset();
        SidusHelper.CancelBookForTaxi(context, 5001, 0, result -> {
            answer[0] = result;
            answered = true;
        });
        await();
        return (String) answer[0];
    }

    @Test
    public void centralStopped() {
        // The base URL is read before the app's server is stopped, so the calls go to the usual
        // address and fail to connect; cancelling then answers "Error".
        String base = context.getString(R.string.sidus_base_url);
        server.stop();
        callAll(base);
        assertEquals("Error", cancelBook());
    }

    @Test
    public void answersNotAsAsked() throws Exception {
        // A central that answers each call with the body given for it; other calls get a web page.
        Map<String, String> bodies = Map.of(
                "GetAppServices", "{\"errorMessage\":\"Success\",\"responseEntity\":\"none\"}",
                "AppAskForTaxiPosition", "{\"errorMessage\":\"No service\",\"answerMessage\":\"No service\"}",
                "AppAskForTicket", "{\"errorMessage\":\"Success\",\"responseEntity\":{\"sent\":true}}",
                "CancelBookForTaxi", "{\"errorMessage\":\"Booking not found\"}");
        // Port 0 makes the system pick a free loopback port, which is read back from getAddress()
        // to build the base URL.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            // The path minus its leading slash is the call name, so "/GetAppServices" looks up
            // "GetAppServices".
            String call = ex.getRequestURI().getPath().substring(1);
            byte[] body = bodies.getOrDefault(call, "<html><body>Service Unavailable</body></html>").getBytes(StandardCharsets.UTF_8);
            // Every reply has status 200, so each failure comes from the body alone.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        try {
            callAll("http://127.0.0.1:" + other.getAddress().getPort() + "/");
            // Here cancelling answers the central's own errorMessage text.
            assertEquals("Booking not found", cancelBook());
        } finally {
            // stop(0) runs in finally so the server is shut down even when an assertion fails.
            other.stop(0);
        }
    }
}
