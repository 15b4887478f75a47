/*
 * Stand-in for the backend's driver API (https://backend.example/api/...). Every request is a POST
 * of the app's RequestMessage ({ConnectionId, Initiator, Version, SenderId, Message, PayloadType,
 * Payload, OrderId}); every reply is a JSON string literal holding {"Payload":{...}} on success or
 * {"Message":"..."} on an error, with HTTP 200 either way, as the app's services parse it.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Backend
{
    static void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        String text = StubServer.body(ex);
        int code = 200;
        JsonElement result;
        synchronized (StubServer.class)
        {
            if (StubServer.state.get("Outage").getAsBoolean())
            {
                System.out.println("api " + path + " -> 503 (outage)");
                StubServer.reply(ex, 503, "Service Unavailable");
                return;
            }
            try
            {
                JsonObject req = JsonParser.parseString(text).getAsJsonObject();
                JsonObject p = req.has("Payload") ? req.getAsJsonObject("Payload") : new JsonObject();
                result = route(path, req, p);
                if (result == null)
                {
                    code = 404;
                    result = StubServer.message("Not found");
                }
            }
            catch (RuntimeException e)
            {
                code = 400;
                result = StubServer.message("Bad request: " + e);
            }
        }
        // The reply is the JSON text sent as one JSON string: backslashes and quotes are escaped.
        String inner = result.isJsonPrimitive() ? result.getAsString() : StubServer.GSON.toJson(result);
        System.out.println("api " + path + " " + code + " " + (inner.length() > 300 ? inner.substring(0, 300) + "..." : inner));
        StubServer.reply(ex, code, "\"" + inner.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }

    static JsonElement route(String path, JsonObject req, JsonObject p)
    {
        JsonObject st = StubServer.state;
        JsonObject op = st.getAsJsonObject("Operator");
        JsonObject driver = st.getAsJsonObject("Driver");
        if (p.has("OperatorUserId") && !op.get("OperatorUserId").getAsString().equals(StubServer.str(p, "OperatorUserId")))
        {
            return StubServer.message("Unknown operator");
        }
        boolean driverKnown = driver.get("DriverId").getAsString().equals(StubServer.str(p, "DriverId"));
        if (p.has("DriverId") && !driverKnown && !path.equals("/api/driver/status"))
        {
            return StubServer.message("Unknown driver");
        }
        if (p.has("VehicleId") && !st.getAsJsonObject("Vehicle").get("VehicleId").getAsString().equals(StubServer.str(p, "VehicleId")))
        {
            return StubServer.message("Unknown vehicle");
        }
        JsonObject out = new JsonObject();
        switch (path)
        {
            case "/api/driver/login":
                if (!driver.get("Email").getAsString().equalsIgnoreCase(StubServer.str(p, "Email"))
                        || !driver.get("Password").getAsString().equals(StubServer.str(p, "Password")))
                {
                    return StubServer.message("Invalid email or password");
                }
                return payload(login(op, driver, st.getAsJsonObject("Vehicle")));
            case "/api/driver/status":
                // At sign-out the app sends driver id "0"; the connection still tells who it is.
                if (!driverKnown && (StubServer.str(req, "ConnectionId") == null
                        || !StubServer.str(req, "ConnectionId").equals(StubServer.str(driver, "ConnectionId"))))
                {
                    return StubServer.message("Unknown driver");
                }
                return payload(status(req, p, driver));
            case "/api/driverprofile/getpicture":
                out.add("Image", driver.get("Image"));
                return payload(out);
            case "/api/driverprofile/uploadpicture":
                driver.addProperty("Image", StubServer.image(StubServer.str(p, "Image")));
                return new JsonPrimitive("Image Added");
            case "/api/driverprofile/getAllDriverDocumentTypes":
                out.add("DriverDocumentTypes", documentTypes(st.getAsJsonArray("DriverDocuments")));
                return payload(out);
            case "/api/vehicle/getAllVehicleDocumentTypes":
                out.add("VehicleDocumentTypes", documentTypes(st.getAsJsonArray("VehicleDocuments")));
                return payload(out);
            case "/api/driverprofile/downloadDocumentImage":
                return document(st.getAsJsonArray("DriverDocuments"), p, false);
            case "/api/vehicle/downloadDocumentImage":
                return document(st.getAsJsonArray("VehicleDocuments"), p, false);
            case "/api/driverprofile/uploadDocumentImage":
                return document(st.getAsJsonArray("DriverDocuments"), p, true);
            case "/api/vehicle/uploadDocumentImage":
                return document(st.getAsJsonArray("VehicleDocuments"), p, true);
            case "/api/operator/getTimelyBookingSettings":
                return payload(op.get("TimelyBookingSettings").deepCopy());
            case "/api/order/listorderDriver":
                out.add("OrderDetail", listOrders(p));
                return payload(out);
            case "/api/order/progress":
                return progress(StubServer.str(req, "OrderId"), p, op);
            case "/api/order/update":
                JsonObject order = order(StubServer.str(req, "OrderId"));
                if (order == null)
                {
                    return StubServer.message("Order not found");
                }
                for (String key : new String[] {"ToLocation", "ToLocationLatLong", "ToLocationPostcode", "PaymentModel"})
                {
                    if (p.has(key))
                    {
                        order.add(key, p.get(key));
                    }
                }
                order.addProperty("Distance", StubServer.money(Operator.routeMiles(order)));
                return payload(out);
            case "/api/passenger/getpicture":
                for (JsonElement e : st.getAsJsonArray("Passengers"))
                {
                    if (e.getAsJsonObject().get("ClientId").getAsString().equals(StubServer.str(p, "ClientId")))
                    {
                        out.add("Image", e.getAsJsonObject().get("Image"));
                        return payload(out);
                    }
                }
                return StubServer.message("Unknown passenger");
            default:
                return null;
        }
    }

    static JsonObject payload(JsonElement payload)
    {
        JsonObject o = new JsonObject();
        o.add("Payload", payload);
        return o;
    }

    static JsonObject login(JsonObject op, JsonObject driver, JsonObject vehicle)
    {
        JsonObject o = new JsonObject();
        o.add("DriverId", driver.get("DriverId"));
        o.add("OperatorId", op.get("OperatorUserId"));
        o.add("OperatorEmail", op.get("OperatorEmail"));
        o.add("OperatorPhone", op.get("OperatorPhone"));
        o.add("DriverEmail", driver.get("Email"));
        o.add("DriverFirstName", driver.get("FirstName"));
        o.add("DriverLastName", driver.get("LastName"));
        o.add("DriverMobile", driver.get("Mobile"));
        o.add("DriverReferURL", op.get("DriverReferURL"));
        o.add("CountryCode", op.get("CountryCode"));
        o.add("Countdown", op.get("Countdown"));
        o.add("ShowSpecialRequests", op.get("ShowSpecialRequests"));
        o.add("CanModPrices", op.get("CanModPrices"));
        o.add("VehicleId", vehicle.get("VehicleId"));
        o.add("VehicleRegPlate", vehicle.get("RegPlate"));
        o.add("FareAdditions", op.get("FareAdditions").deepCopy());
        o.add("Notifications", op.get("Notifications").deepCopy());
        o.add("Currency", op.get("Currency"));
        o.add("CurrencyLong", op.get("CurrencyLong"));
        o.add("DistanceUnit", op.get("DistanceUnit"));
        o.add("AdvancedTimeframe", op.get("AdvancedTimeframe"));
        return o;
    }

    /** Records the ping on the driver and in StatusLog (last 50), and answers the account state. */
    static JsonObject status(JsonObject req, JsonObject p, JsonObject driver)
    {
        String now = StubServer.time(Instant.now());
        JsonObject entry = new JsonObject();
        entry.addProperty("Time", now);
        entry.addProperty("ConnectionId", StubServer.str(req, "ConnectionId"));
        entry.addProperty("OrderId", StubServer.str(req, "OrderId"));
        for (String key : new String[] {"DriverId", "DriverStatus", "LatLon", "ToLocationLatLong", "ETA", "LastDocumentExpiryCheck"})
        {
            entry.addProperty(key, StubServer.str(p, key));
        }
        JsonArray log = StubServer.state.getAsJsonArray("StatusLog");
        log.add(entry);
        if (log.size() > 50)
        {
            log.remove(0);
        }
        driver.addProperty("Status", StubServer.str(p, "DriverStatus"));
        driver.addProperty("LatLon", StubServer.str(p, "LatLon"));
        driver.addProperty("ToLocationLatLong", StubServer.str(p, "ToLocationLatLong"));
        driver.addProperty("ETA", StubServer.str(p, "ETA"));
        driver.addProperty("OrderId", StubServer.str(req, "OrderId"));
        driver.addProperty("LastSeen", now);
        if (StubServer.str(req, "ConnectionId") != null)
        {
            driver.addProperty("ConnectionId", StubServer.str(req, "ConnectionId"));
        }
        boolean active = driver.get("Active").getAsBoolean();
        JsonObject o = new JsonObject();
        o.addProperty("IsActive", active);
        o.addProperty("Message", active ? "" : driver.get("InactiveReason").getAsString());
        o.addProperty("LastDocumentExpiryCheck", now);
        return o;
    }

    /** The document types without their images and dates. */
    static JsonArray documentTypes(JsonArray docs)
    {
        JsonArray list = new JsonArray();
        for (JsonElement e : docs)
        {
            JsonObject type = e.getAsJsonObject().deepCopy();
            type.remove("Image");
            type.remove("ExpiryDate");
            list.add(type);
        }
        return list;
    }

    /**
     * Download answers the document's Image and ExpiryDate. Upload keeps the image (none for a
     * date-only update) and the date, and puts the document back to Pending approval.
     */
    static JsonObject document(JsonArray docs, JsonObject p, boolean upload)
    {
        for (JsonElement e : docs)
        {
            JsonObject doc = e.getAsJsonObject();
            if (!doc.get("Id").getAsString().equals(StubServer.str(p, "DocumentTypeId")))
            {
                continue;
            }
            if (upload)
            {
                String image = StubServer.str(p, "Image");
                if (image != null && !image.isEmpty())
                {
                    doc.addProperty("Image", StubServer.image(image));
                }
                if (StubServer.str(p, "ExpiryDate") != null)
                {
                    doc.add("ExpiryDate", p.get("ExpiryDate"));
                }
                doc.addProperty("IsUploaded", true);
                doc.addProperty("State", "Pending");
                doc.addProperty("DocumentState", "info");
                doc.addProperty("ErrorMessage", "Awaiting approval");
            }
            JsonObject o = new JsonObject();
            o.add("Image", doc.get("Image"));
            o.add("ExpiryDate", doc.get("ExpiryDate"));
            return payload(o);
        }
        return StubServer.message("Unknown document type");
    }

    /**
     * The driver's orders whose PickupTime lies between FromDate and ToDate, newest first, of the
     * given Status ("blank" for any) and OrderId (null or "blank" for any), at most MaxCount.
     */
    static JsonArray listOrders(JsonObject p)
    {
        Instant from = StubServer.parseTime(StubServer.str(p, "FromDate"));
        Instant to = StubServer.parseTime(StubServer.str(p, "ToDate"));
        String status = StubServer.str(p, "Status");
        String orderId = StubServer.str(p, "OrderId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : StubServer.state.getAsJsonArray("Orders"))
        {
            JsonObject o = e.getAsJsonObject();
            Instant pickup = StubServer.parseTime(o.get("PickupTime").getAsString());
            if (StubServer.str(o, "DriverId") != null && StubServer.str(o, "DriverId").equals(StubServer.str(p, "DriverId"))
                    && !pickup.isBefore(from) && !pickup.isAfter(to)
                    && (status == null || status.equals("blank") || status.equals(StubServer.str(o, "Status")))
                    && (orderId == null || orderId.equals("blank") || orderId.equals(StubServer.str(o, "Id"))))
            {
                found.add(o);
            }
        }
        found.sort(Comparator.comparing((JsonObject o) -> o.get("PickupTime").getAsString()).reversed());
        int max = p.has("MaxCount") && p.get("MaxCount").getAsInt() > 0 ? p.get("MaxCount").getAsInt() : found.size();
        JsonArray list = new JsonArray();
        for (JsonObject o : found.subList(0, Math.min(max, found.size())))
        {
            list.add(o.deepCopy());
        }
        return list;
    }

    /**
     * Moves the order to the sent OrderStatus and adds it to the order's History. Complete stores
     * the fare (TotalPrice = Price) with the operator's commission; a second Complete is refused
     * with "Job Already Complete". Reject and Released take the order off the driver.
     */
    static JsonObject progress(String orderId, JsonObject p, JsonObject op)
    {
        JsonObject order = order(orderId);
        if (order == null)
        {
            return StubServer.message("Order not found");
        }
        String status = StubServer.str(p, "OrderStatus");
        if ("Complete".equals(status))
        {
            if ("Complete".equals(StubServer.str(order, "Status")))
            {
                return StubServer.message("Job Already Complete");
            }
            double price = StubServer.num(p, "Price");
            double percent = op.get("CommissionPercent").getAsDouble();
            order.addProperty("TotalPrice", price);
            order.addProperty("CommTotalPrice", price);
            order.addProperty("CommissionPercent", percent);
            order.addProperty("CommissionPrice", StubServer.round2(price * percent / 100));
            for (String key : new String[] {"CustomerPrice", "Tip", "Distance", "DistancePrice", "WaitingSecs", "WaitingPrice"})
            {
                order.addProperty(key, StubServer.str(p, key));
            }
            order.add("FareAdditions", p.has("FareAdditions") ? p.get("FareAdditions") : new JsonArray());
        }
        if ("Reject".equals(status) || "Released".equals(status))
        {
            order.remove("DriverId");
        }
        String now = StubServer.time(Instant.now());
        order.addProperty("Status", status);
        order.addProperty("StatusDateTime", now);
        JsonObject step = new JsonObject();
        step.addProperty("Time", now);
        step.addProperty("OrderStatus", status);
        step.addProperty("LatLon", StubServer.str(p, "LatLon"));
        if (!order.has("History"))
        {
            order.add("History", new JsonArray());
        }
        order.getAsJsonArray("History").add(step);
        return payload(new JsonObject());
    }

    static JsonObject order(String id)
    {
        for (JsonElement e : StubServer.state.getAsJsonArray("Orders"))
        {
            if (e.getAsJsonObject().get("Id").getAsString().equals(id))
            {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
