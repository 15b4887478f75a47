/*
 * Stand-in for the SignalR hub at https://signalr-hub.example/message, with a simple long-polling
 * protocol of its own that the SignalR client stand-in under stubs/android speaks:
 *   POST /message/connect          -> {"ConnectionId":"..."}; a ConnectionAck is queued for it
 *   GET  /message/poll?id=...      -> JSON array of queued messages, held up to 20 s while empty;
 *                                     404 for an unknown connection
 *   POST /message/send?id=...      <- any text the app sends; kept in Received
 *   POST /message/disconnect?id=...   forgets the connection
 * Messages pushed to the app have the shape of its SignalRReceiveMessage.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds each connection's outgoing messages in its own blocking queue. Connect creates a Conn and
 * queues its acknowledgement before the Conn is registered. Poll blocks on that queue and drains
 * whatever else is waiting, send records the app's text, and Operator reaches connections through
 * target and push. The connection map and received list are shared by request threads under the
 * Hub class lock. Each poll refreshes lastSeen, which target and dump use to judge a connection
 * live.
 */
public class Hub
{
    static class Conn
    {
        final String id = UUID.randomUUID().toString();
        final LinkedBlockingQueue<JsonElement> queue = new LinkedBlockingQueue<>();
        final String connectedAt = StubServer.time(Instant.now());
        volatile long lastSeen = System.currentTimeMillis();
    }

    /** In connect order. Guarded by Hub.class, like received. */
    static final Map<String, Conn> conns = new LinkedHashMap<>();
    static final JsonArray received = new JsonArray();

    static void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
        String text = StubServer.body(ex);
        Conn conn;
        synchronized (Hub.class)
        {
            conn = id == null ? null : conns.get(id);
        }
        if (path.equals("/message/connect"))
        {
            conn = new Conn();
            JsonObject ack = new JsonObject();
            ack.addProperty("ConnectionId", conn.id);
            ack.addProperty("Initiator", "HUB");
            ack.addProperty("Version", "1.0");
            ack.addProperty("SenderId", "");
            ack.addProperty("Message", "ok");
            ack.addProperty("PayloadType", "ConnectionAck");
            conn.queue.add(ack);
            synchronized (Hub.class)
            {
                conns.put(conn.id, conn);
            }
            System.out.println("hub connect " + conn.id);
            JsonObject o = new JsonObject();
            o.addProperty("ConnectionId", conn.id);
            StubServer.reply(ex, 200, o.toString());
            return;
        }
        if (conn == null)
        {
            StubServer.reply(ex, 404, StubServer.message("Unknown connection").toString());
            return;
        }
        switch (path)
        {
            case "/message/poll":
                conn.lastSeen = System.currentTimeMillis();
                List<JsonElement> batch = new ArrayList<>();
                try
                {
                    JsonElement first = conn.queue.poll(20, TimeUnit.SECONDS);
                    if (first != null)
                    {
                        batch.add(first);
                        conn.queue.drainTo(batch);
                    }
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                conn.lastSeen = System.currentTimeMillis();
                JsonArray array = new JsonArray();
                batch.forEach(array::add);
                StubServer.reply(ex, 200, StubServer.GSON.toJson(array));
                break;
            case "/message/send":
                System.out.println("hub received from " + id + ": " + text);
                JsonObject entry = new JsonObject();
                entry.addProperty("ConnectionId", id);
                entry.addProperty("Time", StubServer.time(Instant.now()));
                try
                {
                    entry.add("Body", JsonParser.parseString(text));
                }
                catch (RuntimeException e)
                {
                    entry.addProperty("Body", text);
                }
                synchronized (Hub.class)
                {
                    received.add(entry);
                }
                StubServer.reply(ex, 200, "{}");
                break;
            case "/message/disconnect":
                synchronized (Hub.class)
                {
                    conns.remove(id);
                }
                System.out.println("hub disconnect " + id);
                StubServer.reply(ex, 200, "{}");
                break;
            default:
                StubServer.reply(ex, 404, StubServer.message("Not found").toString());
        }
    }

    /**
     * The connection to push to: the preferred one (the driver's last status ping) while it is
     * live, else the most recently connected live one, else null. Live means polled within 30 s.
     */
    static synchronized String target(String preferred)
    {
        long now = System.currentTimeMillis();
        Conn p = preferred == null ? null : conns.get(preferred);
        if (p != null && now - p.lastSeen < 30000)
        {
            return p.id;
        }
        String last = null;
        for (Conn c : conns.values())
        {
            if (now - c.lastSeen < 30000)
            {
                last = c.id;
            }
        }
        return last;
    }

    static synchronized void push(String id, JsonObject message)
    {
        System.out.println("hub push to " + id + ": " + message.get("PayloadType").getAsString() + " order " + message.get("OrderId"));
        conns.get(id).queue.add(message);
    }

    static synchronized void clearReceived()
    {
        while (received.size() > 0)
        {
            received.remove(0);
        }
    }

    static synchronized JsonObject dump()
    {
        JsonArray list = new JsonArray();
        for (Conn c : conns.values())
        {
            JsonObject o = new JsonObject();
            o.addProperty("ConnectionId", c.id);
            o.addProperty("ConnectedAt", c.connectedAt);
            o.addProperty("Queued", c.queue.size());
            o.addProperty("Live", System.currentTimeMillis() - c.lastSeen < 30000);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("Connections", list);
        o.add("Received", received.deepCopy());
        return o;
    }
}
