package com.galsalin.driverapp.objects;

/**
 * A request that could not be sent and waits to be retried. Url is the path on the backend, not
 * a full address, and JsonMessage the body as it was first built.
 */
public class PendingHttpRequest {
    String Url, JsonMessage;

    public PendingHttpRequest(String url, String jsonMessage) {
        Url = url;
        JsonMessage = jsonMessage;
    }

    public String getUrl() {
        return Url;
    }

    public String getJsonMessage() {
        return JsonMessage;
    }
}
