// Stand-in for the SignalR Java client class of this name; own code written from the app's calls.
package microsoft.aspnet.signalr.client;

import com.google.gson.JsonElement;

/**
 * Given each message the hub pushes, on the connection's background thread.
 */
public interface MessageReceivedHandler
{
    void onMessageReceived(JsonElement json);
}
