import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

// The Meter class is the power bar: it shows the level of the stroke
// and the zone within which the stroke is clean.
//
public class Meter extends Component {
    private int height, width;
    private double level = 0, low = 0, high = 1;
    private boolean flashed = false;

    public Meter(GameApplet applet, int height, int width) {
        this.height = height;
        this.width = width;
    }

    // set the level, held within 0..1
    public void setLevel(double level) {
        // Out-of-range input is clamped, not rejected: setLevel(1.3) stores 1 and setLevel(-0.2)
        // stores 0.
        this.level = Math.max(0, Math.min(1, level));
        repaint();
    }

    public double getLevel() {
        return level;
    }

    // set the zone of the clean stroke
    public void setRange(double low, double high) {
        this.low = low;
        this.high = high;
        repaint();
    }

    // how far the level stands outside the zone, 0 inside it
    public double getPeak() {
        // For example, with the zone 0.2..0.4, a level of 0.1 gives 0.1 and a level of 0.5 gives
        // 0.1; any level inside the zone gives 0.
        return level < low ? low - level : level > high ? level - high : 0;
    }

    // show the bar red until reset
    public void flash() {
        flashed = true;
        repaint();
    }

    public void reset() {
        flashed = false;
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        Strings.paintBackground(g, d.width, d.height, ProbabilityBarPanel.woodColor, ProbabilityBarPanel.creamColor);
        g.setColor(Color.lightGray);
        // Zone and bar keep a 2-pixel inset on each side. With a width of 104, the span is 100
        // pixels, so low 0.25 starts the zone at x = 27.
        g.fillRect(2 + (int) (low * (d.width - 4)), 2, (int) ((high - low) * (d.width - 4)), d.height - 4);
        g.setColor(flashed ? Color.red : Color.blue);
        // The bar is 4 pixels shorter than the zone, so the zone stays visible above and below it.
        g.fillRect(2, 4, (int) (level * (d.width - 4)), d.height - 8);
    }
}
