/*
 * Stand-in for the operator's side of the backend (the dispatcher's desk), for tests and for a
 * person: plain JSON in and out under /operator/. Dispatching, updating or cancelling an order
 * pushes a message over the hub stand-in to the driver's connection, as the real backend would
 * through SignalR.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;

/**
 * Serves operator requests: it parses the body and routes by path while holding the StubServer
 * class lock, so changes to the shared state object don't interleave, and answers 400 when the
 * result is a lone Message. Dispatch numbers a new order one past the highest Id in Orders and
 * builds it with newOrder from a copy of the NewOrder template. It then lays the request keys over
 * it, except those in DISPATCH_ONLY, and recomputes Distance with routeMiles. Update and cancel
 * copy every request key except OrderId onto the order that Backend.order returns. Every path then
 * goes through pushed, which asks Hub.target for a live connection, preferring the driver's
 * ConnectionId, and queues the booking built from BOOKING_KEYS. With no live connection, nothing
 * is queued and Pushed is null.
 */
public class Operator
{
    /** Order keys that a booking pushed to the driver carries over as they are. */
    static final String[] BOOKING_KEYS = {"DriverId", "ClientName", "ClientMobile", "ClientId", "FromLocation",
            "FromLocationPostcode", "FromLocationLatLong", "ToLocation", "ToLocationPostcode", "ToLocationLatLong",
            "PickupTime", "ReturnTime", "PassengerCount", "LuggageCount", "BookingType", "FlightNumber", "PaymentType",
            "PaymentModel", "Notes", "DistanceUnit", "Distance", "DriverMeterString", "SpecialRequests", "ViaLocations",
            "TimelyMinutesBooked"};

    /** Keys of a dispatch request that are not copied onto the order as they are. */
    static final Set<String> DISPATCH_ONLY = Set.of("DriverId", "Vias", "PickupInMinutes", "Price");

    static void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        String text = StubServer.body(ex);
        System.out.println("operator " + ex.getRequestMethod() + " " + path + " " + text);
        JsonElement result;
        synchronized (StubServer.class)
        {
            try
            {
                result = route(path, text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject());
            }
            catch (RuntimeException e)
            {
                result = StubServer.message("Bad request: " + e);
            }
        }
        // A lone Message is an error.
        boolean error = result.isJsonObject() && result.getAsJsonObject().has("Message") && result.getAsJsonObject().size() == 1;
        StubServer.reply(ex, error ? 400 : 200, StubServer.GSON.toJson(result));
    }

    static JsonElement route(String path, JsonObject req) throws IOException
    {
        switch (path)
        {
            case "/operator/state":
                return state();
            case "/operator/dispatch":
                return dispatch(req);
            case "/operator/update":
                return update(req, false);
            case "/operator/cancel":
                return update(req, true);
            case "/operator/driver":
                JsonObject driver = StubServer.state.getAsJsonObject("Driver");
                driver.addProperty("Active", req.get("Active").getAsBoolean());
                driver.addProperty("InactiveReason", req.has("Reason") ? req.get("Reason").getAsString() : "");
                return driver;
            case "/operator/outage":
                StubServer.state.addProperty("Outage", req.get("On").getAsBoolean());
                return new JsonObject();
            case "/operator/reset":
                StubServer.state = StubServer.seed();
                Hub.clearReceived();
                return new JsonObject();
            default:
                return StubServer.message("Not found");
        }
    }

    static JsonObject state()
    {
        JsonObject copy = StubServer.state.deepCopy();
        copy.add("Hub", Hub.dump());
        return copy;
    }

    /** Creates an order from the NewOrder template and the request, and offers it to the driver. */
    static JsonElement dispatch(JsonObject req)
    {
        JsonObject st = StubServer.state;
        JsonObject driver = st.getAsJsonObject("Driver");
        if (req.has("DriverId") && !req.get("DriverId").getAsString().equals(driver.get("DriverId").getAsString()))
        {
            return StubServer.message("Unknown driver");
        }
        JsonObject spec = st.getAsJsonObject("NewOrder").deepCopy();
        int lastId = 0;
        for (JsonElement e : st.getAsJsonArray("Orders"))
        {
            lastId = Math.max(lastId, e.getAsJsonObject().get("Id").getAsInt());
        }
        String id = String.valueOf(lastId + 1);
        spec.addProperty("Id", id);
        spec.addProperty("Status", "Dispatched");
        if (req.has("PaymentModel"))
        {
            spec.add("PaymentModel", req.get("PaymentModel"));
        }
        JsonArray vias = new JsonArray();
        int viaCount = req.has("Vias") ? req.get("Vias").getAsInt() : 0;
        for (int i = 0; i < viaCount && i < spec.getAsJsonArray("Vias").size(); i++)
        {
            vias.add(spec.getAsJsonArray("Vias").get(i));
        }
        spec.add("Vias", vias);
        double price = req.has("Price") ? req.get("Price").getAsDouble() : spec.get("FixedPrice").getAsDouble();
        spec.addProperty("TotalPrice", "Fixed".equals(StubServer.str(spec, "PaymentModel")) ? price : 0);
        if (!"Timely".equals(StubServer.str(spec, "PaymentModel")))
        {
            spec.remove("TimelyMinutesBooked");
        }
        long minutes = req.has("PickupInMinutes") ? req.get("PickupInMinutes").getAsLong() : 0;
        JsonObject order = newOrder(st, spec, Instant.now().plus(minutes, ChronoUnit.MINUTES));
        order.addProperty("DispatchTime", StubServer.time(Instant.now()));
        for (Map.Entry<String, JsonElement> e : req.entrySet())
        {
            if (!DISPATCH_ONLY.contains(e.getKey()))
            {
                order.add(e.getKey(), e.getValue());
            }
        }
        order.addProperty("Distance", StubServer.money(routeMiles(order)));
        st.getAsJsonArray("Orders").add(order);
        return pushed(order, "DispatcherBooking", booking(order));
    }

    /** Applies the request's order keys and pushes UpdateOrder; with cancel, the order is Cancelled. */
    static JsonElement update(JsonObject req, boolean cancel)
    {
        JsonObject order = Backend.order(StubServer.str(req, "OrderId"));
        if (order == null)
        {
            return StubServer.message("Order not found");
        }
        for (Map.Entry<String, JsonElement> e : req.entrySet())
        {
            if (!e.getKey().equals("OrderId"))
            {
                order.add(e.getKey(), e.getValue());
            }
        }
        order.addProperty("Distance", StubServer.money(routeMiles(order)));
        JsonObject booking = booking(order);
        // The app reads CancelJob on every UpdateOrder it gets in front.
        booking.addProperty("CancelJob", "false");
        if (cancel)
        {
            order.addProperty("Status", "Cancelled");
            order.addProperty("StatusDateTime", StubServer.time(Instant.now()));
            booking.addProperty("CancelJob", "true");
        }
        return pushed(order, "UpdateOrder", booking);
    }

    static JsonObject pushed(JsonObject order, String payloadType, JsonObject booking)
    {
        JsonObject driver = StubServer.state.getAsJsonObject("Driver");
        String target = Hub.target(StubServer.str(driver, "ConnectionId"));
        JsonObject message = new JsonObject();
        message.addProperty("ConnectionId", target);
        message.addProperty("Initiator", "Operator");
        message.addProperty("Version", "1.0");
        message.addProperty("SenderId", StubServer.str(StubServer.state.getAsJsonObject("Operator"), "OperatorUserId"));
        message.addProperty("Message", "ok");
        message.addProperty("PayloadType", payloadType);
        message.addProperty("OrderId", order.get("Id").getAsString());
        message.add("Payload", booking);
        if (target != null)
        {
            Hub.push(target, message);
        }
        JsonObject result = new JsonObject();
        result.addProperty("OrderId", order.get("Id").getAsString());
        result.addProperty("ConnectionId", target);
        result.add("Pushed", target == null ? null : message);
        return result;
    }

    /** The order as a BookingResponsePayload. */
    static JsonObject booking(JsonObject order)
    {
        JsonObject b = new JsonObject();
        for (String key : BOOKING_KEYS)
        {
            if (order.has(key))
            {
                b.add(key, order.get(key).deepCopy());
            }
        }
        String price = StubServer.money(StubServer.num(order, "TotalPrice"));
        b.addProperty("Price", price);
        b.addProperty("CustomerPrice", price);
        b.addProperty("Discount", "0.00");
        b.addProperty("Tip", "0.00");
        b.addProperty("Message", "");
        b.addProperty("Initiator", "Operator");
        b.addProperty("Version", "1.0");
        String driverAt = StubServer.str(StubServer.state.getAsJsonObject("Driver"), "LatLon");
        if (driverAt != null)
        {
            b.addProperty("DriverDistance", StubServer.money(StubServer.miles(driverAt, StubServer.str(order, "FromLocationLatLong"))));
        }
        return b;
    }

    /**
     * A full order from a compact spec: From, To and Vias are indexes into Places, the client is
     * the first passenger, the meter is the operator's; every other key of the spec is copied.
     */
    static JsonObject newOrder(JsonObject st, JsonObject spec, Instant pickup)
    {
        JsonObject op = st.getAsJsonObject("Operator");
        JsonArray places = st.getAsJsonArray("Places");
        JsonObject client = st.getAsJsonArray("Passengers").get(0).getAsJsonObject();
        String pickupTime = StubServer.time(pickup);
        JsonObject o = new JsonObject();
        o.add("Id", spec.remove("Id"));
        o.addProperty("OrderNumber", "CC-" + o.get("Id").getAsString());
        setPlace(o, "FromLocation", places.get(spec.remove("From").getAsInt()).getAsJsonObject());
        setPlace(o, "ToLocation", places.get(spec.remove("To").getAsInt()).getAsJsonObject());
        JsonArray vias = new JsonArray();
        for (JsonElement i : spec.remove("Vias").getAsJsonArray())
        {
            vias.add(places.get(i.getAsInt()).deepCopy());
        }
        o.add("ViaLocations", vias);
        o.addProperty("PickupTime", pickupTime);
        o.addProperty("DispatchTime", StubServer.time(pickup.minus(15, ChronoUnit.MINUTES)));
        o.addProperty("StatusDateTime", pickupTime);
        o.addProperty("Date", pickupTime.substring(0, 10));
        o.addProperty("Month", pickupTime.substring(5, 7));
        o.addProperty("Year", pickupTime.substring(0, 4));
        o.addProperty("PassengerCount", "1");
        o.addProperty("LuggageCount", "0");
        o.addProperty("BookingType", "ASAP");
        o.addProperty("FlightNumber", "");
        o.addProperty("PaymentType", "Cash");
        o.addProperty("Notes", "");
        o.add("OperatorName", op.get("Name"));
        o.add("OperatorPhone", op.get("OperatorPhone"));
        o.add("OperatorEmail", op.get("OperatorEmail"));
        o.add("ClientId", client.get("ClientId"));
        o.add("ClientName", client.get("Name"));
        o.add("ClientMobile", client.get("Mobile"));
        o.add("ClientEmail", client.get("Email"));
        o.addProperty("AccountName", "");
        o.addProperty("DriverId", st.getAsJsonObject("Driver").get("DriverId").getAsString());
        o.add("DistanceUnit", op.get("DistanceUnit"));
        o.add("SpecialRequests", new JsonArray());
        o.addProperty("TotalPrice", 0);
        o.addProperty("CommTotalPrice", 0);
        o.addProperty("CommissionPrice", 0);
        o.addProperty("CommissionPercent", 0);
        o.add("DriverMeterString", op.get("DriverMeterString").deepCopy());
        spec.remove("FixedPrice");
        for (Map.Entry<String, JsonElement> e : spec.entrySet())
        {
            o.add(e.getKey(), e.getValue().deepCopy());
        }
        if (!o.has("Distance"))
        {
            o.addProperty("Distance", StubServer.money(routeMiles(o)));
        }
        return o;
    }

    static void setPlace(JsonObject o, String prefix, JsonObject place)
    {
        o.add(prefix, place.get("Location"));
        o.add(prefix + "LatLong", place.get("LatLong"));
        o.add(prefix + "Postcode", place.get("Postcode"));
    }

    /** Straight-line miles from pickup through the vias to the destination. */
    static double routeMiles(JsonObject order)
    {
        double total = 0;
        String at = StubServer.str(order, "FromLocationLatLong");
        if (order.has("ViaLocations"))
        {
            for (JsonElement via : order.getAsJsonArray("ViaLocations"))
            {
                String next = StubServer.str(via.getAsJsonObject(), "LatLong");
                total += StubServer.miles(at, next);
                at = next;
            }
        }
        return total + StubServer.miles(at, StubServer.str(order, "ToLocationLatLong"));
    }
}
