/*
 * Stands in for the taxi central's dispatch server and for the Cercalia route service: one small
 * HTTP server on loopback (the JDK's com.sun.net.httpserver and Gson). Every answer is worked out
 * from the request and the server's own state: the configuration of one central, a street table of
 * Zaragoza (Streets), a small fleet, the services kept per phone, bookings, vouchers, ratings and
 * the SMS codes, which are printed on stdout instead of being sent.
 *
 * Dispatch calls are POSTs of a JSON body to /sidus/<call> answered as
 * {errorMessage, answerMessage, responseEntity}; errorMessage is "Success" when the call was done.
 * The route service is a POST to /cercalia/ with {cmd, orig, dest} ("lat,lon"), answered in the
 * shape of a Cercalia route ({cercalia: {route: {stages: {stage: [{wkt: {$valor}}]}}}}).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CentralServer {
    // Central
    static final String MAIN = "1E5AA8", SECONDARY = "F2B705", AUX1 = "2E9D4A", AUX2 = "D9412B";
    static final double CENTRE_LAT = 41.6503, CENTRE_LON = -0.8810;
    static final int ADVANCE_MIN = 10, DELTA_PROGRAMMED_MIN = 30, PROGRAMMED_MAX = 3;
    // Restriction bits (what a taxi carries) and extra bits (what is charged), with the charge
    static final int PET = 1, SEVEN_SEATS = 2, ADAPTED = 4, ELECTRIC = 8;
    static final Map<Integer, Double> SUPPLEMENTS = Map.of(1, 1.00, 2, 0.60, 4, 3.00);
    // Tariff and geography, in euros and km
    static final double FLAG_FALL = 3.90, PER_KM = 1.05, MINIMUM = 7.50, MAXIMUM_MARGIN = 1.10;
    static final double SPEED_KMH = 25, CITY_KM = 12, METROPOLIS_KM = 25, SEARCH_KM = 10, STEP_KM = 0.6;
    static final long SEARCH_MILLIS = 1500;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** Whether the central gives service; an inactive one answers its configuration with its message. */
    public volatile boolean active = true;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Taxi> fleet = new ArrayList<>();
    private int lastId = 100000, lastProgrammedId = 5000;
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    public static void main(String[] args) throws Exception {
        CentralServer central = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Central stand-in on " + central.base);
        Thread.currentThread().join();
    }

    public static CentralServer start(int port) {
        CentralServer central = new CentralServer();
        try {
            central.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        central.base = "http://127.0.0.1:" + central.server.getAddress().getPort() + "/sidus/";
        central.server.createContext("/sidus/", central::sidus);
        central.server.createContext("/cercalia/", central::cercalia);
        central.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "central-stand-in");
            t.setDaemon(true);
            return t;
        });
        central.server.setExecutor(central.executor);
        central.server.start();
        return central;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private CentralServer() {
        fleet.add(new Taxi("101", "Ana Martín Sanz", "Turismo", "híbrido blanco", "4821 KBD", PET, 41.6540, -0.8890));
        fleet.add(new Taxi("102", "Luis Pérez Royo", "Turismo", "diésel blanco", "1930 JYL", 0, 41.6420, -0.8700));
        fleet.add(new Taxi("103", "Marta Gil Ibáñez", "Turismo", "eléctrico blanco", "7702 LFN", ELECTRIC | PET, 41.6475, -0.9050));
        fleet.add(new Taxi("104", "Jorge Lázaro Pina", "Monovolumen", "7 plazas blanco", "3356 KRT", SEVEN_SEATS | PET, 41.6600, -0.8760));
        fleet.add(new Taxi("105", "Pilar Royo Abad", "Furgoneta", "adaptada blanca", "9015 LBC", ADAPTED | SEVEN_SEATS, 41.6380, -0.8850));
        fleet.add(new Taxi("106", "Carlos Sanz Ferrer", "Turismo", "eléctrico blanco", "2468 MDS", ELECTRIC, 41.6650, -0.8650));
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private void sidus(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring("/sidus/".length());
        try {
            if (ex.getRequestMethod().equals("GET")) {
                get(ex, call);
                return;
            }
            JsonObject in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Envelope answer;
            if (call.equals("AskForTaxi")) {
                answer = askForTaxi(in);
            } else {
                synchronized (this) {
                    answer = answer(call, in);
                }
            }
            if (answer == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Envelope answer(String call, JsonObject in) {
        Client client = client(s(in, "phone"));
        switch (call) {
            case "GetAppConfiguration": return ok(configuration());
            case "GetAppServices": return ok(services(client));
            case "GetRoutePrice": return ok(price(d(in, "orgLatitude"), d(in, "orgLongitude"), d(in, "dstLatitude"), d(in, "dstLongitude"), (int) d(in, "supplement")));
            case "BookForTaxi": return ok(book(client, in));
            case "AppServiceCancel": return ok(cancel(client));
            case "AppAskForTaxiPosition": return position(client, d(in, "latitude"), d(in, "longitude"));
            case "AppServiceRating": return rate(client, (float) d(in, "rating"), s(in, "comment"));
            case "CancelBookForTaxi": return cancelBook(client, (int) d(in, "idProgrammedExpedient"));
            case "AppAskForTicket": return ok(ticket(client, (int) d(in, "idExpedient"), s(in, "email")));
            case "GetMyVoucher": return ok(vouchers(s(in, "phone"), client));
            case "AppGetStreetFromGPS": return nearestStreet(d(in, "latitude"), d(in, "longitude"));
            case "GetStreetFromChars": return ok(search(s(in, "text")));
            case "AppSendSMS": return ok(sendSms(s(in, "phone")));
            case "AppValidateSMS": return ok(s(in, "code").equals(smsCodes.get(s(in, "phone"))) ? "Success" : "Wrong");
            default: return null;
        }
    }

    private void get(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".png")) {
            send(ex, 200, "image/png", png(name));
        } else if (name.equals("AdditionalConfiguration")) {
            JsonObject additional = new JsonObject();
            additional.addProperty("promotions", true);
            JsonArray publicity = new JsonArray();
            publicity.add(advert(0, "Tu taxi, siempre cerca"));
            publicity.add(advert(PET, "Viaja con tu mascota"));
            additional.add("publicity", publicity);
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(additional).getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("privacy")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Política de privacidad</h1><p>Los datos se usan solo para dar el servicio de taxi.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void cercalia(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        JsonObject cercalia = new JsonObject();
        out.add("cercalia", cercalia);
        try {
            JsonObject in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String[] orig = s(in, "orig").split(","), dest = s(in, "dest").split(",");
            double lat1 = Double.parseDouble(orig[0]), lon1 = Double.parseDouble(orig[1]);
            double lat2 = Double.parseDouble(dest[0]), lon2 = Double.parseDouble(dest[1]);
            // Great-circle distance, not the road route that Cercalia computes; the time assumes a
            // steady 25 km/h, so 5 km gives 720 s.
            double km = km(lat1, lon1, lat2, lon2);
            String dist = String.format(Locale.ROOT, "%.3f", km), time = String.valueOf(Math.round(km / SPEED_KMH * 3600));
            cercalia.addProperty("cmd", s(in, "cmd"));
            cercalia.addProperty("version", "1.0");
            JsonObject wkt = new JsonObject();
            wkt.addProperty("$valor", wkt(lat1, lon1, lat2, lon2));
            JsonObject stage = new JsonObject();
            stage.addProperty("id", "1");
            stage.addProperty("dist", dist);
            stage.addProperty("time", time);
            stage.add("wkt", wkt);
            JsonArray stageList = new JsonArray();
            stageList.add(stage);
            JsonObject stages = new JsonObject();
            stages.add("stage", stageList);
            JsonObject route = new JsonObject();
            route.addProperty("orig", s(in, "orig"));
            route.addProperty("dest", s(in, "dest"));
            route.addProperty("dist", dist);
            route.addProperty("time", time);
            route.add("stages", stages);
            cercalia.add("route", route);
        } catch (RuntimeException e) {
            cercalia.addProperty("error", "Bad route request: " + e);
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The central
    // ---------------------------------------------------------------------------------------------

    private JsonObject configuration() {
        JsonObject c = new JsonObject();
        c.addProperty("active", active);
        c.addProperty("message", "La central no da servicio en este momento");
        c.addProperty("centralName", "Central de Taxis del Ebro");
        c.addProperty("companyName", "Taxis del Ebro S. Coop.");
        c.addProperty("description", "Central de Taxis del Ebro");
        c.addProperty("provinceName", "Zaragoza");
        c.addProperty("provinceCode", "50");
        c.addProperty("defaultLatitude", CENTRE_LAT);
        c.addProperty("defaultLongitude", CENTRE_LON);
        c.addProperty("paymentMode", 1);
        c.addProperty("serverUrl", base);
        c.addProperty("privatePolicyUrl", base + "privacy");
        c.addProperty("logoUrl", base + "logo.png");
        c.addProperty("additionalConfiguration", base + "AdditionalConfiguration");
        c.addProperty("mainColor", MAIN);
        c.addProperty("secondaryColor", SECONDARY);
        c.addProperty("aux1Color", AUX1);
        c.addProperty("aux2Color", AUX2);
        c.addProperty("text1Color", "333333");
        c.addProperty("text2Color", "FFFFFF");
        c.addProperty("contactPhone", "976000000");
        c.addProperty("phonesWhenNotFound", "976000001,976000002");
        c.addProperty("immediateActive", 1);
        c.addProperty("programmedActive", PROGRAMMED_MAX);
        c.addProperty("maxProgrammedDays", 30);
        c.addProperty("deltaTimeProgrammed", String.valueOf(DELTA_PROGRAMMED_MIN));
        c.addProperty("advanceTimeSearch", ADVANCE_MIN);
        JsonArray restrictions = new JsonArray();
        restrictions.add(restriction("Restriction_Pet", PET, 1));
        restrictions.add(restriction("Restriction_Case", 0, 2));
        restrictions.add(restriction("Restriction_7Seats", SEVEN_SEATS, 4));
        restrictions.add(restriction("Restriction_Adapted", ADAPTED, 0));
        restrictions.add(restriction("Restriction_Electric", ELECTRIC, 0));
        c.add("restrictionsAndExtrasList", restrictions);
        JsonArray slides = new JsonArray();
        String[] texts = {"Pide tu taxi en segundos", "Reserva para más tarde", "Sigue a tu taxi en el mapa"};
        for (int i = 0; i < texts.length; i++) {
            JsonObject slide = new JsonObject();
            slide.addProperty("url", base + "slide" + (i + 1) + ".png");
            slide.addProperty("description", texts[i]);
            slides.add(slide);
        }
        c.add("slideList", slides);
        return c;
    }

    private static JsonObject restriction(String description, int restrictionValue, int extraValue) {
        JsonObject r = new JsonObject();
        r.addProperty("description", description);
        r.addProperty("restrictionValue", restrictionValue);
        r.addProperty("extraValue", extraValue);
        return r;
    }

    private JsonObject advert(int constraint, String label) {
        JsonObject ad = new JsonObject();
        ad.addProperty("constraint", constraint);
        ad.addProperty("urlImg", base + "publicity" + constraint + ".png");
        ad.addProperty("linkPromo", base + "publicity" + constraint + ".png");
        ad.addProperty("label", label);
        return ad;
    }

    /** A solid picture in one of the central's colours, chosen by the name, with a lighter band. */
    private static byte[] png(String name) throws IOException {
        String[] palette = {MAIN, SECONDARY, AUX1, AUX2};
        Color color = new Color(Integer.parseInt(palette[Math.abs(name.hashCode()) % palette.length], 16));
        int width = name.startsWith("logo") ? 256 : 720, height = name.startsWith("logo") ? 256 : 400;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(color.brighter());
        g.fillRect(0, height * 2 / 5, width, height / 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Prices and routes
    // ---------------------------------------------------------------------------------------------

    private JsonObject price(double orgLat, double orgLon, double dstLat, double dstLon, int extras) {
        JsonObject p = new JsonObject();
        boolean hasDestination = dstLat != 0 || dstLon != 0;
        String problem = null;
        if (orgLat == 0 && orgLon == 0) {
            p.addProperty("_state", 3);
            p.addProperty("_message", "No origin");
            return p;
        } else if (hasDestination && km(CENTRE_LAT, CENTRE_LON, dstLat, dstLon) > METROPOLIS_KM) {
            problem = "ERROR_OUTSIDE_METROPOLIS";
        } else if (hasDestination && nearPoi("C005", dstLat, dstLon, 1.0)) {
            problem = "ERROR_AIRPORT";
        } else if (hasDestination && nearPoi("C012", dstLat, dstLon, 0.3)) {
            problem = "ERROR_STATION";
        } else if (hasDestination && km(orgLat, orgLon, dstLat, dstLon) < 0.3) {
            problem = "ERROR_PROXIMITY_ADDRESSES";
        }
        if (problem != null) {
            p.addProperty("_state", 2);
            p.addProperty("_message", problem);
            return p;
        }
        p.addProperty("_state", 1);
        if (!hasDestination) {
            // Without a destination there is no route to price: the taximeter decides.
            p.addProperty("_closedPriceMode", 0);
            return p;
        }
        double km = km(orgLat, orgLon, dstLat, dstLon);
        double supplement = 0;
        for (Map.Entry<Integer, Double> s : SUPPLEMENTS.entrySet()) {
            if ((extras & s.getKey()) != 0) supplement += s.getValue();
        }
        int mode = km(CENTRE_LAT, CENTRE_LON, dstLat, dstLon) <= CITY_KM ? 1 : 2;
        double fare = Math.max(MINIMUM, FLAG_FALL + km * PER_KM) * (mode == 2 ? MAXIMUM_MARGIN : 1);
        p.addProperty("_distance", round2(km));
        p.addProperty("_time", (double) Math.round(km / SPEED_KMH * 60));
        p.addProperty("_supplement", round2(supplement));
        p.addProperty("_totalPrice", round2(fare + supplement));
        p.addProperty("_closedPriceMode", mode);
        return p;
    }

    private static boolean nearPoi(String code, double lat, double lon, double radiusKm) {
        for (Streets.Poi poi : Streets.POIS) {
            if (poi.code.equals(code) && km(poi.lat, poi.lon, lat, lon) < radiusKm) return true;
        }
        return false;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A straight line with a few points between, as WKT pairs "lon lat". */
    static String wkt(double lat1, double lon1, double lat2, double lon2) {
        StringBuilder line = new StringBuilder("LINESTRING (");
        for (int i = 0; i <= 5; i++) {
            if (i > 0) line.append(", ");
            line.append(String.format(Locale.ROOT, "%.6f %.6f", lon1 + (lon2 - lon1) * i / 5, lat1 + (lat2 - lat1) * i / 5));
        }
        return line.append(")").toString();
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // ---------------------------------------------------------------------------------------------
    // Services
    // ---------------------------------------------------------------------------------------------

    private Envelope askForTaxi(JsonObject in) {
        Client client;
        Expedient e;
        synchronized (this) {
            client = client(s(in, "phone"));
            if (client.current != null && client.current.state == 1) return ok(taxiAnswer("Duplicated Service", null));
            e = expedient(in, LocalDateTime.now());
            e.idExpedient = ++lastId;
            e.searching = true;
            client.current = e;
        }
        try {
            Thread.sleep(SEARCH_MILLIS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            e.searching = false;
            if (e.state == 5) return ok(taxiAnswer("Cancelled", null));
            Taxi taxi = nearestFree(e);
            if (taxi == null) {
                client.current = null;
                return ok(taxiAnswer("Timeout", null));
            }
            assign(e, taxi);
            return ok(taxiAnswer("Success", resource(e, e.orgLatitude, e.orgLongitude)));
        }
    }

    private JsonObject book(Client client, JsonObject in) {
        if (client.programmed.size() >= PROGRAMMED_MAX) return taxiAnswer("Too many bookings", null);
        Expedient e = expedient(in, LocalDateTime.parse(s(in, "date")));
        e.idProgrammedExpedient = ++lastProgrammedId;
        e.advance = ADVANCE_MIN;
        e.serviceType = 1;
        client.programmed.add(e);
        return taxiAnswer("Success", resource(e, e.orgLatitude, e.orgLongitude));
    }

    private JsonObject services(Client client) {
        LocalDateTime now = LocalDateTime.now();
        // A booking turns into a service of its own once its search time has come.
        for (Iterator<Expedient> it = client.programmed.iterator(); it.hasNext(); ) {
            Expedient b = it.next();
            if ((client.current == null || client.current.state != 1) && !now.isBefore(b.start.minusMinutes(ADVANCE_MIN))) {
                it.remove();
                b.idExpedient = ++lastId;
                b.comments += " Programado->" + b.startDateTime;
                client.current = b;
            }
        }
        Expedient e = client.current;
        if (e != null && e.state == 1 && e.taxi == null && !e.searching) {
            Taxi taxi = nearestFree(e);
            if (taxi != null) assign(e, taxi);
            else if (now.isAfter(e.start.plusMinutes(ADVANCE_MIN))) e.state = 5;
        }
        JsonObject s = new JsonObject();
        List<Expedient> active = new ArrayList<>();
        if (client.current != null && client.current.state == 1) active.add(client.current);
        s.add("expedientList", gson.toJsonTree(active));
        s.add("servedExpedientList", gson.toJsonTree(client.served));
        s.add("programmedExpedientList", gson.toJsonTree(client.programmed));
        return s;
    }

    private boolean cancel(Client client) {
        Expedient e = client.current;
        if (e == null || e.state != 1) return false;
        e.state = 5;
        e.carState = 0;
        if (e.taxi != null) e.taxi.busy = false;
        return true;
    }

    /** Each poll moves the taxi one step: to the origin, then to the destination, then ends the trip. */
    private Envelope position(Client client, double lat, double lon) {
        Expedient e = client.current;
        if (e == null || e.taxi == null) return error("No service");
        Taxi taxi = e.taxi;
        if (e.state == 1) {
            boolean hasDestination = e.dstLatitude != 0 || e.dstLongitude != 0;
            if (e.carState == 1) {
                if (km(taxi.lat, taxi.lon, e.orgLatitude, e.orgLongitude) < 0.01) {
                    e.carState = 2;
                    if (hasDestination) step(taxi, e.dstLatitude, e.dstLongitude);
                    else step(taxi, taxi.lat + 1, taxi.lon);
                } else {
                    step(taxi, e.orgLatitude, e.orgLongitude);
                }
            } else if (hasDestination ? km(taxi.lat, taxi.lon, e.dstLatitude, e.dstLongitude) < 0.01 : ++e.freeSteps > 3) {
                e.state = 2;
                e.carState = 0;
                taxi.busy = false;
                client.served.add(e);
            } else {
                // Without a destination the taxi drives north for a few steps.
                step(taxi, hasDestination ? e.dstLatitude : taxi.lat + 1, hasDestination ? e.dstLongitude : taxi.lon);
            }
        }
        return ok(taxiAnswer("Success", resource(e, lat, lon)));
    }

    private Envelope rate(Client client, float rating, String comment) {
        if (client.served.isEmpty()) return error("No service");
        Expedient e = client.served.get(client.served.size() - 1);
        e.rating = rating;
        e.ratingComment = comment;
        return ok(true);
    }

    private Envelope cancelBook(Client client, int idProgrammedExpedient) {
        for (Expedient e : client.programmed) {
            if (e.idProgrammedExpedient == idProgrammedExpedient) {
                client.programmed.remove(e);
                return ok(true);
            }
        }
        return error("Booking not found");
    }

    private boolean ticket(Client client, int idExpedient, String email) {
        for (Expedient e : client.served) {
            if (e.idExpedient == idExpedient && !email.isEmpty()) {
                System.out.println("Ticket " + idExpedient + " sent to " + email);
                return true;
            }
        }
        return false;
    }

    private JsonArray vouchers(String phone, Client client) {
        JsonArray list = new JsonArray();
        if (phone.isEmpty()) return list;
        list.add(voucher("Bienvenida", "W" + phone, 500));
        list.add(voucher("Viaje al aeropuerto", "A" + phone, 1000));
        // One more for every three trips served.
        for (int i = 1; i <= client.served.size() / 3; i++) list.add(voucher("Cliente habitual " + i, "H" + i + phone, 300));
        return list;
    }

    private static JsonObject voucher(String label, String url, int amount) {
        JsonObject v = new JsonObject();
        v.addProperty("label", label);
        v.addProperty("url", url);
        v.addProperty("amount", amount);
        return v;
    }

    private boolean sendSms(String phone) {
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        smsCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return true;
    }

    private Client client(String phone) {
        return clients.computeIfAbsent(phone, p -> new Client());
    }

    private Expedient expedient(JsonObject in, LocalDateTime start) {
        Expedient e = new Expedient();
        e.phone = s(in, "phone");
        e.comments = "APP " + s(in, "comments");
        e.constraints = (int) d(in, "constraints");
        e.orgStreet = s(in, "orgStreet");
        e.orgStreetNumber = s(in, "orgStreetNumber");
        e.orgCity = s(in, "orgCity");
        e.orgLatitude = d(in, "orgLatitude");
        e.orgLongitude = d(in, "orgLongitude");
        e.dstStreet = s(in, "dstStreet");
        e.dstStreetNumber = s(in, "dstStreetNumber");
        e.dstCity = s(in, "dstCity");
        e.dstLatitude = d(in, "dstLatitude");
        e.dstLongitude = d(in, "dstLongitude");
        e.supplement = d(in, "supplement");
        e.ammount = d(in, "price") > 0 ? round2(d(in, "price") - e.supplement) : 0;
        e.distance = d(in, "distance");
        e.closedPriceMode = (int) d(in, "closedPriceMode");
        e.numPassengers = 1;
        e.start = start;
        e.startDateTime = start.format(DATE);
        e.day = start.getDayOfMonth();
        e.month = start.getMonthValue() - 1;
        e.year = start.getYear();
        e.hour = start.getHour();
        e.minute = start.getMinute();
        e.state = 1;
        return e;
    }

    private Taxi nearestFree(Expedient e) {
        Taxi nearest = null;
        double best = SEARCH_KM;
        for (Taxi t : fleet) {
            double km = km(t.lat, t.lon, e.orgLatitude, e.orgLongitude);
            if (!t.busy && (t.carries & e.constraints) == e.constraints && km <= best) {
                nearest = t;
                best = km;
            }
        }
        return nearest;
    }

    private static void assign(Expedient e, Taxi taxi) {
        taxi.busy = true;
        e.taxi = taxi;
        e.resourceserveit = taxi.idResource;
        e.carState = 1;
    }

    private static void step(Taxi taxi, double lat, double lon) {
        double km = km(taxi.lat, taxi.lon, lat, lon);
        double f = km <= STEP_KM ? 1 : STEP_KM / km;
        taxi.lat += (lat - taxi.lat) * f;
        taxi.lon += (lon - taxi.lon) * f;
    }

    private static JsonObject resource(Expedient e, double lat, double lon) {
        JsonObject r = new JsonObject();
        r.addProperty("idExpedient", e.idExpedient);
        r.addProperty("programmedExpedientId", e.idProgrammedExpedient);
        r.addProperty("state", e.state);
        r.addProperty("carState", e.carState);
        Taxi t = e.taxi;
        if (t != null) {
            double km = km(t.lat, t.lon, lat, lon);
            r.addProperty("idResource", t.idResource);
            r.addProperty("idCar", t.idCar);
            r.addProperty("nameDriver", t.nameDriver);
            r.addProperty("carMark", t.carMark);
            r.addProperty("carModel", t.carModel);
            r.addProperty("carPlate", t.carPlate);
            r.addProperty("rateDriver", 5);
            r.addProperty("resourceLatitude", t.lat);
            r.addProperty("resourceLongitude", t.lon);
            r.addProperty("serviceLatitude", lat);
            r.addProperty("serviceLongitude", lon);
            r.addProperty("euclideanDistanceToService", Math.round(km * 1000));
            r.addProperty("routingDistanceToService", round2(km));
            r.addProperty("routingTimeToService", Math.round(km / SPEED_KMH * 3600000));
            r.addProperty("route", wkt(t.lat, t.lon, lat, lon));
        }
        return r;
    }

    private static JsonObject taxiAnswer(String errorMessage, JsonObject resource) {
        JsonObject taxi = new JsonObject();
        taxi.addProperty("errorMessage", errorMessage);
        taxi.add("resourceEntity", resource);
        return taxi;
    }

    // ---------------------------------------------------------------------------------------------
    // Streets
    // ---------------------------------------------------------------------------------------------

    /** Streets and places whose names hold every typed word; a trailing number is the portal. */
    private List<Place> search(String text) {
        List<String> words = new ArrayList<>(List.of(normal(text).split("[^a-z0-9º]+")));
        words.removeIf(w -> w.isEmpty() || List.of("de", "del", "la", "las", "los", "el").contains(w));
        String number = words.size() > 1 && words.get(words.size() - 1).matches("\\d+") ? words.remove(words.size() - 1) : "";
        List<Place> found = new ArrayList<>();
        if (words.isEmpty()) return found;
        for (Streets.Street s : Streets.STREETS) {
            if (matches(words, s.viaTypeLong + " " + s.viaTypeShort + " " + s.name)) {
                double t = number.isEmpty() ? 0.5 : Math.max(0, Math.min(1, (Integer.parseInt(number) - s.from) / (double) (s.to - s.from)));
                found.add(new Place(s.viaTypeLong, s.viaTypeShort, s.name, number, s.lat1 + (s.lat2 - s.lat1) * t, s.lon1 + (s.lon2 - s.lon1) * t, null, null));
            }
        }
        for (Streets.Poi p : Streets.POIS) {
            if (matches(words, p.description + " " + p.viaTypeLong + " " + p.street)) {
                found.add(new Place(p.viaTypeLong, p.viaTypeShort, p.street, p.number, p.lat, p.lon, p.description, p.code));
            }
        }
        return found.size() > 10 ? found.subList(0, 10) : found;
    }

    private static boolean matches(List<String> words, String name) {
        String n = normal(name);
        for (String w : words) {
            if (!n.contains(w)) return false;
        }
        return true;
    }

    private static String normal(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** The point of the nearest street, with the number at that point of its stretch. */
    private Envelope nearestStreet(double lat, double lon) {
        Place nearest = null;
        double best = 1.5;
        for (Streets.Street s : Streets.STREETS) {
            double scale = Math.cos(Math.toRadians(lat));
            double dx = (s.lon2 - s.lon1) * scale, dy = s.lat2 - s.lat1;
            double t = Math.max(0, Math.min(1, (((lon - s.lon1) * scale) * dx + (lat - s.lat1) * dy) / (dx * dx + dy * dy)));
            double pLat = s.lat1 + (s.lat2 - s.lat1) * t, pLon = s.lon1 + (s.lon2 - s.lon1) * t;
            double km = km(lat, lon, pLat, pLon);
            if (km < best) {
                best = km;
                nearest = new Place(s.viaTypeLong, s.viaTypeShort, s.name, String.valueOf(s.from + Math.round(t * (s.to - s.from))), pLat, pLon, null, null);
            }
        }
        return nearest != null ? ok(nearest) : error("No street near");
    }

    // ---------------------------------------------------------------------------------------------
    // Small pieces
    // ---------------------------------------------------------------------------------------------

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double d(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static Envelope ok(Object entity) {
        Envelope e = new Envelope();
        e.errorMessage = "Success";
        e.responseEntity = entity;
        return e;
    }

    private static Envelope error(String message) {
        Envelope e = new Envelope();
        e.errorMessage = message;
        e.answerMessage = message;
        return e;
    }

    static class Envelope {
        String errorMessage;
        String answerMessage;
        Object responseEntity;
    }

    static class Client {
        Expedient current;
        final List<Expedient> served = new ArrayList<>();
        final List<Expedient> programmed = new ArrayList<>();
    }

    static class Taxi {
        final String idResource, idCar, nameDriver, carMark, carModel, carPlate;
        final int carries;
        double lat, lon;
        boolean busy;

        Taxi(String idCar, String nameDriver, String carMark, String carModel, String carPlate, int carries, double lat, double lon) {
            this.idResource = "R" + idCar;
            this.idCar = idCar;
            this.nameDriver = nameDriver;
            this.carMark = carMark;
            this.carModel = carModel;
            this.carPlate = carPlate;
            this.carries = carries;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** Written out with the field names of the app's ExpedientEntity; the transient ones stay here. */
    static class Expedient {
        int idExpedient;
        String resourceserveit;
        String phone;
        String comments;
        int constraints;
        String orgCity, orgStreet, orgStreetNumber;
        String startDateTime;
        double orgLatitude, orgLongitude;
        String dstCity, dstStreet, dstStreetNumber;
        double dstLatitude, dstLongitude;
        double ammount, supplement, distance;
        int numPassengers, serviceType, paymentType, closedPriceMode, paymentId;
        int idProgrammedExpedient, advance;
        int day, month, year, hour, minute;
        transient LocalDateTime start;
        transient Taxi taxi;
        transient int state, carState, freeSteps;
        transient boolean searching;
        transient float rating;
        transient String ratingComment;
    }

    /** Written out with the field names of the app's SidusAppStreet. */
    static class Place {
        String street, viaTypeLong, viaTypeShort, number, city;
        double latitude, longitude;
        String description, poiCode;

        Place(String viaTypeLong, String viaTypeShort, String street, String number, double latitude, double longitude, String description, String poiCode) {
            this.viaTypeLong = viaTypeLong;
            this.viaTypeShort = viaTypeShort;
            this.street = street;
            this.number = number;
            this.city = Streets.CITY;
            this.latitude = latitude;
            this.longitude = longitude;
            this.description = description;
            this.poiCode = poiCode;
        }
    }
}
