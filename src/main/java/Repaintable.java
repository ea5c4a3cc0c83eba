/**
 * Anything that can be asked to redraw itself through repaint.
 */
public interface Repaintable {
    void repaint();
}
