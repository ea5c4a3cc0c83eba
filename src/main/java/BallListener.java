/**
 * Called with the index and the ball whose state just changed.
 */
public interface BallListener {
    void onBallChanged(int index, Ball ball);
}
