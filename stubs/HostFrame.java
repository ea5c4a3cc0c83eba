import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.util.Map;

// Stand-in for the host (the game site's client program): the window that the host gives the game,
// with the host's texts, its control panel, its view and its score display.
//
public class HostFrame extends Frame {
    public static final Map<Integer, String> TEXTS = Map.of(82, "Billard - ", 83, "Levels", 85, "Levels",
            89, "Power", 90, "Control", 91, "Sight", 92, "Spin", 93, "Luck");

    public final Map<Integer, String> texts = TEXTS;

    public final View[] views = { new View() };

    // the frame position: x in the low and y in the high 16 bits
    public int packedLocation;

    public String instanceId;

    public boolean mousePressed, embedded;

    private final Panel controlPanel = new Panel(new BorderLayout());

    private final Label score = new Label("Practice");

    public HostFrame() {
        super("Billard");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        packedLocation = screen.width / 2 + (screen.height / 2 << 16);
        controlPanel.add(BorderLayout.CENTER, views[0]);
        Panel inner = new Panel();
        inner.add(score);
        new Panel().add(inner);
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setMousePressed(boolean mousePressed) {
        this.mousePressed = mousePressed;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public Panel getControlPanel() {
        return controlPanel;
    }

    public Label getScoreComponent() {
        return score;
    }

    // the host's own view beside the game
    public static class View extends Label {
        public View() {
            super("Practice table", Label.CENTER);
        }

        public void resizeTo(int width, int height) {
            setPreferredSize(new Dimension(width, height));
        }
    }
}
