import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.SwingUtilities;

// Stand-in for the host (the game site's client program): the server connection, resources,
// texts, sounds and documents that the host hands to the game. Its main is the start.
//
public class GameHost {
    private static final HashMap<Object, Object> registry = new HashMap<Object, Object>();

    private final Writer out;

    public GameHost(Writer out) {
        this.out = out;
    }

    // the host's part: connect to the game server, open the frame, load the game and hand it each line
    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : TableServer.PORT;
        Socket socket = new Socket(address, port);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        GameHost host = new GameHost(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        HostFrame frame = new HostFrame();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        Lifecycle game = new BillardManager();
        game.init(host, frame, "1");
        for (String line; (line = in.readLine()) != null;)
            game.handleCommand(new StringTokenizer(line, " "));
        game.stopSession();
        System.exit(0);
    }

    public static void register(Object key, Object value) {
        registry.put(key, value);
    }

    public static Object lookup(String key) {
        return registry.get(key);
    }

    public static void log(String s) {
        System.err.println(s);
    }

    // lay the container out again, with the window around it
    public static void refresh(Container c) {
        c.invalidate();
        Window window = SwingUtilities.getWindowAncestor(c);
        if (window != null)
            window.pack();
    }

    // draw the lines in a box centred at (centerX, centerY); nothing when lines is null
    public static void drawLabel(Graphics g, Font font, int centerX, int centerY, int width, int lineHeight,
            int marginX, int marginY, Vector lines, int align) {
        if (lines == null)
            return;
        int w = width + 2 * lineHeight * marginX, h = (lines.size() + marginY) * lineHeight;
        int x = centerX - w / 2, y = centerY - h / 2;
        g.setColor(Color.white);
        g.fillRect(x, y, w, h);
        g.setColor(Color.black);
        g.drawRect(x, y, w, h);
        g.setFont(font);
        FontMetrics m = g.getFontMetrics();
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.elementAt(i).toString();
            g.drawString(s, centerX - m.stringWidth(s) / 2, y + (i + 1) * lineHeight + (marginY * lineHeight) / 2 - m.getDescent());
        }
    }

    // send a line to the server
    public void send(String line) {
        try {
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        } catch (IOException e) {
            log("could not send: " + e);
        }
    }

    public Resource getResource(String name) {
        return new Resource(name);
    }

    public String getText(int id) {
        return HostFrame.TEXTS.get(id);
    }

    // there is no audio device here: the clip only logs that it is played
    public AudioClip loadSound(final String name) {
        return new AudioClip() {
            public void play() {
                log("play " + name);
            }

            public void loop() {
                play();
            }

            public void stop() {
            }
        };
    }

    public void showDocument(Document document, boolean newWindow) {
        log("show document " + document.address);
    }

    public void writeOutput(String s) {
        System.out.print(s);
    }
}
