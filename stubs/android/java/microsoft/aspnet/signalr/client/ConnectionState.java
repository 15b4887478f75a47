// Stand-in for the SignalR Java client class of this name; own code written from the app's calls.
package microsoft.aspnet.signalr.client;

/**
 * The states a Connection moves through.
 */
public enum ConnectionState
{
    Connecting,
    Connected,
    Reconnecting,
    Disconnected
}
