/*
 * Drives BillardManager end to end. Each test starts from a table opened by a scripted series of
 * commands passed to handleCommand. It then acts through mouse and action events dispatched to the
 * canvas, buttons or labels. It checks the lines the host writes to a StringWriter, the sounds and
 * addresses the host records, and PoolTable's private fields read by reflection. await polls,
 * because effects of commands and input show up after the call returns. After each test the
 * session is stopped and every frame disposed, so no window carries over to the next test.
 */
import static org.junit.Assert.*;

import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The table's jobs, through BillardManager as the host joins it, with the host's sends written to a buffer.
public class BillardManagerTest {
    /**
     * Collects everything the host sends. sent(...) searches it for whole lines.
     */
    private final StringWriter sent = new StringWriter();
    /**
     * played records a sound name each time its clip plays, not when it is loaded. shown records
     * each address passed to showDocument.
     */
    private final Vector<String> played = new Vector<String>(), shown = new Vector<String>();
    /**
     * Passed to init as the frame the table opens in. The tests read its title and search its
     * components.
     */
    private final HostFrame frame = new HostFrame();
    private final BillardManager game = new BillardManager();
    /**
     * Set once opening is done, by a depth-first search of the host frame.
     */
    private PoolTable table;

    @Before
    public void open() throws Exception {
        // Only loadSound and showDocument are overridden. What the host sends still goes to sent.
        GameHost host = new GameHost(sent) {
            public AudioClip loadSound(String name) {
                return new AudioClip() {
                    public void play() { played.add(name); }
                    public void loop() {}
                    public void stop() {}
                };
            }

            public void showDocument(Document document, boolean newWindow) {
                shown.add(document.address);
            }
        };
        // The opening script follows. Later tests depend on its ball places and on the help
        // address sent with u.
        game.init(host, frame, "1");
        command("j test 704 384 9.5 4 - - - -");
        command("c 1 Practice table 2 Easy practice 60 80 60 0 0 easy Hard practice 40 30 30 0 0 hard 0 1 40 cover.png 704 384");
        command("g 4 32 32 672 32 672 32 672 352 672 352 32 352 32 352 32 32 2 30 30 22 674 354 22");
        // Places balls as index, x, y triples: ball 0 at 176,192, ball 1 at 480,192, ball 2 at
        // 500,150 and ball 3 at 500,234. The clicks and moves in later tests aim at these points.
        command("p 0 176 192 1 480 192 2 500 150 3 500 234");
        command("e 0");
        // The %20 and %25 in this address come back as a space and a % when help is opened.
        command("u https://billard.example/help%20page%25");
        table = find(frame, PoolTable.class);
        // The title only reaches this value after opening has run, so the tests start from a ready
        // table.
        await(() -> frame.getTitle().equals("Billard - Practice"));
    }

    @After
    public void close() {
        // Stops the session's table before the frames go, so its threads do not outlive the test.
        game.stopSession();
        // Disposes every frame, including one a test opened for a second manager.
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    private void command(String line) {
        // Commands are split on single spaces, so each test writes them exactly in that form.
        game.handleCommand(new StringTokenizer(line, " "));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks up to 500 times, 20 ms apart, which is about ten seconds at most. It then asserts
        // one last call, so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.call(); i++)
            Thread.sleep(20);
        assertTrue(condition.call());
    }

    private Object field(String name) throws Exception {
        // Reads a private PoolTable field by name. Renaming that field breaks the tests that use
        // this helper.
        Field f = PoolTable.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(table);
    }

    private Ball ball(int i) throws Exception {
        // The balls come from the table's physics field, the same array the table's shots work on.
        return ((ShotSimulator) field("physics")).getBalls()[i];
    }

    private boolean sent(String line) {
        // The trailing newline makes a match need the whole line. Example: sent("d") matches "t
        // test d" but not "t test d 1".
        return sent.toString().contains("t test " + line + "\n");
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            // Depth-first, in component order. The first match wins, and null comes back if
            // nothing matches.
            T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    private static void mouse(Component c, int id, int modifiers, int x, int y) {
        // Click count 1 and no popup trigger.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false));
    }

    private void click(int x, int y) {
        // A click is a press then a release with button 1 at one point. No MOUSE_CLICKED event is
        // sent.
        mouse(table.canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, x, y);
        mouse(table.canvas, MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, x, y);
    }

    private void move(int x, int y) {
        mouse(table.canvas, MouseEvent.MOUSE_MOVED, 0, x, y);
    }

    @Test
    public void openingOpensTheTableAndAnswersK() throws Exception {
        // Opening alone has already sent "k".
        assertTrue(sent("k"));
        assertTrue(frame.isShowing());
        await(() -> ball(3).isVisible());
        assertEquals("480.0,192.0", ball(1).getPosition().toString());
        // without a host frame the table opens in a frame of its own
        BillardManager alone = new BillardManager();
        alone.init(new GameHost(new StringWriter()), null, "2");
        alone.handleCommand(new StringTokenizer("j solo 704 384 9.5 1 -", " "));
        alone.handleCommand(new StringTokenizer("c 1 Practice table 2 Easy e 1 1 1 0 0 e Hard h 1 1 1 0 0 h 0 1 40 cover.png 704 384", " "));
        alone.handleCommand(new StringTokenizer("e 0", " "));
        Frame own = null;
        for (Frame f : Frame.getFrames())
            if (f != frame && find(f, PoolTable.class) != null)
                own = f;
        PoolTable solo = find(own, PoolTable.class);
        mouse(solo.canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 5, 5);
        mouse(solo.canvas, MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, 5, 5);
        Frame titled = own;
        // The test waits for that frame's own title and a button to appear.
        await(() -> titled.getTitle().equals("Practice") && find(titled, Button.class) != null);
        Button levels = find(own, Button.class);
        levels.dispatchEvent(new ActionEvent(levels, ActionEvent.ACTION_PERFORMED, "Levels"));
        assertTrue(own.isShowing());
        // "x" ends the second session, so its frame does not stay open.
        alone.handleCommand(new StringTokenizer("x", " "));
    }

    @Test
    public void shotWithTheMouseSendsTheShotAndItsResult() throws Exception {
        // "a" starts aiming, which the aiming field shows.
        command("a 60 0");
        await(() -> (Boolean) field("aiming"));
        click(480, 192);
        // The right button is held for 50 ms at ball 1's point before release, and the shot goes
        // out as "f 0 ...".
        mouse(table.canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON3_MASK, 480, 192);
        Thread.sleep(50);
        mouse(table.canvas, MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON3_MASK, 480, 192);
        assertTrue(sent.toString().contains("t test f 0 "));
        await(() -> sent.toString().contains("t test s "));
        // The result reads "s", then an event count, then three tokens per event, then positions
        // starting with ball 0. Example: "s 1 4 1 0 200.0 200.0 ..." leaves "200.0 200.0" after
        // the skip. Ball 0 must have left 176,192.
        String result = sent.toString().substring(sent.toString().indexOf("t test s "));
        StringTokenizer st = new StringTokenizer(result, " \n");
        st.nextToken(); st.nextToken(); st.nextToken();
        for (int n = 3 * Integer.parseInt(st.nextToken()); n > 0; n--)
            st.nextToken();
        assertNotEquals("176.0 192.0", st.nextToken() + " " + st.nextToken());
    }

    @Test
    public void ballInHandFollowsTheMouseClearOfOthersAndIsPlaced() throws Exception {
        // "b" starts placing ball 0, which the placingBall field shows.
        command("b 60 0 32 32 672 352");
        await(() -> (Boolean) field("placingBall"));
        move(100, 100);
        // From 100,100 toward ball 1 at 480,192, the placed ball stops short on the left, clear of
        // ball 1.
        move(480, 192);
        assertFalse(ball(0).overlapsWith(ball(1)));
        assertTrue(ball(0).getPosition().toArray()[0] < 480);
        // A point at 10,10, outside the bounds sent with "b", leaves the ball at 41,41. Pressing
        // there sends that place.
        move(10, 10);
        assertEquals("41.0,41.0", ball(0).getPosition().toString());
        mouse(table.canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 10, 10);
        assertTrue(sent("b 0 41.0 41.0"));
    }

    @Test
    public void choosingABallThenAPocketSendsThemAndTheAnswerMarksThem() throws Exception {
        // "l" starts choosing, which the choosingPocket field shows. Hovering near ball 1 gives it
        // marker type 1.
        command("l 60 1 2");
        await(() -> (Boolean) field("choosingPocket"));
        move(400, 192);
        assertTrue(ball(1).hasMarkerType(1));
        mouse(table.canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 480, 192);
        // A press on ball 1 and then one near the lower right corner sends "o 1 1".
        mouse(table.canvas, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 660, 340);
        assertTrue(sent("o 1 1"));
        // The answer gives marker type 2 to ball 2 and to pocket 0, and ball 1 does not get it.
        command("o 0 2");
        await(() -> ball(2).hasMarkerType(2));
        assertFalse(ball(1).hasMarkerType(2));
        assertTrue(((ShotSimulator) field("physics")).getPockets()[0].hasMarkerType(2));
    }

    @Test
    public void positionsMoveNudgePocketReturnAndHideBalls() throws Exception {
        // A -1,-1 place hides ball 2. Ball 3, sent to ball 0's spot at 176,192, ends up clear of
        // ball 0.
        command("p 1 200 100 2 -1 -1 3 176 192");
        await(() -> !ball(2).isVisible());
        await(() -> ball(3).isVisible());
        assertEquals("200.0,100.0", ball(1).getPosition().toString());
        assertFalse(ball(3).overlapsWith(ball(0)));
        TokenRow row = find(table, TokenRow.class);
        BufferedImage image = new BufferedImage(200, row.getHeight(), BufferedImage.TYPE_INT_RGB);
        row.paint(image.getGraphics());
        // x=53 on the middle line lies inside slot 2 for a row radius such as 9.5: its center is
        // 9.5+2+2*21 = 53.5. The hidden ball 2 shows there in red.
        assertEquals(Color.red.getRGB(), image.getRGB(53, row.getHeight() / 2));
        command("h 3");
        await(() -> !ball(3).isVisible());
        // Putting ball 2 back on the table clears its slot to the row's background.
        command("p 2 300 200");
        await(() -> ball(2).isVisible());
        row.paint(image.getGraphics());
        assertEquals(row.getBackground().getRGB(), image.getRGB(53, row.getHeight() / 2));
    }

    @Test
    public void infoLabelShowsItsLinesUntilTheMouseMovesPastItsTime() throws Exception {
        // "|" splits the text into lines, so there are two highlights. A move right away keeps
        // them.
        command("i Hello|there");
        await(() -> field("highlights") != null);
        move(1, 1);
        assertEquals(2, ((Vector) field("highlights")).size());
        // "i Bye 0" replaces them with one line, and the next move removes highlights altogether.
        command("i Bye 0");
        await(() -> ((Vector) field("highlights")).size() == 1);
        move(2, 2);
        assertNull(field("highlights"));
    }

    @Test
    public void levelsWindowSendsTheLevelAndTheAnswerChangesTheMeter() throws Exception {
        // "e" with a word adds it to the title in brackets.
        command("e 0 Training");
        await(() -> frame.getTitle().equals("Billard - Practice [Training]"));
        Meter meter = find(table, Meter.class);
        assertEquals(0.05, meter.getPeak(), 1e-9);
        Button levels = find(frame, Button.class);
        levels.dispatchEvent(new ActionEvent(levels, ActionEvent.ACTION_PERFORMED, "Levels"));
        Frame window = null;
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals("Levels") && f.isShowing())
                window = f;
        // The Levels window holds two components. A press on the second sends "d 1".
        assertEquals(2, window.getComponentCount());
        mouse(window.getComponent(1), MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 5, 5);
        assertTrue(sent("d 1"));
        // The answer "d 0 1" moves the meter's zone, which shows as a new peak for the same level.
        command("d 0 1");
        await(() -> Math.abs(meter.getPeak() - 0.175) < 1e-9);
    }

    @Test
    public void helpOpensTheDecodedAddress() throws Exception {
        await(() -> field("helpAddress") != null);
        ActionLabel help = find(frame, ActionLabel.class);
        // Only a MOUSE_CLICKED event reaches ActionLabel's listener, so here a click is sent
        // rather than press and release.
        mouse(help, MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON1_MASK, 1, 1);
        assertEquals("https://billard.example/help page%", shown.firstElement());
    }

    @Test
    public void turnsRunOutWithTheirMessages() throws Exception {
        command("a 1 0");
        // With a 1 in the second token the turn runs out, sends "t" and shows " (0:01)" in the
        // title.
        await(() -> sent("t"));
        assertTrue(frame.getTitle().endsWith(" (0:01)"));
        command("b 1 0 32 32 672 352");
        await(() -> (Boolean) field("placingBall"));
        move(100, 100);
        // When placing runs out, the ball's last place from the mouse is sent.
        await(() -> sent("b 0 100.0 100.0"));
        command("b 1 0 32 32 672 352");
        // With no move at all, running out sends only "d".
        await(() -> sent("d"));
        command("l 1 1");
        // A choosing turn that runs out sends "x".
        await(() -> sent("x"));
    }

    @Test
    public void soundsReachTheHostOnlyWhenTheBoxIsChecked() throws Exception {
        command("p 0 440 192");
        // Ball 0 now stands near ball 1, so this shot hits a ball. The next "e" changes the title,
        // which shows the shot has been handled.
        command("s 0 300 1 0 -");
        command("e 0 one");
        await(() -> frame.getTitle().endsWith("[one]"));
        assertTrue(played.contains("sounds/cue_hard.au"));
        assertTrue(played.toString().contains("sounds/ball_"));
        played.clear();
        // With the box unchecked, the next shot's sounds never reach played.
        find(frame, Checkbox.class).setState(false);
        command("s 0 300 -1 0 -");
        command("e 0 two");
        await(() -> frame.getTitle().endsWith("[two]"));
        assertTrue(played.isEmpty());
    }

    @Test
    public void replayPlaysTheShotAndSendsNoResult() throws Exception {
        // A replayed shot moves ball 0 but no "s" line is sent.
        command("s 0 300 0 -1 -");
        command("e 0 done");
        await(() -> frame.getTitle().endsWith("[done]"));
        assertTrue(ball(0).getPosition().toArray()[1] < 150);
        assertFalse(sent.toString().contains("t test s"));
    }

    @Test
    public void closeAndEndStopTheTable() throws Exception {
        // "q" then "x" close the table's frame.
        command("q");
        command("x");
        await(() -> !frame.isDisplayable());
        game.stopSession();
        // After stopSession, the table's worker thread and the canvas ticker must both end within
        // a second.
        table.worker.join(1000);
        table.canvas.ticker.join(1000);
        assertFalse(table.worker.isAlive());
        assertFalse(table.canvas.ticker.isAlive());
    }
}
