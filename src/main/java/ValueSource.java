/**
 * Supplies a numeric value for a given item index, such as one bar.
 */
public interface ValueSource {
    double getValue(int item);
}
