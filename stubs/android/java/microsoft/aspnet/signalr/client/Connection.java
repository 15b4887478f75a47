// Stand-in for the SignalR Java client class of this name; own code written from the app's calls.
// It speaks the long-polling protocol of the hub stand-in in stubs/server over HTTPS.
package microsoft.aspnet.signalr.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A connection to the hub at url. start() returns at once; connecting and polling run on a
 * background thread, which also calls the callbacks and the message handler. Protocol: POST
 * url/connect answers {"ConnectionId":...}; GET url/poll?id=... answers a JSON array of messages,
 * held open while there are none; POST url/send?id=... carries what the app sends; POST
 * url/disconnect?id=... ends the connection. A failed poll moves to Reconnecting and, unless a
 * callback stops the connection itself, on to Disconnected.
 */
public class Connection
{
    private final String url;
    private volatile String connectionId;
    private ConnectionState state = ConnectionState.Disconnected;
    private Runnable connectedHandler;
    private StateChangedCallback stateChangedCallback;
    private MessageReceivedHandler messageReceivedHandler;
    /** Counts starts and stops, so the thread of an earlier start notices it is done. */
    private int run;
    private volatile HttpURLConnection openPoll;

    public Connection(String url)
    {
        this.url = url;
    }

    public void connected(Runnable handler)
    {
        connectedHandler = handler;
    }

    public void stateChanged(StateChangedCallback callback)
    {
        stateChangedCallback = callback;
    }

    public void received(MessageReceivedHandler handler)
    {
        messageReceivedHandler = handler;
    }

    public String getConnectionId()
    {
        return connectionId;
    }

    public synchronized ConnectionState getState()
    {
        return state;
    }

    /**
     * Does nothing unless Disconnected.
     */
    public void start()
    {
        final int thisRun;
        synchronized (this)
        {
            if (state != ConnectionState.Disconnected)
            {
                return;
            }
            thisRun = ++run;
        }
        moveTo(ConnectionState.Connecting, thisRun);
        Thread thread = new Thread(() -> connectAndPoll(thisRun), "signalr-long-polling");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop()
    {
        final ConnectionState old;
        final String id;
        synchronized (this)
        {
            if (state == ConnectionState.Disconnected)
            {
                return;
            }
            run++;
            old = state;
            state = ConnectionState.Disconnected;
            id = connectionId;
        }
        HttpURLConnection poll = openPoll;
        if (poll != null)
        {
            poll.disconnect();
        }
        if (id != null)
        {
            Thread thread = new Thread(() ->
            {
                try
                {
                    request("POST", url + "/disconnect?id=" + id, "", 5000);
                }
                catch (IOException ignored)
                {
                }
            }, "signalr-disconnect");
            thread.setDaemon(true);
            thread.start();
        }
        if (stateChangedCallback != null)
        {
            stateChangedCallback.stateChanged(old, ConnectionState.Disconnected);
        }
    }

    public void disconnect()
    {
        stop();
    }

    /**
     * Posts the text to the hub and waits for it to be taken. Lost if not connected.
     */
    public void send(String data)
    {
        String id = connectionId;
        if (getState() != ConnectionState.Connected || id == null)
        {
            return;
        }
        try
        {
            request("POST", url + "/send?id=" + id, data, 10000);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void connectAndPoll(int thisRun)
    {
        String id;
        try
        {
            id = JsonParser.parseString(request("POST", url + "/connect", "", 10000))
                    .getAsJsonObject().get("ConnectionId").getAsString();
        }
        catch (IOException | RuntimeException e)
        {
            moveTo(ConnectionState.Disconnected, thisRun);
            return;
        }
        synchronized (this)
        {
            if (run != thisRun)
            {
                return;
            }
            connectionId = id;
        }
        if (!moveTo(ConnectionState.Connected, thisRun))
        {
            return;
        }
        if (connectedHandler != null)
        {
            connectedHandler.run();
        }
        while (isCurrent(thisRun))
        {
            JsonArray messages;
            try
            {
                messages = JsonParser.parseString(request("GET", url + "/poll?id=" + id, null, 35000)).getAsJsonArray();
            }
            catch (IOException | RuntimeException e)
            {
                if (moveTo(ConnectionState.Reconnecting, thisRun) && isRunning(thisRun))
                {
                    stop();
                }
                return;
            }
            for (JsonElement message : messages)
            {
                if (!isCurrent(thisRun) || messageReceivedHandler == null)
                {
                    break;
                }
                try
                {
                    messageReceivedHandler.onMessageReceived(message);
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized boolean isCurrent(int thisRun)
    {
        return run == thisRun && state == ConnectionState.Connected;
    }

    private synchronized boolean isRunning(int thisRun)
    {
        return run == thisRun;
    }

    /**
     * Moves to the new state if the run is still the current one, then tells the callback.
     */
    private boolean moveTo(ConnectionState newState, int thisRun)
    {
        ConnectionState old;
        synchronized (this)
        {
            if (run != thisRun)
            {
                return false;
            }
            old = state;
            state = newState;
        }
        if (stateChangedCallback != null)
        {
            stateChangedCallback.stateChanged(old, newState);
        }
        return true;
    }

    /**
     * Sends body (none for GET) and answers the reply's text; any status but 200 throws.
     */
    private String request(String method, String address, String body, int readTimeout) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(readTimeout);
        if (body != null)
        {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = connection.getOutputStream())
            {
                os.write(bytes);
            }
        }
        else
        {
            openPoll = connection;
        }
        try
        {
            if (connection.getResponseCode() != 200)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
            }
            try (InputStream is = connection.getInputStream())
            {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        finally
        {
            if (body == null)
            {
                openPoll = null;
            }
        }
    }
}
