/*
 * Stand-in for the three servers the driver app talks to, run as its own process: the backend
 * (https://backend.example/api/...), the SignalR hub (https://signalr-hub.example/message) and the
 * Google Directions API (https://maps.googleapis.com/maps/api/directions/json). One HTTPS server on
 * 127.0.0.1:443 serves all three, told apart by path; stubs/hosts points the three names here.
 * This file starts the server and holds the state (seeded from data.json) and the shared helpers.
 *
 * Usage: java -cp <classes>:<gson jar> StubServer <data.json> <keystore> <password>
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.security.KeyStore;

public class StubServer
{
    /** No HTML escaping: replies hold their characters as they are. */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    static Path dataFile;
    /** The whole state; every reader and writer holds the StubServer.class lock. */
    static JsonObject state;

    public static void main(String[] args) throws Exception
    {
        dataFile = Path.of(args[0]);
        state = seed();

        char[] password = args[2].toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(args[1]), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", Backend::handle);
        server.createContext("/operator/", Operator::handle);
        server.createContext("/message/", Hub::handle);
        server.createContext("/maps/api/directions/json", Directions::handle);
        // Hub polls are held open, so every exchange needs its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer listening on https://127.0.0.1:443");
    }

    /**
     * Reads data.json and turns relative times into dates from now: documents' ExpiryInDays into
     * ExpiryDate, and each compact order (PickupInMinutes, From/To/Vias as indexes into Places)
     * into a full order.
     */
    static JsonObject seed() throws IOException
    {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        Instant now = Instant.now();
        for (String list : new String[] {"DriverDocuments", "VehicleDocuments"})
        {
            for (JsonElement e : data.getAsJsonArray(list))
            {
                JsonObject doc = e.getAsJsonObject();
                if (doc.has("ExpiryInDays"))
                {
                    doc.addProperty("ExpiryDate", time(now.plus(doc.remove("ExpiryInDays").getAsLong(), ChronoUnit.DAYS)));
                }
            }
        }
        JsonArray specs = data.remove("Orders").getAsJsonArray();
        JsonArray orders = new JsonArray();
        data.add("Orders", orders);
        for (JsonElement e : specs)
        {
            JsonObject spec = e.getAsJsonObject();
            Instant pickup = now.plus(spec.remove("PickupInMinutes").getAsLong(), ChronoUnit.MINUTES);
            orders.add(Operator.newOrder(data, spec, pickup));
        }
        data.add("StatusLog", new JsonArray());
        data.addProperty("Outage", false);
        return data;
    }

    static String body(HttpExchange ex) throws IOException
    {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(bytes);
        }
    }

    static JsonObject message(String text)
    {
        JsonObject o = new JsonObject();
        o.addProperty("Message", text);
        return o;
    }

    /** A member as text, or null when it is absent or JSON null. */
    static String str(JsonObject o, String key)
    {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key)
    {
        String s = str(o, key);
        return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    static String time(Instant t)
    {
        return TIME.format(t);
    }

    /** Accepts "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd'T'HH:mm:ss", read as UTC. */
    static Instant parseTime(String s)
    {
        return LocalDateTime.parse(s.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC);
    }

    static String money(double value)
    {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    static double round2(double value)
    {
        return Math.round(value * 100) / 100.0;
    }

    /** Base64 as the app sends it has line breaks; stored and sent back without them. */
    static String image(String base64)
    {
        return base64.replaceAll("\\s", "");
    }

    /** Great-circle distance in miles between two "lat,lng" texts. */
    static double miles(String from, String to)
    {
        double[] a = latLng(from), b = latLng(to);
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Parses "lat,lng"; throws NumberFormatException or ArrayIndexOutOfBoundsException if malformed. */
    static double[] latLng(String s)
    {
        String[] parts = s.split(",");
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }
}
