// Stand-in for the SignalR Java client class of this name; own code written from the app's calls.
package microsoft.aspnet.signalr.client.http.android;

/**
 * Marks the Android platform for Platform.loadPlatformComponent.
 */
public class AndroidPlatformComponent
{
}
