// The Pocket class is a circle on the table: a pocket, or the reach of a ball.
//
public class Pocket {
    private Vector2 center;

    private double radius;

    private int markerType = 0;

    public Pocket(Vector2 center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public Pocket(double x, double y, double radius) {
        // The coordinates are wrapped in a new two-component Vector2.
        this(new Vector2(new double[] { x, y }), radius);
    }

    public Vector2 getCenter() {
        return center;
    }

    /**
     * Returns the same stored vector as getCenter, so changes made through it move the pocket.
     */
    public Vector2 getPosition() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    // 0 for no marker, 1 for a red marker, or 2 for a white marker, as in Ball
    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    public boolean hasMarkerType(int type) {
        return markerType == type;
    }

    // distance from the center to the point (x, y)
    public double distanceTo(double x, double y) {
        // For example, with the center at (30, 30), the point (33, 34) lies at distance 5.
        return new Vector2(new double[] { x, y }).subtract(center).length();
    }
}
