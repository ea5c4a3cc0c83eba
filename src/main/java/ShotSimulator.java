import java.util.Enumeration;
import java.util.Vector;

// The ShotSimulator class simulates billard shots and other computations.
//
public class ShotSimulator implements ActionHost {
    // parse double value
    public static double parseDouble(String value) {
        return Double.valueOf(value);
    }

    // instance variables
    // physical constants
    private double radius = 9.5; // ball radius
    private double maxDistance = 100;
    private final double tableWidth = 660; // table width

    /**
     * Eleven entries over 0 to 1 in steps of 0.1; the friction table has 21 entries in steps of
     * 0.05.
     */
    private double lossTable[] = {
    0, .07, .17, .30, .45, .65, .95, 1.3, 1.7, 2.2, 2.8 };
    private double frictionTable[] = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.03, .06125, .125, .25, .5, 1. };

    private double lossFactor = .7;

    private Ball balls[]; // array of balls

    private Cushion cushions[]; // array of cushions

    private Pocket pockets[]; // array of pockets

    private Ball savedBalls[];

    private Vector2 startPoint = null, endPoint = null;

    private double cuePullBack = 0;

    // variable that store status of next event
    private int mode;

    private int ballIndex, targetIndex;

    // variables that store index of current next event
    private int bestBall, bestTarget;

    private int maxIterations = 50, maxSteps = 5;

    private BallListener listener;

    private Repaintable view;

    private double friction;

    private double spin;

    // public constructor
    public ShotSimulator() {
    }

    // public accessor methods

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public Ball[] getBalls() {
        return balls;
    }

    public void setBalls(Ball[] balls) {
        this.balls = balls;
        pushParamsToBalls();
    }

    public Ball[] getSavedBalls() {
        return savedBalls;
    }

    public Cushion[] getCushions() {
        return cushions;
    }

    public void setCushions(Cushion[] cushions) {
        this.cushions = cushions;
    }

    public Pocket[] getPockets() {
        return pockets;
    }

    public void setPockets(Pocket[] pockets) {
        this.pockets = pockets;
    }

    // public methods

    // run a shot of ball ballIndex until an event other than a ball state
    // change occurs
    // return true if the run ended with a ball state change to state 0
    // accumulate the positions of the ball to vector events
    // if updateView is true, notify the listener of pocketed balls
    public boolean runShot(int ballIndex, double speed, double spin, Vector2 direction, Vector events, boolean updateView) {
        events.removeAllElements();

        direction.scale(speed);

        // set the ball in motion
        getBalls()[ballIndex].setMotion(speed, spin, direction.copy());
        getBalls()[ballIndex].setState(2);

        events.addElement(getBalls()[ballIndex].getPosition().copy().toArray()); // add start

        boolean isStrike = false, isEnd = false;

        // the counter limits are checked, but the counter is never advanced
        for (int counter = 0; hasMovingBalls() && !isEnd && counter <= getMaxIterations() && counter <= getMaxSteps();) {
            double dt = nextEventTime(); // determine next event and update state
            advanceBalls(dt); // update ball status
            if ((getMode() != 5) || // event is not state change
                    (getTargetIndex() == 0) || (getTargetIndex() == 3)) { // or change to state 0 or 3
                events.addElement(getBalls()[ballIndex].getPosition().extend(1).toArray());
            }

            applyEvent(null,updateView); // apply event to new status

            // A change to a non-zero state keeps the run going; any other event ends it, and it
            // counts as a strike only when the ending event is a change to state 0.
            if ((getMode() == 5) && (getTargetIndex() != 0)) {
                continue;
            }

            if (getMode() == 5) {
                isStrike = true;
            }
            isEnd = true;
        }

        return isStrike;
    }

    // find time up to next event
    // by determining the time until the next ball will stop rolling
    // the time until the next two balls collide
    // the time until the next ball will hit table side
    // store state of next event in variables mode, ballIndex and target
    public double nextEventTime() {
        // Only a strictly shorter time replaces the best, so on ties the earlier check wins: stop,
        // cushion end point, cushion, pocket, ball collision.
        double t1, dt;
        dt = Double.POSITIVE_INFINITY;

        // Mode 0 means no event was found; dt then stays infinite and so does the returned time.
        setMode(0);
        if ((t1 = nextStopTime()) < dt) {
            setMode(5);
            // bestBall and bestTarget are shared by all searches, so they are copied right after
            // each one before the next search overwrites them.
            setBallIndex(bestBall);
            setTargetIndex(bestTarget);
            dt = t1;
        }
        if ((t1 = nextCushionPointTime()) < dt) {
            setMode(3);
            setBallIndex(bestBall);
            setTargetIndex(bestTarget);
            dt = t1;
        }
        if ((t1 = nextCushionTime()) < dt) {
            setMode(2);
            setBallIndex(bestBall);
            setTargetIndex(bestTarget);
            dt = t1;
        }
        if ((t1 = nextPocketTime()) < dt) {
            setMode(4);
            setBallIndex(bestBall);
            setTargetIndex(bestTarget);
            dt = t1;
        }
        // The collision search gets the best time so far as its bound.
        if ((t1 = nextBallCollisionTime(dt)) < dt) {
            setMode(1);
            setBallIndex(bestBall); setTargetIndex(bestTarget);
            dt = t1;
        }
        // allow for computation rounding errors
        if(dt < 1e-6){
            if(dt > 1e-8){
                return dt * .9;
            }else{
                return 0;
            }
        }else{
            return dt - 1e-7;
        }
    }

    private final double nextStopTime() {
        double dt, t1;
        dt = Double.POSITIVE_INFINITY;

        for (int i = 0; i < getBalls().length; i++) {
            if ((getBalls()[i] != null) && (getBalls()[i].isVisibleAndMoving())) {
                if ((t1 = getBalls()[i].timeToRest()) < dt) {
                    bestBall = i;
                    // For a stop event the target is the ball's solveCase, later applied as its
                    // new state.
                    bestTarget = getBalls()[i].solveCase;
                    dt = t1;
                }
            }
        }
        return dt;
    }

    private final double nextBallCollisionTime(double dt) {
        double dt1;
        dt1 = Double.POSITIVE_INFINITY;

        // Each unordered pair is tested once, with i below j.
        for (int i = getBalls().length - 1; i >= 0; i--) {
            for (int j = getBalls().length - 1; j > i; j--) {
                if ((getBalls()[i] != null) && (getBalls()[j] != null)) {
                    double t = getBalls()[i].timeToCollision(getBalls()[j], dt);
                    if (t < dt1) {
                        bestBall = i;
                        bestTarget = j; // remember best ball and target
                        dt1 = t; // and time until collision
                    }
                }
            }
        }
        return dt1;
    }

    private final double nextCushionTime() {
        double dt, t1;
        dt = Double.POSITIVE_INFINITY;

        for (int i = getBalls().length - 1; i >= 0; i--) {
            // With balls present, a null cushion array throws here.
            for (int j = getCushions().length - 1; j >= 0; j--) {
                if (getBalls()[i] != null) {
                    t1 = getBalls()[i].timeToWallHit(getCushions()[j]);
                    if (t1 < dt) {
                        dt = t1;
                        bestBall = i; // remember best ball and target
                        bestTarget = j; // and time until collision
                    }
                }
            }
        }
        return dt;
    }

    private final double nextCushionPointTime() {
        double dt, t1;
        dt = Double.POSITIVE_INFINITY;

        for (int i = getBalls().length - 1; i >= 0; i--) {
            for (int j = getCushions().length - 1; j >= 0; j--) {
                if (getBalls()[i] != null) {
                    t1 = getBalls()[i].timeToPointHit(getCushions()[j].getStart());
                    if (t1 < dt) {
                        dt = t1;
                        bestBall = i; // remember best ball and target
                        // The target encodes both cushion and end: 2j for the start, 2j + 1 for
                        // the end point; the end of cushion 3 is 7.
                        bestTarget = j << 1; // and time until collision
                    }
                    t1 = getBalls()[i].timeToPointHit(getCushions()[j].getEnd());
                    if (t1 < dt) {
                        dt = t1;
                        bestBall = i; // remember best ball and target
                        bestTarget = (j << 1) + 1; // and time until collision
                    }
                }
            }
        }
        return dt;
    }

    private final double nextPocketTime() {
        double dt, t1;
        dt = Double.POSITIVE_INFINITY;

        for (int i = getBalls().length - 1; i >= 0; i--) {
            for (int j = getPockets().length - 1; j >= 0; j--) {
                if (getBalls()[i] != null) {
                    if ((t1 = getBalls()[i].timeToCircleHit(getPockets()[j])) < dt) {
                        dt = t1;
                        bestBall = i; // remember best ball and target
                        bestTarget = j; // and time until collision
                    }
                }
            }
        }
        return dt;
    }

    // update all balls in time dt with velocties and positions shot
    public void advanceBalls(double dt) {
        for (int t = 0; t < getBalls().length; t++) {
            if (getBalls()[t] != null) {
                getBalls()[t].advance(dt);
            }
        }
    }

    // advance system to time of next event as defined by mode, ballIndex and
    // target
    private final int applyEvent(Object event, boolean updateView) {
        int result = 0; // return value

        // runShot passes null here; a Vector diverts to collectEvent, whose strength is discarded,
        // so the result is always 0.
        if (event instanceof Vector) {
            // only collect event parameters
            collectEvent((Vector) event);
        } else
            switch (getMode()) {
            case 1: // ball-to-ball collision
                getBalls()[getBallIndex()].collideWith(getBalls()[getTargetIndex()], getLossFactor());
                break;

            case 2: // ball-to-cushion collision
                getBalls()[getBallIndex()].bounceOffWall(getCushions()[getTargetIndex()]);
                break;

            case 3: // ball-to-point collision
                // Bit 0 picks start or end point and half the target gives the cushion, undoing
                // the encoding of nextCushionPointTime.
                if ((getTargetIndex() & 1) == 0) {
                    getBalls()[getBallIndex()].strikeFrom(getCushions()[getTargetIndex() / 2].getStart());
                } else {
                    getBalls()[getBallIndex()].strikeFrom(getCushions()[getTargetIndex() / 2].getEnd());
                }
                break;

            case 4: // pocket collision
                getBalls()[getBallIndex()].reset();
                // listener is needed only when updateView is true, but view is repainted on every
                // pocket event and must always be set.
                if (updateView)
                    listener.onBallChanged(getBallIndex(), getBalls()[getBallIndex()]);
                view.repaint();
                break;

            case 5: // ball state transition
                getBalls()[getBallIndex()].setState(getTargetIndex());
                break;
            }

        return result;
    }

    // saves all balls
    public void saveBalls() {
        int t;
        if ((savedBalls == null) || (savedBalls.length != balls.length)) {
            savedBalls = new Ball[balls.length];
        }
        // Swaps arrays so the saved set keeps the current ball objects and simulation continues on
        // copies; the saved array is reused when the length matches.
        Ball temp[] = savedBalls;
        savedBalls = balls;
        balls = temp;

        for (t = 0; t < balls.length; t++) {
            balls[t] = (savedBalls[t] == null) ? null : savedBalls[t].copy();
        }
    }

    // restores balls previously stored in system
    public void restoreBalls() {
        // Does nothing if nothing was saved or the ball count changed; copies again so the same
        // saved set can be restored repeatedly.
        if ((savedBalls == null) || (savedBalls.length != balls.length))
            return;
        for (int t = 0; t < balls.length; t++) {
            balls[t] = (savedBalls[t] == null) ? null : savedBalls[t].copy();
        }
    }

    // called when next event occurs
    // accumulates event parameters on event vector
    // returns the strength of the event (0, 1 or 2)
    public int collectEvent(Vector event) {
        int result = 0; // return value

        // Strength from the value the hit returns: ball collision gives 1 from 20 and 2 from 400,
        // cushion or end point gives 1 from 50; pocket and state events stay 0.
        switch (getMode()) {
        case 1: // ball-to-ball collision
            double v = getBalls()[getBallIndex()].collideWith(getBalls()[getTargetIndex()], getLossFactor());

            event.addElement(getBalls()[getBallIndex()].copy());
            event.addElement(getBalls()[getTargetIndex()].copy());

            if (v >= 400) {
                result = 2;
            } else if (v >= 20) {
                result = 1;
            }
            break;

        case 2: // ball-to-cushion collision
            double v1 = getBalls()[getBallIndex()].bounceOffWall(getCushions()[getTargetIndex()]);

            if (v1 >= 50) {
                result = 1;
            }

            event.addElement(getBalls()[getBallIndex()].copy());
            break;

        case 3: // ball-to-point collision
            if ((getTargetIndex() & 1) == 0) {
                v1 = getBalls()[getBallIndex()].strikeFrom(getCushions()[getTargetIndex() / 2].getStart());
            } else {
                v1 = getBalls()[getBallIndex()].strikeFrom(getCushions()[getTargetIndex() / 2].getEnd());
            }
            if (v1 >= 50) {
                result = 1;
            }
            event.addElement(getBalls()[getBallIndex()].copy());
            break;

        case 4: // pocket collision
            getBalls()[getBallIndex()].reset();
            break;

        case 5: // ball state transition
            getBalls()[getBallIndex()].setState(getTargetIndex());
            break;
        }

        return result;
    }

    public double estimateSpeed(ValueSource source) {
        // With radius 9.5 and width 660 this is 2 * (table * 660 + 9.5); a value of 50 reads 0.65
        // from the loss table, giving 877 and speed sqrt(877 * friction).
        double ideal = 2 * (interpolate(getLossTable(), source.getValue(2) / getMaxDistance()) + getRadius() / getTableWidth()) * getTableWidth();

        return Math.sqrt(ideal * getFriction());
    }

    public double estimateSpin(ValueSource source) {
        // The friction table is 0 below 70, so such values give ideal 19 and spin sqrt(19 *
        // friction).
        double ideal = 2 * (interpolate(getFrictionTable(), source.getValue(2) / getMaxDistance()) + getRadius() / getTableWidth()) * getTableWidth();

        return Math.sqrt(ideal * getFriction());
    }

    // compute the direction from ball ballIndex to the given position
    public Vector2 aimAt(int ballIndex, double x, double y) {
        // The ball position is truncated to whole numbers before the difference is taken.
        int pos[] = getBalls()[ballIndex].getPosition().toIntArray();
        Vector2 pos1 = Vector2.parse("" + (x - pos[0]) + StringTable.get(17526) + (y - pos[1]));

        // A zero difference is returned unscaled.
        if (pos1.isNonZero())
            pos1.setLength(1);

        // remember the line from the ball to the position
        setStartPoint(getBalls()[ballIndex].getPosition().copy());
        // The end point holds the unit direction, not the aimed-at position.
        setEndPoint(pos1.copy());

        return pos1;
    }

    // public constants
    public double getTableWidth() {
        return tableWidth;
    }

    public double[] getLossTable() {
        return lossTable;
    }

    public double[] getFrictionTable() {
        return frictionTable;
    }

    public double getMaxDistance() {
        return maxDistance;
    }

    // return true if at least one ball is moving
    public boolean hasMovingBalls() {
        for (int i = 0; i < getBalls().length; i++)
            if ((getBalls()[i] != null) && (getBalls()[i].isVisibleAndMoving()))
                return true;
        return false;
    }

    private final double interpolate(double table[], double value) {
        if (table == null)
            return 0;
        // Values outside 0 to 1 are clamped to the first or last entry.
        if (value <= 0)
            return table[0];
        if (value >= 1)
            return table[table.length - 1];

        // Linear interpolation over evenly spaced entries; 11 entries give steps of 0.1, so 0.55
        // lies halfway between 0.65 and 0.95, giving 0.8.
        double width = 1 / (double) (table.length - 1); // width of single step

        int index = (int) (value / width);
        double remainder = value - width * index;

        return (table[index] * (width - remainder) + table[index + 1] * remainder) / width;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setBallIndex(int ballIndex) {
        this.ballIndex = ballIndex;
    }

    public int getBallIndex() {
        return ballIndex;
    }

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public void setLossFactor(double lossFactor) {
        this.lossFactor = lossFactor;
    }

    public double getLossFactor() {
        return lossFactor;
    }

    public void setStartPoint(Vector2 startPoint) {
        this.startPoint = startPoint;
    }

    public Vector2 getStartPoint() {
        return startPoint;
    }

    public void setEndPoint(Vector2 endPoint) {
        this.endPoint = endPoint;
    }

    public Vector2 getEndPoint() {
        return endPoint;
    }

    public void setCuePullBack(double cuePullBack) {
        this.cuePullBack = cuePullBack;
    }

    public double getCuePullBack() {
        return cuePullBack;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public int getMaxSteps() {
        return maxSteps;
    }

    public void setListener(BallListener listener) {
        this.listener = listener;
    }
    
    public void setView(Repaintable view) {
        this.view = view;
    }
    
    public String serialize(String type, String separator, Vector motions) {
        String shot = "";

        int num = 0;
        StringBuffer shots = new StringBuffer(500);
        
        // At most 1000 moves are written; entries of mode 5 are skipped, and entries that are not
        // double arrays of length 4 or more are dropped without notice.
        for (Enumeration eval = motions.elements(); eval.hasMoreElements()
                && (num < 1000);) {
            try {
                double val[] = (double[]) eval.nextElement();
                int mode = (int)val[1];
                if (mode != 5) {
                    shots.append(separator)
                    .append(mode)
                    .append(separator)
                    .append((int)val[2])
                    .append(separator)
                    .append((int)val[3]);
                    num++;
                }
            } catch (Exception e) {
            }
        }
        
        // Layout: type, count, then mode and two truncated values per move, then x and y of every
        // ball; hidden or missing balls write a fixed pair.
        shot = type + separator + num + (shots != null ? shots.toString() : "");

        // append the position of each ball
        double pos[];
        for (int t = 0; t < getBalls().length; t++) {
            if ((getBalls()[t] == null) || (!getBalls()[t].isVisible())) {
                shot += separator + StringTable.get(18571) + separator + StringTable.get(18571);
            } else {
                pos = getBalls()[t].getPosition().toArray();
                shot += separator + pos[0] + separator + pos[1];
            }
        }
        return shot;
    }

    public double getFriction() {
        return friction;
    }

    public void reset() {
    }

    public void setFriction(double friction) {
        this.friction = friction;
        pushParamsToBalls();
    }

    public void setSpin(double spin) {
        this.spin = spin;
        pushParamsToBalls();
    }

    private final void pushParamsToBalls() {
        // balls must be set before setFriction or setSpin; setBalls pushes the current friction
        // and spin to each new ball.
        for (int t = 0; t < balls.length; t++) {
            if (balls[t] != null) {
                balls[t].setRotationalInertia(getFriction());
                balls[t].setMass(getSpin());
            }
        }
    }

    public double getSpin() {
        return spin;
    }
}
