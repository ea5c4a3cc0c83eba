// The Cushion class represents a cushion in the game.
// It models a line segment given by a starting point and a delta vector, and keeps its end point.
//
public class Cushion {
    private Vector2 start, end, delta;
    
    private double length;

    // public constructor
    public Cushion(double x0, double y0, double x1, double y1) {
        super();

        start = new Vector2(new double[] { x0, y0 });
        delta = new Vector2(new double[] { x1 - x0, y1 - y0 });

        length = delta.length();
        // end is start plus delta, so this constructor gives back (x1, y1); e.g. (10, 20) to (30,
        // 20) has delta (20, 0).
        end = start.plus(delta);
    }

    // second public constructor
    public Cushion(double x0, double y0, Vector2 delta)
    {
        super();

        start = new Vector2(new double[] { x0, y0 });
        this.delta = delta;
        end = start.plus(this.delta);
    }

    // public accessor methods
    public Vector2 getStart() {
        return start;
    }

    public Vector2 getEnd() {
        return end;
    }

    public Vector2 getDelta() {
        return delta;
    }
}
