import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Represents a circular object in motion. Tracks both translational and rotational motion. A ball may be stationary, rolling, or skidding. See setMotion(), advance(), collideWith(), and strikeFrom().
 */
public class Ball {
    static public double PI = Math.PI;

    /**
     * Static fields initialize in textual order, so PI above is already set when these run.
     * squareRoot() is the Newton method below. The values are about 7.025 and 14.050.
     */
    static public final double slideSpinFactor = squareRoot(1.25) * 2 * PI;
    static public final double rollSpinFactor = squareRoot(5.0) * 2 * PI;

    static public Image redMarkerImage = null;
    static public Image whiteMarkerImage = null;

    private Color outlineColor = Color.black;
    private Color fillColor;
    private double radius;
    private int pixelRadius;
    private Vector2 velocity;
    private double tangentSpeed;
    private double spinSpeed;
    private Vector2 position;
    private int motionState = 0;
    private Image image = null;
    private Image spinImage = null;
    private ImageObserver imageObserver = null;
    private boolean visible = false;
    private boolean enabled = false;
    private int markerType = 0;
    /**
     * An arbitrary identification string.
     */
    public String label = "";

    public double mass = 123.0;
    public double rotationalInertia = 12.3;

    /**
     * Holds the {x, y} coordinates returned by positionAt().
     */
    double[] resultBuffer = new double[2];

    /**
     * Updated by drawAt() and drawAtTimeIf() with the screen coordinates and size of this ball.
     */
    public int[] screenBounds = new int[3];

    /**
     * The case that produced the result of the last call to timeToRest().
     */
    public int solveCase = 0;

    /**
     * Creates an invisible Ball object with no marker, no label, and no initial motion. See particularly setImage(), setMotion(), and setVisible().
     * @param radius the radius of the new Ball, in coordinate units (pixels)
     * @param fillColor the Color of the new Ball; used only if the new Ball has no Image
     * @param image an Image to be drawn for this Ball; may be null if drawAt() calls will be filling a circle
     * @param spinImage an Image drawn over image when drawing is forced; may be null
     * @param imageObserver the java.awt.ImageObserver for any Image object drawn by this Ball; may be null if image is null
     */
    public Ball(double radius, Color fillColor, Image image, Image spinImage, ImageObserver imageObserver) {
        this.radius = radius;
        // This rounds half up for non-negative radii: 10.5 gives 11, 10.4 gives 10.
        this.pixelRadius = (int)(radius + 0.5);
        this.fillColor = fillColor;
        this.image = image;
        this.spinImage = spinImage;
        this.imageObserver = imageObserver;
        this.visible = false;
        this.enabled = false;
        this.markerType = 0;
        this.velocity = new Vector2(2);
        this.tangentSpeed = 0.0;
        this.spinSpeed = 0.0;
        this.position = new Vector2(2);
        }

    /**
     * Sets the Image responsible for drawing this Ball. If this Ball has no Image, it will instead be drawn as a colored circle.
     * @param image the new Image for this Ball, or null to use Color-filled circles
     */
    public void setImage(Image image) {
        this.image = image;
        }

    /**
     * Sets whether a small marker is drawn for this Ball.
     * @param markerType 0 for no marker, 1 for a red marker, or 2 for a white marker
     */
    public void setMarkerType(int markerType) {
        this.markerType = markerType;
        }

    /**
     * Tells whether a particular type of marker is set for this Ball.
     * @param type the marker type to seek, as defined by setMarkerType()
     * @return true if that particular marker type is set
     */
    public boolean hasMarkerType(int type) {
        if (this.markerType==type)
            return true;
        return false;
        }

    /**
     * Sets whether this Ball is an enabled user interaction target.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        }

    /**
     * Reports whether this Ball is an enabled user interaction target.
     * @return the enabled flag
     */
    public boolean isEnabled() {
        return this.enabled;
        }

    /**
     * Returns a copy of this Ball, including copied vectors and the label, but sharing the same images.
     */
    public Ball copy() {
        Ball ball = new Ball(this.radius, this.fillColor, this.image, this.spinImage, this.imageObserver);
        ball.label = this.label;
        // setState() runs while the copy's speeds are still zero. Its adjustments (copying tangent
        // into spin, clamping, flipping the direction) therefore have no effect, and setMotion()
        // then installs the exact speeds. Reversing the two calls would let setState() alter them.
        ball.setState(this.motionState);
        ball.setVisible(this.visible);
        // With both speeds zero, setMotion() resets the state to 0 and keeps the copy's default
        // direction instead of the copied one.
        ball.setMotion(this.tangentSpeed, this.spinSpeed, this.velocity.copy());
        ball.setPosition(this.position.copy());
        ball.setMarkerType(this.markerType);
        ball.setEnabled(this.enabled);
        ball.setRotationalInertia(this.getRotationalInertia());
        ball.setMass(this.getMass());
        // solveCase, screenBounds and resultBuffer are not copied; the copy starts with its own
        // arrays.
        return ball;
        }

    /**
     * Clears all motion for this Ball. No effect on position.
     */
    public void resetMotion() {
        tangentSpeed = 0.0;
        spinSpeed = 0.0;
        this.motionState = 0;
        }

    /**
     * Clears all motion for this Ball, sets any marker to "none", and sets invisibility. Position will not be affected.
     */
    public void reset() {
        resetMotion();
        setMarkerType( 0 );
        this.visible = false;
        }

    /**
     * Moves the Ball along its direction of travel, decelerating by the friction rate of the current motion state, and updates the tangent and spin speeds accordingly.
     * @param time the number of seconds that have passed since the last call to advance() or to any function that initializes motion
     */
    public void advance(double time){
        if (isMoving()) {
            // advance() never changes motionState. A step must end at or before timeToRest(), and
            // the state must be renewed there; otherwise the speeds keep changing at the old rate
            // past the transition.
            double friction = getFrictionRate();

            Vector2 delta = velocity.scaled(tangentSpeed * time);
            if (time > 0.0) {
                // This is skipped at time zero, where an infinite friction rate in state 0 would
                // make 0·∞ a NaN. In backspin skidding friction speeds the ball up, so the term is
                // added.
                Vector2 spinDelta = velocity.scaled(friction * time * time / 2);
                if (this.motionState == 3)
                    delta.add(spinDelta);
                else
                    delta.subtract(spinDelta);
             }
            this.position.add(delta);

            switch (this.motionState) {
                case 1: //Rolling
                    tangentSpeed -= friction * time;
                    spinSpeed = tangentSpeed;
                    break;
                case 2: //Forward skidding
                    tangentSpeed -= friction * time;
                    // A forward skid closes the gap between tangent and spin speed at mass·(1 +
                    // slideSpinFactor). timeToRest() divides by the same rate.
                    spinSpeed += friction * time * slideSpinFactor;
                    break;
                case 3: //Backspin skidding
                    tangentSpeed += friction * time;
                    // In backspin the tangent speed rises and the spin falls, so spin − tangent
                    // shrinks at mass·(1 + rollSpinFactor).
                    spinSpeed -= friction * time * rollSpinFactor;
                    break;
                case 4: //Topspin skidding
                    tangentSpeed -= friction * time;
                    spinSpeed += friction * time * rollSpinFactor;
                    break;
                }
            }
        }

    /**
     * Advances the present position as in advance() without regard to issues of rotation, using the given constant deceleration. No bounds-checking is performed.
     */
    public void applyTangentialStep(double timeStep, double accelConst) {
        Vector2 delta = velocity.scaled(tangentSpeed * timeStep);
        // As in advance(), the quadratic term is skipped for a zero or negative step.
        if (timeStep>0.0)
            delta.subtract(velocity.scaled(accelConst * timeStep * timeStep / 2));
        position.add(delta);
        tangentSpeed -= accelConst * timeStep;
        }

    /**
     * Sets the motion state without regard for past values. For state 0, all motion is cleared. For state 1 (rolling), the tangent speed is copied into the spin speed. For forward skidding (state 2), the spin speed is set to zero if it was negative, and for backspin (state 3), the tangent speed is set to zero if it was negative and a negative spin is turned positive by reversing the direction of travel.
     */
    public void setState(int state) {
        switch (state) {
            case 0: //unmoving
                resetMotion();
                break;
            case 1: //rolling
                this.spinSpeed = this.tangentSpeed;
                break;
            case 2: //forward skidding
                if (this.spinSpeed<0)
                    this.spinSpeed = 0.0;
                break;
            case 3: //backspin skidding, tangent speed and spin speed both non-negative
                if (this.tangentSpeed<0)
                    this.tangentSpeed = 0.0;
                if (this.spinSpeed<0) {
                    this.velocity.scale(-1);
                    this.spinSpeed = -this.spinSpeed;
                    }
                break;
            }
        this.motionState = state;
        }

    /**
     * Returns the radius of the Ball, as specified in the constructor.
     * @return the radius of the Ball
     */
    public double getRadius(){
        return this.radius;
        }

    /**
     * Reports whether this Ball is visible and moving.
     * @return true if isVisible() and isMoving() are both true
     */
    public boolean isVisibleAndMoving() {
        if (this.visible)
            return isMoving();
        return false;
        }

    /**
     * Reports whether this Ball, whether or not it is visible on screen, is translating or rotating or both.
     * @return true if the tangent speed or the spin speed is non-zero
     */
    public boolean isMoving() {
        if (this.tangentSpeed!=0 || this.spinSpeed!=0)
            return true;
        return false;
        }

    /**
     * Reports whether this Ball has been marked as visible.
     * @return true if setVisible(true) was called and has not since been nullified by setVisible(false) or reset()
     */
    public boolean isVisible() {
        return this.visible;
        }

    /**
     * Sets the visibility indicator for this Ball.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        }

    /**
     * Returns the unit vector in the direction of Ball travel.
     * @return the direction vector of this Ball, not a copy
     */
    public Vector2 getVelocity() {
        return this.velocity;
        }

    /**
     * Returns the translational speed along the direction of travel.
     */
    public double getSlideSpeed() {
        return this.tangentSpeed;
        }

    /**
     * Returns the rotational spin of this ball, as set in advance() and setMotion().
     */
    public double getSpinSpeed() {
        return this.spinSpeed;
        }

    /**
     * Returns a numeric indicator of the rolling/sliding state of this ball. See setState() for details.
     * @return 0 for a completely stationary ball, 1 for a purely rolling ball, 2 for a forward skidding ball, 3 for a skidding ball with backspin, or 4 for a skidding ball with topspin
     */
    public int getState() {
        return this.motionState;
        }

    /**
     * Provides for a specific combination of translational and rotational speeds. If both speeds are zero, all motion is cleared instead.
     * @param tangentSpeed the translational speed of the new motion state
     * @param spinSpeed the rotational speed of the new motion state
     * @param newVelocity a vector indicating the line of travel; it is set to unit length and stored
     */
    public void setMotion(double tangentSpeed, double spinSpeed, Vector2 newVelocity){
        if (tangentSpeed==0.0 && spinSpeed==0.0)
            resetMotion();
        else {
            // motionState is left as it was, so setState() or normalizeState() must follow to
            // match the new speeds.
            this.velocity = newVelocity.setLength(1);
            this.tangentSpeed = tangentSpeed;
            this.spinSpeed = spinSpeed;
            }
        }

    /**
     * Returns a vector to the center of this Ball.
     */
    public Vector2 getPosition() {
        return this.position;
        }

    /**
     * Moves this Ball to a new center point.
     * @param position the vector to be stored as the new position
     */
    public void setPosition(Vector2 position) {
        this.position = position;
        }

    /**
     * Chooses the motion state that matches the current tangent and spin speeds, clearing all motion if both are nearly zero.
     */
    public void normalizeState() {
        // The tests run in order, so a spin within 1e-7 of the tangent speed counts as rolling
        // before the skid tests. Examples with tangent 2: spin 1 gives state 2, spin −1 gives
        // state 4, spin 3 gives state 3. Finite speeds always match some branch. A NaN speed
        // matches none and leaves the state unchanged.
        if ((tangentSpeed < 0.0000001) && (spinSpeed < 0.0000001) && (spinSpeed > -0.0000001))
            resetMotion();
        else if ((spinSpeed + 0.0000001 > tangentSpeed) && (spinSpeed - 0.0000001 < tangentSpeed))
            setState(1);
        else if (((spinSpeed >= -0.0000001) && (spinSpeed < tangentSpeed)))
            setState(2);
        else if (spinSpeed < 0)
            setState(4);
        else if (spinSpeed > tangentSpeed)
            setState(3);
        }

    /**
     * Returns the deceleration rate for the current motion state: the rotational inertia when rolling, the mass when skidding, or positive infinity otherwise.
     */
    public double getFrictionRate() {
        switch (this.motionState) {
            case 1: //Rolling
                // With the defaults, skidding decelerates ten times faster than rolling: 123.0
                // against 12.3.
                return getRotationalInertia();
            case 2: //Forward skidding
            case 3: //Backspin skidding
            case 4: //Topspin skidding
                return getMass();
            }
        // If nonzero speeds are left in state 0, this infinite rate makes the projections infinite
        // or NaN.
        return Double.POSITIVE_INFINITY;
        }

    /**
     * Projects the center position of this ball after a specified time, given the current motion state and motion parameters.
     * @return a projected position {x, y}, either in resultBuffer or in the position vector's own array; the caller must not modify the result
     */
    public double[] positionAt(double time) {
        if (!(isMoving() && time>0))
            return this.position.toArray();

        double[] vel = this.velocity.toArray();
        double[] pos = this.position.toArray();
        // The result is meaningful only up to timeToRest(). The quadratic is not clamped at zero
        // speed, and the state does not change here. In backspin skidding (state 3) friction adds
        // speed. Example: speed 100, rolling rate 12.3, t = 2 gives travel (100 − 12.3)·2 = 175.4.
        double decelRate = getFrictionRate() * (this.motionState == 3 ? 1 : -1);

        this.resultBuffer[0] = vel[0] * (tangentSpeed + decelRate * time / 2) * time + pos[0];
        this.resultBuffer[1] = vel[1] * (tangentSpeed + decelRate * time / 2) * time + pos[1];

        return resultBuffer;
        }

    /**
     * Returns the squared distance between the centers of this Ball and newBall after timeStep seconds of projected travel.
     */
    private final double distanceSquaredAt(Ball newBall, double timeStep) {
        // Each ball has its own resultBuffer, so coord1 stays valid through the second call. Two
        // positionAt() calls on the same ball would share one array.
        double[] coord1 = positionAt(timeStep);
        double[] coord2 = newBall.positionAt(timeStep);
        double xd = coord1[0] - coord2[0];
        double yd = coord1[1] - coord2[1];
        return xd*xd + yd*yd;
        }

    /**
     * Searches between two given times by half-stepping for the last time at which the squared distance between the balls still exceeds radiusSquaredSum.
     * @param startTime the early candidate for time of collision
     * @param endTime the late candidate for time of collision
     * @param radiusSquaredSum the squared sum of the radii
     * @return the approximate time of collision, or positive infinity if the balls are already in contact at startTime
     */
    private final double bisectCollisionTime(Ball newBall, double startTime, double endTime, double radiusSquaredSum) {
        double minBracket = startTime;
        double maxBracket = endTime;
        double lastBracketCenter, bracketCenter;

        // The bracket start must be outside contact. A start already within contact returns
        // infinity rather than a time.
        if (distanceSquaredAt(newBall, minBracket) <= radiusSquaredSum)
            return Double.POSITIVE_INFINITY;

        lastBracketCenter = minBracket;

        while (minBracket!=maxBracket) {
            bracketCenter = (minBracket + maxBracket) / 2;
            // A repeated midpoint means the bracket can no longer be split in double precision,
            // which ends the search.
            if (bracketCenter==lastBracketCenter)
                break;
            lastBracketCenter = bracketCenter;

            if (distanceSquaredAt(newBall, bracketCenter) <= radiusSquaredSum)
                maxBracket = bracketCenter;
            else
                minBracket = bracketCenter;
            }
        // minBracket is always a time at which the balls are still apart. The returned time is
        // therefore just before contact and never leaves them overlapping.
        return minBracket;
        }

    /**
     * Determines the coefficients of a fourth-degree polynomial that equals the square of the time-variable distance between two balls. See timeToCollision() for usage.
     * @param newBall another ball to compare to this one
     * @return an array of polynomial coefficients of degree 4, 3, 2, 1, and 0, in descending order
     */
    private final double[] collisionCoefficients(Ball newBall) {
        // The friction sign is the reverse of positionAt(). Here each position is modelled as p +
        // v(s·t − d·t²/2), so a positive d decelerates and the negated backspin rate accelerates.
        // canCollideWithin() uses the same convention.
        double decelRate = getFrictionRate() * (this.motionState == 3 ? -1 : 1);
        double newDecelRate = newBall.getFrictionRate() * (newBall.getState() == 3 ? -1 : 1);
        double newTangentSpeed = newBall.getSlideSpeed();
        double[] vel = this.velocity.toArray();
        double vx = vel[0], vy = vel[1];
        vel = newBall.getVelocity().toArray();
        double newVx = vel[0], newVy = vel[1];
        double[] sepVector = this.position.minus(newBall.getPosition()).toArray();
        double xSep = sepVector[0], ySep = sepVector[1];
        double[] coeffs = new double[5];

        // Let A = v·d − v'·d' and B = v·s − v'·s'. The separation is sep + B·t − A·t²/2. Squaring
        // gives |A|²/4 for t⁴, −A·B for t³, |B|² − sep·A for t², 2·sep·B for t and |sep|² for the
        // constant. The |v|² products equal 1 for unit directions.
        coeffs[0] = (
            (vy*vy + vx*vx)*decelRate*decelRate/4 -
            (vx*newVx + vy*newVy)*decelRate*newDecelRate/2 +
            (newVy*newVy + newVx*newVx)*newDecelRate*newDecelRate/4
            );
        coeffs[1] = (
            ((newVy*vy + newVx*vx)*decelRate - (newVy*newVy + newVx*newVx)*newDecelRate)*newTangentSpeed +
            ((vy*newVy + vx*newVx)*newDecelRate - (vx*vx + vy*vy)*decelRate)*tangentSpeed
            );
        coeffs[2] = (
            (newVy*ySep + newVx*xSep)*newDecelRate -
            (vy*ySep + vx*xSep)*decelRate +
            (newVx*newVx + newVy*newVy)*newTangentSpeed*newTangentSpeed -
            (vx*newVx + vy*newVy)*2*tangentSpeed*newTangentSpeed +
            (vx*vx + vy*vy)*tangentSpeed*tangentSpeed
            );
        coeffs[3] = (
            2*tangentSpeed*(vx*xSep + vy*ySep) -
            2*newTangentSpeed*(newVx*xSep + newVy*ySep)
            );
        coeffs[4] = xSep*xSep + ySep*ySep;

        return coeffs;
        }

    /**
     * Returns an array of coefficients representing the derivative of the given polynomial. If only a constant is passed in, a null result is given.
     * @param coeffs polynomial coefficients of any degree, in descending order
     * @return a set of polynomial coefficients one degree lower than the input array, in descending order
     */
    private final double[] derivative(double[] coeffs) {
        double[] result = null;
        int power;

        if ((power = coeffs.length)<=1)
            return result;

        power--;
        result = new double[power];
        // Each coefficient is multiplied by its power, counting down: a quartic {a, b, c, d, e}
        // gives {4a, 3b, 2c, d}.
        for (int index = 0; index < result.length; index++)
            result[index] = coeffs[index] * power--;
        return result;
        }

    /**
     * Returns a two-element array that encodes a cube root of a given complex number, found in trigonometric form.
     * @param z an array encoding the real and imaginary parts of a complex number z
     * @return a double[] array representing a value w such that w*w*w==z
     */
    private final double[] complexCubeRoot(double[] z) {
        double[] root = new double[2]; //0=real part, 1=imaginary part
        double mod2 = z[0]*z[0] + z[1]*z[1];

        // A zero input skips this block and leaves the root at {0, 0}.
        if (mod2>0) {
            double mod = squareRoot(mod2);
            if (z[1] >= 0) {
                // The real part is cos(φ/3), where φ is the angle of z. By the triple-angle
                // identity it satisfies 4c³ − 3c = cos φ. For φ in [0, π], φ/3 lies in [0, π/3],
                // so the cosine lies between 0.5 and 1.0.
                root[0] = bisectRoot(z[0]/mod,  0.5, 1.0);
                root[1] = squareRoot(1.0 - root[0]*root[0]);
                }
            else {
                // For a negative imaginary part the angle is taken in (π, 2π). Then φ/3 lies in
                // (π/3, 2π/3) and the cosine falls between 0.5 and −0.5, where 4c³ − 3c runs from
                // −1 to 1. The sine of φ/3 is non-negative in both branches, which is why the
                // imaginary part is always the positive square root.
                root[0] = bisectRoot(z[0]/mod, 0.5, -0.5);
                root[1] = squareRoot(1.0 - root[0]*root[0]);
                }
            mod = cubeRoot(mod);
            root[0] *= mod;
            root[1] *= mod;
            }
        return root;
        }

    /**
     * Divides a complex operand by a complex divisor, storing the result in the numerator.
     * @param num an array encoding the real and imaginary parts of the numerator; will be both input and output
     * @param den an array encoding the real and imaginary parts of the denominator
     */
    private final void complexDivideInPlace(double[] num, double[] den) {
        double den2 = den[0]*den[0] + den[1]*den[1];
        double r = num[0]*den[0] - num[1]*den[1];
        double i = num[1]*den[0] - num[0]*den[1];
        num[0] = r / den2;
        num[1] = i / den2;
        }

    /**
     * Solves for the roots of a cubic using complex cube roots.
     * @param coeffs a four-element array of polynomial coefficients (including zeros) in descending order
     * @return a three-element array of the roots in ascending order, or all zeros if coeffs is not a proper cubic
     */
    private final double[] solveCubic(double[] coeffs) {
        double[] out = new double[3];

        // A zero leading coefficient or a wrong length returns all zeros, which timeToCollision()
        // treats as no usable root.
        if ((coeffs.length == 4) && (coeffs[0]!=0)) {
            double a = coeffs[1]/coeffs[0];
            double b = coeffs[2]/coeffs[0];
            double c = coeffs[3]/coeffs[0];
            double aa = a*a;
            double bb = b*b;
            double cc = c*c;
            double aaa = a*a*a;
            double bbb = b*b*b;

            double[] q = new double[2]; //Square root of the discriminant term, as a complex number
            q[0] = 12*bbb - 3*bb*aa - 54*a*b*c + 81*cc + 12*c*aaa;
            if (q[0]>=0)
                q[0] = squareRoot(q[0]);
            else {
                q[1] = squareRoot(-q[0]);
                q[0] = 0;
                }

            double[] term = new double[2];
            term[0] = 36*a*b - 108*c - 8*aaa + 12*q[0];
            term[1] = 12*q[1];
            double[] cube = complexCubeRoot(term);
            term[0] = b / 3 - aa / 9;
            term[1] = 0;
            // A zero cube root makes den2 zero and the roots infinite or NaN.
            complexDivideInPlace(term, cube);

            out[0] = cube[0]/6 - a/3 - 6*term[0];
            out[1] = -cube[0]/12 + 3*term[0] - a/3 - squareRoot(3)/2*(cube[1]/6 + 6*term[1]);
            out[2] = -cube[0]/12 + 3*term[0] - a/3 + squareRoot(3)/2*(cube[1]/6 + 6*term[1]);

            //Sort the roots in ascending order
            if (out[0] > out[1]) {c = out[1]; out[1] = out[0]; out[0] = c;}
            if (out[0] > out[2]) {c = out[2]; out[2] = out[0]; out[0] = c;}
            if (out[1] > out[2]) {c = out[2]; out[2] = out[1]; out[1] = c;}
            }

        return out;
        }

    /**
     * Rejects calculations that would be unnecessary in timeToCollision(), returning false if there is insufficient closing speed for a hit to occur within timeInterval.
     * @param newBall another ball
     * @param sepDistance the distance between balls
     * @param timeInterval the length of the proposed range, in the same time units as during advance()
     * @param selfClosing whether this Ball is moving toward newBall
     * @param newBallClosing whether newBall is moving toward this Ball
     * @param radiusSum the sum of the radii of both balls
     * @return true if timeInterval is sufficient to collide
     */
    public boolean canCollideWithin(Ball newBall, double sepDistance, double timeInterval, boolean selfClosing, boolean newBallClosing, double radiusSum) {
        // This is an upper bound on closing travel: each closing ball's distance under its own
        // deceleration, plus the radius sum. Example: only this ball closing at 100 with skidding
        // rate 123 over 0.5 s gives 50 − 15.375 + radiusSum. A separation larger than that by more
        // than 1e-7 cannot close.
        double pathLength =
            ((newBallClosing ? newBall.getSlideSpeed() : 0) + (selfClosing ? this.tangentSpeed : 0)) * timeInterval -
            ((selfClosing ? getFrictionRate() * (this.motionState==3 ? -1 : 1) : 0) + (newBallClosing ? newBall.getFrictionRate() * (newBall.getState()==3 ? -1 : 1) : 0)) / 2 * timeInterval * timeInterval +
            radiusSum;

        if (pathLength < sepDistance - 0.0000001)
            return false;
        return true;
        }

    /**
     * Returns the time in seconds after which this Ball and another Ball will first collide, projecting each ball's motion using its current motion state and motion parameters. Returns positive infinity in the event of no collision, no collision within a specified time interval, both balls having no motion, one or both balls being invisible, or immediate overlap.
     * @param newBall another ball to compare to this one
     * @param timeInterval the maximum time to search, in the same time units as used by advance()
     * @return the time of collision, in the same time units as used by advance()
     */
    public double timeToCollision(Ball newBall, double timeInterval) {
        double minTimeToCollision = Double.POSITIVE_INFINITY;

        if ( !isVisible() || !newBall.isVisible() ) {
            //Consider the invisible ball(s) out of play
            }
        else if ( !isMoving() || !newBall.isMoving() ) {
            if (newBall.isMoving()) {
                //Treat the stationary ball as a circle of twice its radius
                Pocket thisPocket = new Pocket( this.getPosition(), this.getRadius()*2 );
                minTimeToCollision = newBall.timeToCircleHit( thisPocket );
                }
            else if (this.isMoving()) {
                Pocket otherPocket = new Pocket( newBall.getPosition(), newBall.getRadius()*2 );
                minTimeToCollision = this.timeToCircleHit( otherPocket );
                }
            }
        else {
            /*
            Neither ball is stationary. The squared distance between centers is a quartic in time; the roots of its derivative
            are the candidate times of closest approach, and bisection finds the time at which the distance reaches the sum of the radii.
            */
            double sumRadii = this.radius + newBall.getRadius();
            double radiusSquaredSum = sumRadii * sumRadii;

            Vector2 deltaVector = newBall.getPosition().minus( this.position );

            // deltaVector points from this ball to newBall, so this ball closes with a positive
            // dot product and newBall with a negative one. With neither closing, no collision is
            // sought.
            boolean selfClosing = this.getVelocity().dot(deltaVector) > 0;
            boolean newBallClosing = newBall.getVelocity().dot(deltaVector) < 0;

            if (selfClosing || newBallClosing) {
                // Every path through the body ends in a break, so it runs exactly once.
                while (true) { //A block we can break out of easily
                    if (!canCollideWithin(newBall, deltaVector.length(), timeInterval, selfClosing, newBallClosing, sumRadii))
                        break;
                    double[] coeffs = collisionCoefficients(newBall);
                    if (coeffs[4] <= radiusSquaredSum)
                        break; //Already in contact at the start: Return infinity.
                    else {
                        // The derivative's roots are the extremes of the squared distance, maxima
                        // as well as minima. When the t⁴ coefficient is zero, as for two balls
                        // with the same direction and friction rate, solveCubic() returns all
                        // zeros. The > 0 test below then rejects them, leaving one bisection over
                        // the whole interval.
                        double[] minDistancePivots = solveCubic(derivative(coeffs));
                        double[] minDistanceEndpoint = new double[] {0, 0};
                        double[] firstIntersection = new double[] {0, distanceSquaredAt(newBall, 0)};

                        // Roots arrive in ascending order. The first in-range root within contact
                        // distance bounds the earliest contact. Every earlier in-range extreme
                        // that is still apart moves the lower bracket up, so the bracket holds the
                        // first crossing.
                        for (int x = 0; x < 3; x++) {
                            if (!((minDistancePivots[x]>0) && (minDistancePivots[x]<timeInterval)))
                                continue; //Outside the range of consideration
                            double rx = distanceSquaredAt(newBall, minDistancePivots[x]);
                            if (rx < radiusSquaredSum) {
                                //The local minimum is within contact distance
                                minDistanceEndpoint[0] = minDistancePivots[x];
                                minDistanceEndpoint[1] = rx;
                                break;
                                }
                            else {
                                //The local minimum is not within contact distance, so the contact range must start after it
                                firstIntersection[0] = minDistancePivots[x];
                                firstIntersection[1] = rx;
                                }
                            }
                        //Without a contact minimum, bisect to the end of the range
                        if (minDistanceEndpoint[0]==0) {
                            minDistanceEndpoint[0] = timeInterval;
                            minDistanceEndpoint[1] = distanceSquaredAt(newBall, timeInterval);
                            }
                        // If the balls are still apart at the end of the bracket, there is no
                        // contact within timeInterval and infinity is kept.
                        if (minDistanceEndpoint[1] <= radiusSquaredSum)
                            minTimeToCollision = bisectCollisionTime(newBall, firstIntersection[0], minDistanceEndpoint[0], radiusSquaredSum);
                        break;
                        }
                    }
                }
            }
        return minTimeToCollision;
        }

    /**
     * Returns the time in seconds after which the edge of this Ball reaches the Cushion segment along its current path. Returns positive infinity if this Ball is not moving, is moving away from the Cushion, misses the segment, stops before reaching it, or travels parallel to it.
     */
    public double timeToWallHit(Cushion cushion) {
        double minTimeToCollision = Double.POSITIVE_INFINITY;

        if (isMoving()) {
            Vector2 startPoint = cushion.getStart();
            Vector2 deltaVector = cushion.getDelta();

            //Offset the cushion line by the ball radius along its normal, on the side nearer to this Ball
            Vector2 offset = deltaVector.perpendicular().setLength(this.radius);

            Vector2 optionA = startPoint.plus(offset);
            Vector2 optionB = startPoint.minus(offset);

            Vector2 offsetStart;
            // Comparing squared distances to startPoint ± offset reduces to the sign of (position
            // − startPoint)·offset. This is a side-of-line test, so the chosen line is always on
            // this ball's side. After the flip, offset points from the cushion toward the ball.
            if ( optionA.minus(position).lengthSquared() < optionB.minus(position).lengthSquared() )
                offsetStart = optionA;
            else {
                offsetStart = optionB;
                offset.scale(-1);
                }

            // A negative component along offset means the ball is heading toward the cushion.
            if (velocity.dot(offset)<0) {
                //Intersect the offset cushion line (x1, x2) with the line of travel (x3, x4)
                double[] points = offsetStart.toArray();
                double x1 = points[0];
                double y1 = points[1];
                points = deltaVector.toArray();
                double x2 = points[0];
                double y2 = points[1];
                points = position.toArray();
                double x3 = points[0];
                double y3 = points[1];
                points = velocity.toArray();
                double x4 = points[0];
                double y4 = points[1];

                // This is the cross product of the cushion and travel directions; it is zero when
                // they are parallel.
                double denominator = x2*y4 - x4*y2;
                double m = getFrictionRate();
                if (this.motionState == 3)
                    m = -m;

                if (denominator != 0) {
                    double along = -(x1*y4 - x3*y4 - x4*y1 + x4*y3) / denominator; //Fraction of the cushion length at the crossing
                    // along in [0, 1) keeps the crossing on the segment, including its start and
                    // excluding its end.
                    if ( (along>=0) && (along<1) ) {
                        // Because velocity has unit length, distance is the path length to the
                        // crossing.
                        double distance = -(x1*y2 - x2*y1 + x2*y3 - x3*y2) / denominator; //Distance of travel to the crossing
                        if (distance > 0) {
                            // The time is the smaller root of s·t − m·t²/2 = distance. Example: s
                            // = 100, m = 123, distance 10 gives (100 − √7540) / 123 ≈ 0.107 s. A
                            // negative underpart means the ball stops first. For backspin m is
                            // negative, and the same formula gives the positive root.
                            double underpart = tangentSpeed*tangentSpeed - 2*m*distance;
                            if (underpart >= 0)
                                minTimeToCollision = (tangentSpeed - squareRoot(underpart)) / m;
                            }
                        }
                    }
                }
            }
        return minTimeToCollision;
        }

    /**
     * Returns the time in seconds after which the edge of this Ball reaches the given point along its current path, or positive infinity if it never does.
     * @param point the point to test
     */
    public double timeToPointHit(Vector2 point) {
        double minTimeToCollision = Double.POSITIVE_INFINITY;

        Vector2 deltaVector = point.minus(this.position);
        if (deltaVector.dot(this.velocity) > 0) {
            double[] temp = deltaVector.toArray();
            double xSep = temp[0];
            double ySep = temp[1];
            temp = this.velocity.toArray();
            double vx = temp[0];
            double vy = temp[1];
            double radiusSquared = radius * radius + 0.0000001;

            double m = getFrictionRate();
            if (this.motionState == 3)
                m = -m;

            // underpart is r²·|v|² minus the squared cross product of separation and direction,
            // the discriminant of |sep − d·v|² = r². The 1e-7 added to radiusSquared lets an
            // exactly grazing path count as a hit.
            double underpart = 2 * ySep*vy * xSep*vx - vy*vy * xSep*xSep + vy*vy * radiusSquared + vx*vx * radiusSquared - vx*vx * ySep*ySep;
            if (underpart >= 0) {
                // The smaller root is the first point of contact. A distance of zero or less means
                // the point is already within reach, and no hit is reported.
                double distance = (ySep*vy + xSep*vx - squareRoot(underpart))/(vy*vy + vx*vx);
                if (distance > 0) {
                    underpart = tangentSpeed*tangentSpeed - 2*m*distance;
                    if (underpart >= 0)
                        minTimeToCollision = (tangentSpeed - squareRoot(underpart)) / m;
                    }
                }
            }

        return minTimeToCollision;
        }

    /**
     * Reflects this ball off the given cushion, damping the motion normal to the cushion and reducing the spin.
     * @param cushion a Cushion previously identified as the location of the next hit and assumed to be exactly positioned at the time of the hit
     * @return the speed component normal to the cushion before the bounce
     */
    public double bounceOffWall(Cushion cushion) {
        Vector2 x = this.velocity;
        Vector2 w = cushion.getDelta().withLength(1); //Parallel unit vector
        w.setLength(x.dot(w)); //Parallel component
        Vector2 normal = x.minus(w); //Normal component
        // result is the normal part of the direction vector, between 0 and 1 for a unit direction,
        // and is not multiplied by tangentSpeed.
        double result = normal.length();
        // A head-on hit, with the direction along the normal, leaves 0.527 of the tangent speed; a
        // glancing hit loses little.
        normal.scale(-0.5274884363); //Reverse and damp the normal component
        w.add(normal);

        this.tangentSpeed *= w.length();
        this.velocity = w.setLength(1);

        //Reduce the spin by the turn between the old and new directions
        this.spinSpeed *= this.velocity.dot(x) * 0.95;

        // A head-on bounce reverses the direction, so the dot product is −1 and a spin of 50
        // becomes −47.5. normalizeState() then reads the negative spin as topspin (state 4).
        normalizeState();
        return result;
        }

    /**
     * Sets forward skidding, then reflects the motion of this ball off a virtual cushion perpendicular to the line from strikeLoc to the center of this Ball.
     * @param strikeLoc the point from which this Ball is struck
     * @return the speed component normal to the virtual cushion before the bounce
     */
    public double strikeFrom(Vector2 strikeLoc) {
        // Forward skidding clamps a negative spin to zero before the bounce scales it.
        setState(2);

        Vector2 deltaVector = this.position.minus(strikeLoc).perpendicular().withLength(1);
        return bounceOffWall( new Cushion( 0,0, deltaVector ) );
        }

    /**
     * Reports how long it will take for this ball to be hit by a circle.
     * @param pocket a Pocket object representing the next possible collision
     * @return the time to the hit, as in advance(), or positive infinity if the Pocket has no element within the path of this Ball
     */
    public double timeToCircleHit(Pocket pocket) {
        double minTimeToCollision = Double.POSITIVE_INFINITY;

        Vector2 deltaVector = pocket.getCenter().minus(this.position);
        if (deltaVector.dot(this.velocity) > 0) {
            double[] temp = deltaVector.toArray();
            double xSep = temp[0];
            double ySep = temp[1];
            temp = this.velocity.toArray();
            double vx = temp[0];
            double vy = temp[1];
            // Only the circle's radius is used: the hit is this ball's centre reaching the circle.
            // This is why timeToCollision() passes twice the radius.
            double radiusSquared = pocket.getRadius() * pocket.getRadius();

            double m = getFrictionRate();
            if (this.motionState == 3)
                m = -m;

            //Find the distance of travel to the first point where the circle is reached

            double underpart = 2 * ySep*vy * xSep*vx - vy*vy * xSep*xSep + vy*vy * radiusSquared + vx*vx * radiusSquared - vx*vx * ySep*ySep;
            if (underpart >= 0) {
                double distance = (ySep*vy + xSep*vx - squareRoot(underpart))/(vy*vy + vx*vx);
                if (distance > 0) {
                    //Now solve for the time needed to travel that distance
                    underpart = tangentSpeed*tangentSpeed - 2*m*distance;
                    if (underpart >= 0)
                        minTimeToCollision = (tangentSpeed - squareRoot(underpart)) / m;
                    }
                }
            }

        return minTimeToCollision;
        }

    /**
     * Resolves a collision between this Ball and another, sharing the velocity components along the line of centers according to nu and reducing the spins.
     * @param newBall another ball
     * @param nu a factor controlling how the velocity components along the line of centers are shared; the share is (nu + 1) / 2
     * @return the closing speed along the line of centers immediately before the collision, or 0 if the balls are too far apart
     */
    public double collideWith(Ball newBall, double nu){
        // nu = 1 gives kappa 1, a full exchange of the line-of-centres components. nu = 0 gives
        // kappa 0.5, so both balls get the average. Example with components 10 and 0 and nu = 0.9:
        // the results are 0.5 and 9.5.
        double kappa = (nu + 1.0) / 2;

        Vector2 loc1 = this.getPosition();
        Vector2 vel1 = this.getVelocity();
        Vector2 scv1 = vel1.scaled(this.tangentSpeed);

        Vector2 loc2 = newBall.getPosition();
        Vector2 vel2 = newBall.getVelocity();
        Vector2 scv2 = vel2.scaled(newBall.getSlideSpeed());

        Vector2 sep = loc2.minus(loc1); //Closing vector
        boolean selfClosing = vel1.dot(sep)>0; //Whether this ball is closing on newBall
        boolean newBallClosing = vel2.dot(sep)<0; //Whether newBall is closing on this ball

        if (sep.length()>3*radius) {
            resetMotion(); //Too far apart to be touching: stop both balls
            newBall.resetMotion();
            return 0;
            }

        sep.setLength(1);
        double r11i = sep.dot(scv1); //Component of speed of this ball along collision line
        double r22i = sep.dot(scv2); //Component of speed of newBall along collision line
        // This is taken before any change and made non-negative, so the return value is the
        // closing speed whichever ball leads.
        double r21i = r11i - r22i; //Closing speed

        if (r21i<0)
            r21i = -r21i;

        Vector2 t1 = sep.withLength( r11i ); //Parallel to collision line
        Vector2 t2 = sep.withLength( r22i );

        scv1.subtract(t1); //Component normal to collision line
        scv2.subtract(t2);

        double r11f = kappa*r22i + (1-kappa)*r11i;
        double r22f = kappa*r11i + (1-kappa)*r22i;

        if (selfClosing && !newBallClosing) {
            //Reduce the speed of the closing ball along the collision line
            double dampedSpeed = r11f*0.98;
            // When exactly one ball was closing, its outgoing component is cut by 2% and moved
            // 0.01 toward zero; 0.5 becomes 0.48.
            if (dampedSpeed<0)
                r11f = dampedSpeed + 0.01;
            else
                r11f = dampedSpeed - 0.01;
            }
        else if (newBallClosing && !selfClosing) {
            double dampedSpeed = r22f*0.98;
            if (dampedSpeed<0)
                r22f = dampedSpeed + 0.01;
            else
                r22f = dampedSpeed - 0.01;
            }

        scv1.add(sep.withLength(r11f));
        scv2.add(sep.withLength(r22f));

        r11f = scv1.length();
        r22f = scv2.length();

        scv1.setLength(1);
        scv2.setLength(1);
        // Each spin is scaled by the cosine of that ball's turn and by 0.95, so a reversed ball's
        // spin changes sign.
        double spinSpeed = scv1.dot(vel1)*this.spinSpeed*0.95;
        double spinSpeed2 = scv2.dot(vel2)*newBall.getSpinSpeed()*0.95;

        // setMotion() does not pick the state, so both balls are normalized after it.
        setMotion(r11f, spinSpeed, scv1);
        newBall.setMotion(r22f, spinSpeed2, scv2);
        normalizeState();
        newBall.normalizeState();

        return r21i;
        }

    /**
     * Tests for whether this ball and another ball overlap, considering them circular.
     * @param newBall another ball
     * @return true if this ball and newBall overlap
     */
    public boolean overlapsWith(Ball newBall){
        double radiusSum = newBall.radius + this.radius;
        // The test is strict, so exactly touching balls do not overlap.
        if (this.position.minus( newBall.getPosition() ).lengthSquared() - radiusSum*radiusSum < 0)
            return true;
        return false;
        }

    /**
     * A simple radial bounds test for this ball against a circle at the given coordinates.
     * @param x X-coordinate of the circle
     * @param y Y-coordinate of the circle
     * @param distance the radius of that circle
     * @return true if the center of this ball lies within the sum of that radius and the radius of this ball, with a small tolerance
     */
    public boolean isWithinRadius(double x, double y, double distance){
        double[] temp = this.position.toArray();
        double xDelta = temp[0] - x;
        double yDelta = temp[1] - y;
        distance += this.radius;
        // The tolerance lets an exactly touching circle count as within the radius.
        if (xDelta*xDelta + yDelta*yDelta - distance*distance <= 0.00000000005)
            return true;
        return false;
        }

    /**
     * Draws this Ball centered at a specified point if it has been marked visible, using fillColor if an Image is not available, and drawing a marker if a markerType is set.
     * @param x horizontal screen coordinate of the center of this Ball
     * @param y vertical screen coordinate of the center of this Ball
     */
    public void draw(Graphics graphics, double x, double y){
        drawAt(graphics, x, y, false);
        }

    /**
     * Draws this Ball centered at a specified point if it has been marked visible or if forcedVisible is set.
     * @param x horizontal screen coordinate of the center of this Ball
     * @param y vertical screen coordinate of the center of this Ball
     */
    public void drawAt(Graphics graphics, double x, double y, boolean forcedVisible) {
        if (this.visible || forcedVisible) {
            if (image!=null) {
                int newX = (int)(x-radius+1);
                int newY = (int)(y-radius+1);

                graphics.drawImage(this.image, newX, newY, this.imageObserver);

                if (forcedVisible && (spinImage!=null))
                    graphics.drawImage(spinImage, newX, newY, imageObserver);

                this.screenBounds[0] = newX;
                this.screenBounds[1] = newY;
                // In AWT, getWidth() returns −1 while the image size is not yet known.
                this.screenBounds[2] = image.getWidth(null);

                if (this.markerType!=0) {
                    Image markerImage = null;
                    int heightDiv = 2;
                    if (this.markerType==1) {
                        markerImage = Ball.redMarkerImage;
                        graphics.setColor(Color.red);
                        heightDiv = 1;
                        }
                    else if (this.markerType==2) {
                        markerImage = Ball.whiteMarkerImage;
                        graphics.setColor(Color.white);
                        }

                    if (markerImage==null) {
                        graphics.drawOval((int)(x-this.radius+0.5), (int)(y-this.radius+0.5), (this.pixelRadius<<1)+2, (this.pixelRadius<<1)+2);
                        }
                    else {
                        int markerPixelWidth = markerImage.getWidth(null);
                        int xCoord = (int)(newX + radius - markerPixelWidth/2);
                        // A heightDiv of 1 puts the bottom of the red marker at about the ball's
                        // centre; 2 centres the white marker vertically.
                        int yCoord = (int)(newY + radius - markerImage.getHeight(null)/heightDiv);
                        // A marker wider than the ball image takes over screenBounds, so the
                        // recorded area covers the larger drawing.
                        if (markerPixelWidth > screenBounds[2]) {
                            screenBounds[0] = xCoord;
                            screenBounds[1] = yCoord;
                            screenBounds[2] = markerPixelWidth;
                            }
                        graphics.drawImage(markerImage, xCoord, yCoord, null);
                        }
                    }
                }
            else {
                int xCoord = (int)(x-this.radius+0.5);
                int yCoord = (int)(y-this.radius+0.5);
                screenBounds[0] = xCoord;
                screenBounds[1] = yCoord;
                // In AWT, drawOval with width w covers w + 1 pixels, so the bounds are one pixel
                // wider than the fill.
                screenBounds[2] = (pixelRadius<<1) + 1;
                graphics.setColor(fillColor);
                graphics.fillOval(xCoord, yCoord, pixelRadius<<1, pixelRadius<<1);
                graphics.setColor(outlineColor);
                graphics.drawOval(xCoord, yCoord, pixelRadius<<1, pixelRadius<<1);
                if (this.markerType!=0) {
                    graphics.setColor(this.markerType==1 ? Color.red : Color.white);
                    graphics.drawOval(xCoord+1, yCoord+1, (pixelRadius<<1)-2, (pixelRadius<<1)-2);
                    }
                }
            }
        }

    /**
     * Draws this Ball at its projected position, given the current motion state and motion parameters. The Ball is not drawn if it has not been marked as visible.
     * @param graphics a Graphics context for the Ball to draw itself on
     * @param time the number of additional seconds for which a projection should be made
     */
    public void drawAtTime(Graphics graphics, double time) {
        drawAtTimeIf(graphics, time, false);
        }

    /**
     * As in drawAtTime(), but also draws the Ball when it has not been marked as visible if forcedVisible is set.
     * @see #draw
     * @see #drawAtTime
     */
    public void drawAtTimeIf(Graphics graphics, double time, boolean forcedVisible) {
        // screenBounds[2] = −1 marks that nothing was drawn.
        if (!this.visible && !forcedVisible)
            screenBounds[2] = -1;
        else{
            double[] loc;
            if ( !(isMoving() && (time>0)) )
                loc = this.position.toArray();
            else
                loc = positionAt(time);
            this.drawAt(graphics, loc[0], loc[1], forcedVisible);
            }
        }

    /**
     * Finds the length of the delta vector between this Ball and a specified point.
     * @param x the X-coordinate of the point away from this ball
     * @param y the Y-coordinate of the point away from this ball
     * @return the linear distance from the center of this Ball to point (x, y)
     */
    public double lengthFrom(double x, double y) {
        return (new Vector2(new double[]{x, y})).subtract(position).length();
        }

    /**
     * Returns a string description of this Ball; may not be unique from object to object.
     */
    public String toString() {
        if (image!=null)
            return image.toString();
        else
            return ""+fillColor;
        }

    /**
     * Projects the amount of time remaining before the current motion state ends, and records the case in solveCase.
     * @return the time in seconds, or positive infinity for a stationary ball
     */
    public double timeToRest() {
        switch (this.motionState) {
            case 0: //Unmoving
                solveCase = 0;
                return Double.POSITIVE_INFINITY;
            case 1: //Rolling
                solveCase = 0;
                // With the default rate 12.3, a tangent speed of 246 rolls to rest in 20 s.
                return this.tangentSpeed / getRotationalInertia();
            case 2: //Forward skidding
                solveCase = 1;
                // Example with the default mass 123, tangent 100 and spin 0: 100 / (123·8.025) ≈
                // 0.101 s until spin meets tangent speed.
                return (this.tangentSpeed - this.spinSpeed) / (getMass() * (slideSpinFactor + 1) );
            case 3: //Backspin skidding
                solveCase = 1;
                return (this.spinSpeed - this.tangentSpeed) / (getMass() * (rollSpinFactor + 1) );
            case 4: //Topspin skidding
                // Topspin is stored as negative spin rising at mass·rollSpinFactor. The state ends
                // when the spin reaches zero (solveCase 2) or when the tangent speed does
                // (solveCase 3), whichever comes first.
                double crossInRoll = - this.spinSpeed / (getMass() * rollSpinFactor);
                double rest = this.tangentSpeed / getMass();
                if (crossInRoll<rest) {
                    solveCase = 2;
                    return crossInRoll;
                    }
                else {
                    solveCase = 3;
                    return rest;
                    }
            }
        solveCase = 0;
        return Double.POSITIVE_INFINITY;
        }

    /**
     * Returns the square root of the given number, or NaN if the number is negative or not a number.
     */
    public static double squareRoot(double operand) {
        if (operand<0 || Double.isNaN(operand))
            return Double.NaN;

        // Each Newton step is r ← (r + x/r)/2, starting at x itself; for 4 the estimates are 4,
        // 2.5, 2.05, 2.0006, 2. Zero needs no division because previous starts equal to the
        // estimate.
        double halfOperand = operand/2;
        double previous = 0;
        double result = operand;

        //Newton iteration until the estimate stops changing
        while (previous!=result) {
            previous = result;
            result = result/2 + halfOperand/result;
            }
        return previous;
        }

    /**
     * Returns the cube root of the given number, or NaN if the number is negative or not a number.
     */
    public static double cubeRoot(double operand) {
        if (operand<0 || Double.isNaN(operand))
            return Double.NaN;

        double twoThirds = 2/3d;
        double thirdOperand = operand/3;
        // The start is one Newton step from x. By AM–GM, (r + r + x/r²)/3 is at least the true
        // root, so later steps decrease steadily and the loop stops when they no longer do. Zero
        // gives 0/0 here and returns NaN; complexCubeRoot() passes only a positive modulus.
        double result = operand*twoThirds + thirdOperand/(operand*operand);

        //Newton iteration until the estimate stops decreasing
        double previous = result*2;
        while (previous>result) {
            previous = result;
            result = previous*twoThirds + thirdOperand/(previous*previous);
            }
        return result;
        }

    /**
     * Finds, by bisection between two bounds, a value x such that 4x^3 - 3x equals the given operand, or NaN if the operand is not a number.
     * @param operand the target value of 4x^3 - 3x
     * @param minBound the bound at which 4x^3 - 3x - operand is expected to be negative
     * @param maxBound the bound at which 4x^3 - 3x - operand is expected to be positive
     * @return the approximate root
     */
    public static double bisectRoot(double operand, double minBound, double maxBound) {
        if (Double.isNaN(operand))
            return Double.NaN;

        double bound = minBound;
        double center;

        // A repeated midpoint ends the search, as in bisectCollisionTime(). The value 4x³ − 3x is
        // written as (4x² − 3)x.
        while (minBound!=maxBound) {
            center = (minBound + maxBound) / 2;
            if (center==bound)
                return center;
            bound = center;
            double value = (4*center*center - 3)*center - operand;

            if (value>0)
                maxBound = center;
            else if (value<0)
                minBound = center;
            else
                return center;
            }
        return minBound;
        }

    /**
     * Changes the mass set for this ball
     * @param setMass the new mass
     */
    public void setMass(double setMass) {
        mass = setMass;
        }

    /**
     * Changes the rotational inertia set for this ball
     * @param setRotationalInertia the new value
     */
    public void setRotationalInertia(double setRotationalInertia) {
        rotationalInertia = setRotationalInertia;
    }

    /**
     * Returns the mass set for this ball
     */
    public double getMass() {
        return mass;
        }

    /**
     * Returns the rotational inertia set for this ball
     */
    public double getRotationalInertia() {
        return rotationalInertia;
        }
    }
