// Stand-in for another plugin's broadcast listener (not served here): told of each broadcast.
package listeners;

public interface BroadcastListener {
    void onBroadcast();
}
