/*
 * Receives host commands as token streams and routes them to a single PoolTable session, creating
 * it on the first setup message and dropping it on a closing message. Outgoing messages join a
 * fixed prefix, the tag taken from the setup message and the payload. As a result, sendMessage
 * depends on handleCommand having run first. init must run before any send or resource lookup,
 * because host is used without a null check. stopSession asks the session to stop and waits
 * briefly before forcing its threads down.
 */
import java.awt.Image;
import java.util.StringTokenizer;

// The GameApplet class creates the PoolTable and dispatches messages to it.
//
public class GameApplet implements Lifecycle {
    
    static {
        GameHost.register(GameHost.lookup(SharedStrings.text + SharedStrings.text2 + SharedStrings.emptyText), null);
    }

    // instance variables
    public GameHost host;

    private String separator = StringTable.get(18666);

    private HostFrame container;

    private PoolTable session;

    private String instanceId;

    private String tag;

    public GameApplet() {
    }

    public void init(GameHost host, HostFrame container, String instanceId) {
        this.host = host;
        this.container = container;
        this.instanceId = instanceId;
        
        // The container may be null, and the instance id is only forwarded when it is present.
        if (container!=null) container.setInstanceId(this.instanceId);
    }

    // public methods

    public void stopSession() {
        if (session != null) {
            // A value of 2 signals the session to stop; the loop below treats a return to 0 as
            // acknowledgement.
            session.stopRequests = 2;
            // Polls up to ten times at 70 ms, about 0.7 s in all, before forcing the worker and
            // the ticker to stop.
            for (int t = 0; t < 10; t++) {
                try {
                    Thread.sleep(70);
                } catch (Exception e) {
                }
                if (session.stopRequests == 0) return;
            }
            if (session.stopRequests != 0) {
                GameHost.log(StringTable.get(18857));
                session.worker.stop();
                session.canvas.ticker.stop();
            }
        }
    }

    public void sendMessage(String message) {
        // Layout is prefix, separator, tag, separator, payload; tag stays null until a setup
        // message has been handled.
        host.send(StringTable.get(18855) + separator + tag + separator + message);
    }

    // resolve message and dispatch it to the session
    public void handleCommand(StringTokenizer st) {
        String message = st.nextToken();
        try {
            if (message.equals(StringTable.get(18742))) {
                // The setup message carries a tag, a table id and a user id; a non-numeric id
                // throws, is logged below, and leaves session unchanged.
                tag = st.nextToken();
                int tableId = Integer.parseInt(st.nextToken());
                int userId = Integer.parseInt(st.nextToken());

                // A repeated setup reuses the existing session and only queues the remaining
                // tokens as settings.
                if (session == null) session = new PoolTable(this,container,tableId,userId);

                session.enqueue(StringTable.get(18633), st); // add settings to queue

                sendMessage(StringTable.get(18744)); // send to server
            } else if (message.equals(StringTable.get(18746))) {
                // The closing message reaches the session before the reference is dropped, so
                // later messages are only logged until the next setup.
                if (session != null)
                    session.enqueue(message, st);
                session = null;
            } else if (session == null) {
                GameHost.log(StringTable.get(18748));
                while (st.hasMoreTokens()) {
                    GameHost.log(st.nextToken() + StringTable.get(18802));
                }
            } else {
                session.enqueue(message, st); // add settings to queue
            }   
        } catch (Exception e) {
            // Any failure here, including running out of tokens, is logged rather than propagated
            // to the host.
            GameHost.log(StringTable.get(18805) + e);
            e.printStackTrace();
        }
    }

    public Resource findResource(String res) {
        return host.getResource(res);
    }

    public Image loadImage(String resourceName) {
        return findResource(resourceName).getImage();
    }

    public void openDocument(String address) {
        Document doc = Document.create(address, host);
        host.showDocument(doc,true);
    }
}
