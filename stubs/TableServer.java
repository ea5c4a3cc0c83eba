import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

// Stand-in for the game server: a plain practice table for one player.
// Listens on 127.0.0.1, takes one host, sends the opening of the table and answers the game's messages.
// Each line typed on the standard input goes to the game as it is; each line from the game is printed.
//
public class TableServer {
    public static final int PORT = 4100;

    static final int WIDTH = 704, HEIGHT = 384;

    // the ball-in-hand area: inside the cushions
    static final String AREA = "32 32 672 352";

    private final PrintWriter out;

    public TableServer(PrintWriter out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("table server listening on 127.0.0.1:" + port);
            Socket socket = server.accept();
            TableServer table = new TableServer(new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true));
            Thread typed = new Thread(() -> {
                try {
                    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
                    for (String line; (line = console.readLine()) != null;)
                        if (!line.trim().isEmpty())
                            table.send(line);
                } catch (IOException e) {
                }
            });
            typed.setDaemon(true);
            typed.start();
            table.open();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null;) {
                System.out.println(line);
                table.answer(line);
            }
        }
    }

    synchronized void send(String line) {
        out.println(line);
    }

    // the opening lines of a practice table
    void open() {
        StringBuilder j = new StringBuilder("j practice " + WIDTH + " " + HEIGHT + " 9.5 16");
        for (int i = 0; i < 16; i++)
            j.append(" -");
        send(j.toString());
        send("c 1 Practice table 2 Easy practice 60 80 60 0 0 easy Hard practice 40 30 30 0 0 hard 0 1 4 cover.png " + WIDTH + " " + HEIGHT);
        send("g 6 60 32 336 32 368 32 644 32 672 60 672 324 644 352 368 352 336 352 60 352 32 324 32 60"
                + " 6 30 30 22 352 26 16 674 30 22 674 354 22 352 358 16 30 354 22");
        StringBuilder p = new StringBuilder("p 0 176 192");
        int ball = 1;
        for (int row = 0; row < 5; row++)
            for (int k = 0; k <= row; k++)
                p.append(" " + ball++ + " " + (480 + row * 16.7) + " " + (192 + (k - row / 2.0) * 19.2));
        send(p.toString());
        send("e 0");
        send("u https://billard.example/help%20page");
        send("i Practice|table 10");
        send("a 60 0");
    }

    // answer a line that the game sent: t <tag> <message>
    void answer(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        if (st.countTokens() < 3 || !st.nextToken().equals("t"))
            return;
        st.nextToken();
        String word = st.nextToken();
        if (word.equals("s")) {
            int n = Integer.parseInt(st.nextToken());
            for (int i = 0; i < 3 * n; i++)
                st.nextToken();
            send(st.nextToken().equals("-1") ? "b 60 0 " + AREA : "a 60 0");
        } else if (word.equals("d") && st.hasMoreTokens()) {
            send("d 0 " + st.nextToken());
        } else if (word.equals("o")) {
            String ball = st.nextToken();
            send("o " + st.nextToken() + " " + ball);
            send("a 60 0");
        } else if (word.equals("b")) {
            send("p " + st.nextToken() + " " + st.nextToken() + " " + st.nextToken());
            send("a 60 0");
        } else if (word.equals("t") || word.equals("x") || word.equals("d")) {
            send("a 60 0");
        }
    }
}
