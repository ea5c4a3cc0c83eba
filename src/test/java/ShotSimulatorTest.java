/*
 * Tests ShotSimulator on a 704x384 table. table() builds balls of radius 9.5 at the given points,
 * six cushions with gaps at six pockets, and a listener that records each pocketed ball's index.
 * Tests run whole shots with runShot, or step one by hand with play. They then check the last
 * event mode (1 ball, 2 cushion, 4 pocket, as asserted here), ball states, the recorded path and
 * the serialized result.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Vector;
import org.junit.Test;

// The shot physics as PoolTable joins it: ShotSimulator with Ball, Cushion, Pocket and Vector2.
public class ShotSimulatorTest {
    /**
     * JUnit makes a new test instance per test, so this starts empty each time.
     */
    private final Vector pocketed = new Vector();

    // a 704x384 table with six cushions and six pockets, balls at the given places
    private ShotSimulator table(double... xy) {
        // Two numbers per ball, so the count of balls is half the arguments.
        ShotSimulator physics = new ShotSimulator();
        Ball[] balls = new Ball[xy.length / 2];
        for (int i = 0; i < balls.length; i++) {
            balls[i] = new Ball(9.5, Color.white, null, null, null);
            balls[i].setPosition(new Vector2(new double[] { xy[2 * i], xy[2 * i + 1] }));
            balls[i].setVisible(true);
        }
        physics.setBalls(balls);
        // The cushions stop short of the corners (32 to 60) and of the middle pockets at 352 (336
        // to 368), leaving the gaps where balls reach a pocket.
        physics.setCushions(new Cushion[] { new Cushion(60, 32, 336, 32), new Cushion(368, 32, 644, 32),
                new Cushion(672, 60, 672, 324), new Cushion(644, 352, 368, 352), new Cushion(336, 352, 60, 352),
                new Cushion(32, 324, 32, 60) });
        physics.setPockets(new Pocket[] { new Pocket(30, 30, 22), new Pocket(352, 26, 16), new Pocket(674, 30, 22),
                new Pocket(674, 354, 22), new Pocket(352, 358, 16), new Pocket(30, 354, 22) });
        physics.setSpin(123);
        physics.setFriction(12.3);
        physics.setListener((index, ball) -> pocketed.addElement(index));
        // An empty view, so shots repaint nothing.
        physics.setView(() -> {});
        return physics;
    }

    private static Vector2 direction(double x, double y) {
        return new Vector2(new double[] { x, y });
    }

    // the whole shot as PoolTable.playShot simulates it, recording the events
    private static Vector play(ShotSimulator physics, int ball, double power, Vector2 aim) {
        physics.getBalls()[ball].setMotion(power, 0, aim);
        physics.getBalls()[ball].setState(2);
        Vector events = new Vector();
        while (physics.hasMovingBalls()) {
            // Mode and indexes are stored as doubles plus 0.1. The serialize test shows them
            // coming out as the whole numbers 4 1 0.
            double[] event = { physics.nextEventTime(), physics.getMode() + 0.1, physics.getBallIndex() + 0.1, physics.getTargetIndex() + 0.1 };
            events.addElement(event);
            // Balls are moved to the event time before that event is collected.
            physics.advanceBalls(event[0]);
            physics.collectEvent(events);
        }
        return events;
    }

    @Test
    public void cueBallHitsObjectBall() {
        ShotSimulator physics = table(200, 192, 300, 192);
        physics.runShot(0, 200, 0, direction(1, 0), new Vector(), false);
        Ball cue = physics.getBalls()[0], object = physics.getBalls()[1];
        assertEquals(1, physics.getMode());
        assertTrue(object.isMoving());
        // The object ball leaves almost exactly along +x, the line between the two centers.
        assertTrue(object.getVelocity().toArray()[0] > 0.99);
        assertTrue(cue.getSlideSpeed() < object.getSlideSpeed());
    }

    @Test
    public void ballIntoPocketIsPottedAndReported() {
        // From 100,100 aimed at (-1,-1), the ball runs to the corner pocket at 30,30.
        ShotSimulator physics = table(100, 100);
        assertFalse(physics.runShot(0, 300, 0, direction(-1, -1), new Vector(), true));
        assertEquals(4, physics.getMode());
        assertFalse(physics.getBalls()[0].isVisible());
        assertEquals(0, pocketed.elementAt(0));
    }

    @Test
    public void ballComesBackOffTheCushionLine() {
        ShotSimulator physics = table(200, 200);
        Vector path = new Vector();
        physics.runShot(0, 300, 0, direction(0, -1), path, false);
        double[] hit = (double[]) path.lastElement();
        assertEquals(2, physics.getMode());
        assertEquals(200, hit[0], 1e-6);
        // The ball stops at the cushion line y=32 plus its radius: 32 + 9.5 = 41.5.
        assertEquals(32 + 9.5, hit[1], 1e-3);
        assertTrue(physics.getBalls()[0].getVelocity().toArray()[1] > 0);
    }

    @Test
    public void serializeGivesEventsAndPositions() {
        ShotSimulator physics = table(200, 200, 100, 100);
        String result = physics.serialize("s", " ", play(physics, 1, 300, direction(-1, -1)));
        // Worked result: "s", 1 event, event 4 1 0, ball 0 still at 200,200, and the pocketed ball
        // 1 given as -1 -1.
        assertEquals("s 1 4 1 0 200.0 200.0 -1 -1", result);
    }

    @Test
    public void previewPathRunsFromTheBallToWhereItStops() {
        ShotSimulator physics = table(200, 200);
        Vector path = new Vector();
        // Saving before runShot is what lets restoreBalls put the ball back afterwards.
        physics.saveBalls();
        // aimAt(0, 300, 200) from 200,200 points along +x, so the ball stops between 200 and 300
        // with y unchanged.
        assertTrue(physics.runShot(0, 50, 0, physics.aimAt(0, 300, 200), path, false));
        double[] start = (double[]) path.firstElement(), end = (double[]) path.lastElement();
        assertArrayEquals(new double[] { 200, 200 }, start, 0);
        assertTrue(end[0] > 200 && end[0] < 300);
        assertEquals(200, end[1], 1e-9);
        assertFalse(physics.getBalls()[0].isMoving());
        physics.restoreBalls();
        // a ball that starts rolling runs farther than one that skids first, and each restore gives the saved balls
        physics.runShot(0, 50, 50, physics.aimAt(0, 300, 200), path, false);
        // The only change from the run above is 50 in place of 0 in the third argument, and the
        // end point must lie more than one unit farther along.
        assertTrue(((double[]) path.lastElement())[0] > end[0] + 1);
        physics.restoreBalls();
        assertEquals("200.0,200.0", physics.getBalls()[0].getPosition().toString());
        // with no sight both estimates come to the ball's radius alone
        assertEquals(physics.estimateSpeed(item -> 0), physics.estimateSpin(item -> 0), 1e-9);
    }
}
