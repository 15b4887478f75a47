// Stand-in for the SignalR Java client class of this name; own code written from the app's calls.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

/**
 * Platform set-up. Connection uses the JDK's HTTPS client on every platform, so there is nothing
 * to load.
 */
public class Platform
{
    public static void loadPlatformComponent(AndroidPlatformComponent component)
    {
    }
}
