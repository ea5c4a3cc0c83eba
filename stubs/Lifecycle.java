import java.util.StringTokenizer;

// Stand-in for the host (the game site's client program): what the host calls on a game it loads.
//
public interface Lifecycle {
    void init(GameHost host, HostFrame frame, String instanceId);

    void handleCommand(StringTokenizer st);

    void stopSession();
}
