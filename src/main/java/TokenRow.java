import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Vector;

// The TokenRow class shows the pocketed balls in a row, each in the slot of its index.
//
public class TokenRow extends Component implements BallListener {
    private int height, width;
    private double radius;
    private Vector balls = new Vector();

    public TokenRow(GameApplet applet, int height, int width, double radius) {
        this.height = height;
        this.width = width;
        this.radius = radius;
    }

    public void setSize(double radius) {
        this.radius = radius;
        repaint();
    }

    // draw the ball in slot index
    public void setBall(int index, Ball ball) {
        // A visible copy is kept, so later changes to the game's ball leave the token as it was.
        Ball token = ball.copy();
        token.setVisible(true);
        // Growing the Vector leaves any skipped slots null, and paint draws nothing for them.
        if (balls.size() <= index)
            balls.setSize(index + 1);
        balls.setElementAt(token, index);
        repaint();
    }

    public void onBallChanged(int index, Ball ball) {
        setBall(index, ball);
    }

    public void clearBall(int index) {
        // An index past the end is ignored rather than throwing.
        if (index < balls.size())
            balls.setElementAt(null, index);
        repaint();
    }

    public void clear() {
        balls.removeAllElements();
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    // the table does not clear behind its parts, so the row clears its slots itself
    public void paint(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getSize().width, getSize().height);
        for (int i = 0; i < balls.size(); i++) {
            Ball ball = (Ball) balls.elementAt(i);
            if (ball != null)
                ball.draw(g, radius + 2 + i * (2 * radius + 2), getSize().height / 2.0);
        }
    }
}
