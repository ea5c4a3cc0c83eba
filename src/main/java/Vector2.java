import java.util.StringTokenizer;

// The Vector2 class is a vector of n doubles.
// add, subtract, scale and setLength change the vector itself and return it;
// plus, minus, scaled, times, withLength, copy, perpendicular and extend return a new one.
//
public class Vector2 {
    private double[] values;

    public Vector2(int n) {
        values = new double[n];
    }

    public Vector2(double[] values) {
        // Wraps the given array without copying it, so later writes to the array change the
        // vector.
        this.values = values;
    }

    // parse a vector from its components separated by StringTable.get(17526)
    public static Vector2 parse(String s) {
        // Each token is trimmed. An empty string gives a zero-length vector, and a non-numeric
        // token throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(s, StringTable.get(17526));
        double[] v = new double[st.countTokens()];
        for (int i = 0; i < v.length; i++)
            v[i] = Double.parseDouble(st.nextToken().trim());
        return new Vector2(v);
    }

    public Vector2 add(Vector2 v) {
        for (int i = 0; i < values.length; i++)
            values[i] += v.values[i];
        return this;
    }

    public Vector2 subtract(Vector2 v) {
        for (int i = 0; i < values.length; i++)
            values[i] -= v.values[i];
        return this;
    }

    public Vector2 scale(double f) {
        for (int i = 0; i < values.length; i++)
            values[i] *= f;
        return this;
    }

    // scale to the given length; a negative length reverses the vector, a zero vector stays as it is
    public Vector2 setLength(double length) {
        double l = length();
        // For example, (3, 4) has length 5, and setLength(10) scales it by 2 to give (6, 8).
        return l == 0 ? this : scale(length / l);
    }

    public Vector2 plus(Vector2 v) {
        return copy().add(v);
    }

    public Vector2 minus(Vector2 v) {
        return copy().subtract(v);
    }

    public Vector2 scaled(double f) {
        return copy().scale(f);
    }

    public Vector2 times(double f) {
        return scaled(f);
    }

    public Vector2 withLength(double length) {
        return copy().setLength(length);
    }

    public Vector2 copy() {
        return new Vector2(values.clone());
    }

    public Vector2 perpendicular() {
        // Uses only the first two components and turns them a quarter turn: (1, 2) gives (-2, 1).
        return new Vector2(new double[] { -values[1], values[0] });
    }

    // a copy with n more components, set to 0
    public Vector2 extend(int n) {
        double[] v = new double[values.length + n];
        System.arraycopy(values, 0, v, 0, values.length);
        return new Vector2(v);
    }

    public double dot(Vector2 v) {
        double sum = 0;
        for (int i = 0; i < values.length; i++)
            sum += values[i] * v.values[i];
        return sum;
    }

    public double lengthSquared() {
        return dot(this);
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public boolean isNonZero() {
        return lengthSquared() != 0;
    }

    // the vector's own array
    public double[] toArray() {
        // Writes to the returned array change the vector.
        return values;
    }

    public int[] toIntArray() {
        int[] v = new int[values.length];
        for (int i = 0; i < values.length; i++)
            v[i] = (int) Math.round(values[i]);
        return v;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < values.length; i++)
            b.append(i == 0 ? "" : StringTable.get(17526)).append(values[i]);
        return b.toString();
    }
}
