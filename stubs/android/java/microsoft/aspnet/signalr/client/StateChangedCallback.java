// Stand-in for the SignalR Java client class of this name; own code written from the app's calls.
package microsoft.aspnet.signalr.client;

/**
 * Told of every state change of a Connection, on the thread that made it.
 */
public interface StateChangedCallback
{
    void stateChanged(ConnectionState oldState, ConnectionState newState);
}
