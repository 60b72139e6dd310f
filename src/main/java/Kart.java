import java.util.Vector;

public final class Kart {

    // Vertical offset of the model above the track, reset each frame from baseHeight
    float heightOffset;
    float maxSpeed = 0.0F;
    float acceleration = 0.0F;

    // Game reference shared by every Kart instance
    static MainGameCanvas raceWorld;

    // Input flags of the player kart
    public static boolean braking = false;
    public static boolean boosting = false;
    public static int steerDirection = 0;

    // Every registered kart, tested pairwise for collisions
    static Vector allKarts = new Vector();
    static float steerAngle = 0.0F;

    // Model instance for rendering
    public Model model;

    // Half extents used by the collision test
    float halfWidth = 0.0F;
    float halfLength = 0.0F;
    // Default vertical offset above the track surface
    float baseHeight = 0.0F;

    float[] position = {0.0F, 0.0F, 0.0F};
    float[] prevPosition = {0.0F, 0.0F, 0.0F};

    TransformHelper bodyTransform = new TransformHelper();      // full world matrix for this kart
    TransformHelper rotationTransform = new TransformHelper();  // orientation with tilt applied
    TransformHelper shadowTransform = new TransformHelper();    // shadow placement on the track

    float speed = 0.0F;
    float yawRate = 0.0F;
    float rollOffset = 0.0F;
    float sideOffset = 0.0F;
    float recoverTimer = 0.0F;

    float[] rightAxis = {1.0F, 0.0F, 0.0F};
    float[] upAxis = {0.0F, 1.0F, 0.0F};
    float[] forwardAxis = {0.0F, 0.0F, 1.0F};
    // Forward axis as it was before the last orientation update
    float[] sideAxis = {0.0F, 0.0F, 1.0F};

    // Track node under the kart
    TrackNode currentSegment;
    // Track node at the look-ahead point
    TrackNode targetSegment;

    /** State:
     *  0=player driving
     *  1=AI following
     *  2=bumped
     *  6=spinning out
     *  7=flying after a hit
     *  8=pushed sideways */
    int state = 0;

    float[] prevRight = new float[3];
    float[] surfaceNormal = new float[3];
    float[] prevForward = new float[3];
    float prevSpeed = 0.0F;
    float steerAmount = 0.0F;
    int spinAngle = 0;
    int yawAngle = 0;
    int launchMode = -1;      // 0=spin in place, 1=slide along prevForward
    float[] velocity = new float[3];
    float modeTimer = -1.0F;
    float maxAllowedSpeed = 0.0F;
    float pitchFactor = 0.0F;

    // Lane assignment, 0 or 1; lane 1 drives against the node direction
    int laneSide = 0;
    float sideBias = 0.0F;
    float laneOffset = 0.0F;
    // Signed distance across the track
    float trackDistance = 0.0F;
    // Track distance taken when the kart was placed
    float startDistance = 0.0F;
    float lateralError = 0.0F;
    // Search hint for track node lookups from this kart
    float[] searchHint = {0.0F};

    boolean isPlayer = false;
    boolean wallHit = false;
    boolean bumped = true;
    float[] separation = {0.0F, 0.0F, 0.0F};

    static int outerIndex = 0;
    static int innerIndex = 0;

    static TransformHelper headingTransform = new TransformHelper();

    // Scratch vectors shared by all karts
    static float[] scratch = new float[3];
    static float[] slideDirection = new float[3];
    static float[] surfaceNormalVec = new float[3];
    static float[] shadowSide = new float[3];
    static float[] shadowUp = new float[3];
    static float[] flatForward = new float[3];
    static float[] lookAhead = new float[3];
    static float[] pushVec = new float[3];
    static float[] crossVec = new float[3];
    static float[] laneCorrection = new float[3];
    static float contactImpulse = 0.0F;
    static float[] ownVelocity = new float[3];
    static float[] otherVelocity = new float[3];
    static float[] relativeVelocity = new float[3];
    static float impactSpeed = 0.0F;
    static float heading = 0.0F;

    private static final float WALL_RETREAT_DIST = 1.05F;
    private static final float LANE_BIAS_STRENGTH = 0.5F;
    private static final float FALL_VELOCITY_Y = 8.0F;
    private static final int COLLISION_ITERATIONS = 5;

    /**
     * Construct a Kart with a shared game reference.
     *
     * @param game         the main game canvas providing shared services
     * @param startState   initial state machine state
     * @param playerFlag   whether this kart is player-controlled
     */
    public Kart(MainGameCanvas game, int startState, boolean playerFlag) {
        // The field is static, so every constructed kart overwrites the shared reference.
        raceWorld = game;
        state = startState;
        isPlayer = playerFlag;
    }

    /**
     * Reset transforms, position and speed and align the kart with its track node.
     */
    public final void reset() {
        rotationTransform.setIdentity();
        bodyTransform.setIdentity();
        position[0] = position[1] = position[2] = 0.0F;
        speed = 0.0F;
        yawRate = 0.0F;
        resetState();
        // currentSegment must be set here. resetState finds a node only when it is null.
        VectorMath.copy(surfaceNormal, currentSegment.up);
        VectorMath.copy(forwardAxis, currentSegment.forward);

        // Mirror direction when on lane 1
        if (laneSide == 1) {
            forwardAxis[0] = -forwardAxis[0];
            forwardAxis[1] = -forwardAxis[1];
            forwardAxis[2] = -forwardAxis[2];
        }
        VectorMath.copy(prevForward, forwardAxis);
    }

    /**
     * Set the collision extents and the height above the track.
     *
     * @param halfWidth  half extent along the right axis
     * @param halfLength half extent along the forward axis
     * @param offsetY    vertical offset above the track surface
     */
    public final void setDimensions(float halfWidth, float halfLength, float offsetY) {
        this.halfWidth = halfWidth;
        this.halfLength = halfLength;
        baseHeight = heightOffset = offsetY;
    }

    /**
     * Add a kart to the collision list.
     *
     * @param kart the kart to register
     */
    public static final void registerKart(Kart kart) {
        allKarts.addElement(kart);
    }

    /**
     * Reset movement control state to neutral.
     */
    public final void resetState() {
        sideOffset = 0.0F;
        rollOffset = 0.0F;

        spinAngle = 0;
        yawAngle = 0;
        modeTimer = -1.0F;

        if (currentSegment == null) {
            currentSegment = raceWorld.track
                    .findNode(null, position, searchHint);
        }
        targetSegment = currentSegment;
        sideBias = 0.0F;
        laneOffset = 0.0F;
        wallHit = false;
        bumped = false;
        pitchFactor = 1.0F;
    }

    /**
     * Jump to a horizontal world position and update track tracking state.
     *
     * @param x new X coordinate
     * @param z new Z coordinate
     */
    public final void moveTo(float x, float z) {
        position[0] = x;
        position[2] = z;

        // Update segment cache and snap height
        currentSegment = raceWorld.track.findNode(currentSegment, position, searchHint);
        position[1] = currentSegment.heightAt(position);

        // Recompute orientation
        updateTransforms();

        // Recalculate lateral distance
        trackDistance = lateralDistance();
    }

    /**
     * Signed distance across the track at the kart's horizontal position.
     *
     * @return track-relative distance
     */
    public final float lateralDistance() {
        scratch[0] = position[0];
        scratch[1] = 0.0F;
        scratch[2] = position[2];
        return signedDistanceToSegment(currentSegment, scratch);
    }

    /**
     * Signed distance of a point between the two edges of a track node.
     *
     * @param segment  track node to project against
     * @param position world position to measure
     * @return signed distance
     */
    public final float signedDistanceToSegment(TrackNode segment, float[] position) {
        // This is the difference of the point's offsets from the left and right edge planes. It is
        // zero where both offsets are equal, and its sign tells which edge is nearer.
        return VectorMath.dotOffset(segment.leftEdge, segment.leftLimit, position)
                - VectorMath.dotOffset(segment.rightEdge, segment.rightLimit, position);
    }

    /**
     * Per-frame update — resets Y offset and dispatches to current state handler.
     *
     * @param dt frame delta time
     */
    public final void update(float dt) {
        // Start from ground offset
        heightOffset = baseHeight;

        // Route to the appropriate per-state handler
        switch (state) {
            case 0:
                updatePhysics(dt);
                break;
            case 1:
                updateFollowing(dt);
                break;
            case 2:
                updateAirborne(dt);
                break;
            case 6:
                updateSpin(dt);
                break;
            case 7:
                updateFlight(dt);
                break;
            case 8:
                updateKick(dt);
                break;
            default:
                break;
        }

        // Always refresh orientation matrices after the state handler finishes
        updateTransforms();
    }

    /**
     * Player driving — steering, throttle, braking and wall collision.
     *
     * @param dt frame delta time
     */
    public final void updatePhysics(float dt) {
        // ---- Input read ----
        if ((MainGameCanvas.keyStateSnapshot & 0x10000) != 0L)
            steerDirection = -1;
        else if ((MainGameCanvas.keyStateSnapshot & 0x20000) != 0L)
            steerDirection = 1;
        else
            steerDirection = 0;

        // Throttle and brake are only read while not steering
        if (steerDirection == 0) {
            // Throttle latches: boosting stays true until the brake is pressed while not steering.
            if ((MainGameCanvas.keyStateSnapshot & 0x40000) != 0L) {
                boosting = true;
                MainGameCanvas.demoTimer = -1.0F;
            }
            braking = (MainGameCanvas.keyStateSnapshot & 0x80000) != 0L;
            if (braking)
                boosting = false;
        }

        // ---- Longitudinal velocity ----
        prevSpeed = speed;
        if (braking) {
            // Decelerate, then reverse up to 30% of top speed
            if (speed > 0.0F) {
                // Braking sheds 8 per second down to zero, then reverses at 3 per second. With
                // maxSpeed 20, reverse speed stops near -6.
                speed -= dt * 8.0F;
                if (speed < 0.0F)
                    speed = 0.0F;
            } else if (speed <= 0.0F && speed > -0.3F * maxSpeed) {
                speed -= dt * 3.0F;
            }
        } else {
            if (boosting) {
                if (speed < 0.0F)
                    speed += dt * 8.0F;
                else if (speed < maxSpeed)
                    speed += dt * acceleration;
            } else {
                // No input: natural deceleration toward zero
                if (speed > 0.0F) {
                    speed -= dt * 2.0F;
                    if (speed < 0.0F)
                        speed = 0.0F;
                } else {
                    speed += dt * 2.0F;
                    if (speed > 0.0F)
                        speed = 0.0F;
                }
            }
        }
        // Tilt from the speed change
        rollOffset = prevSpeed - speed;

        // ---- Steer integration ----
        if (recoverTimer < 0.0F) {
            // Left
            if (steerDirection == -1) {
                // Left steering is positive and right is negative. Both ramp at 1 per second up to
                // ±1.
                if (steerAmount < 1.0F)
                    steerAmount += dt;
                else
                    steerAmount = 1.0F;
            }
            // Right
            else if (steerDirection == 1) {
                if (steerAmount > -1.0F)
                    steerAmount -= dt;
                else
                    steerAmount = -1.0F;
            }
            // No input: return to center
            else {
                // Steering returns to centre at 3 per second. A sign change snaps it to zero so it
                // cannot overshoot and swing back.
                int drift = VectorMath.sign(steerAmount);
                steerAmount -= 3.0F * dt * drift;
                if (VectorMath.sign(steerAmount) != drift)
                    steerAmount = 0.0F;
            }
        } else {
            // Recovery mode: decay toward center regardless of input
            recoverTimer -= dt;
            int drift = VectorMath.sign(steerAmount);
            steerAmount -= 3.0F * dt * drift;
            if (VectorMath.sign(steerAmount) != drift)
                steerAmount = 0.0F;
        }

        // Steering costs speed
        speed *= 1.0F - 0.3F * dt * Math.abs(steerAmount);

        // Snap back near zero
        if (steerAmount > -0.001F && steerAmount < 0.001F)
            steerAmount = 0.0F;

        // Resolve yaw velocity from steer amount and speed
        if (speed < 4.0F)
            yawRate = 8.0F * steerAmount * speed;
        else
            yawRate = (float) Math.sqrt(4.0F / speed)
                    * (8.0F * steerAmount * speed);

        // For example, steer 1 at speed 10 gives -400/6 = about -66.7.
        steerAngle = -(400.0F * steerAmount) / (0.5F * speed + 1.0F);

        // Stop at very low speeds
        if (speed > 0.0F && speed < 0.05F)
            speed = 0.0F;

        if (yawRate > -0.01F && yawRate < 0.01F)
            yawRate = 0.0F;

        if (Math.abs(speed) < 0.1F)
            yawRate = 0.0F;

        // Heading change for this frame
        heading = dt * yawRate;

        // Lean from yaw rate and squared speed
        sideOffset = yawRate * 0.00035F * speed * speed;

        // Move along forward axis; Y snapped to track height
        position[0] += dt * speed * forwardAxis[0];
        position[2] += dt * speed * forwardAxis[2];

        currentSegment = raceWorld.track.findNode(currentSegment, position, searchHint);
        position[1] = currentSegment.heightAt(position);

        // ---- Boundary collision ----
        int flippedWall;
        // A nonzero result is a wall sign. pushVec, surfaceNormalVec and crossVec are filled only
        // in that case.
        if ((flippedWall = raceWorld.track.checkBoundary(currentSegment, position, pushVec, surfaceNormalVec, crossVec)) != 0) {
            // Push back onto the track
            VectorMath.scaleInPlace(pushVec, WALL_RETREAT_DIST);
            // Scaling by WALL_RETREAT_DIST moves the kart slightly past the boundary, so the next
            // frame does not hit again at once.
            VectorMath.addInPlace(position, pushVec);

            float couplingDot = VectorMath.dot(forwardAxis, surfaceNormalVec);
            float crossD = VectorMath.dot(forwardAxis, crossVec);

            // Random lean and a heading kick away from the wall
            sideOffset += 0.2F * speed * (raceWorld.random.nextInt(3) - 1);
            heading += (crossD < 0.0F ? -flippedWall : flippedWall)
                    * dt * 0.3F * speed * speed * couplingDot;

            // This is equivalent to speed *= 1 - 0.5*dt.
            speed -= dt * (speed * 0.5F);
            if (speed < 0.0F)
                speed = 0.0F;
        }

        // ---- Side offset clamp ±10 ----
        if (sideOffset > 10.0F)
            sideOffset = 10.0F;
        else if (sideOffset < -10.0F)
            sideOffset = -10.0F;

        // ---- Heading wrap ----
        if (heading > 360.0F)
            heading -= 360.0F;
        else if (heading < 0.0F)
            heading += 360.0F;

        // ---- Heading rotation ----
        headingTransform.setRotationY(heading);
        // The rotation happens in place. updateTransforms renormalises the axis afterwards.
        headingTransform.transformPoint(forwardAxis);

        trackDistance = lateralDistance();
    }

    /**
     * AI following — steers toward a look-ahead point while holding the start distance
     * across the track.
     *
     * @param dt frame delta time
     */
    public final void updateFollowing(float dt) {
        // A kart with no top speed and no motion stays parked.
        if (maxSpeed == 0.0F && speed == 0.0F)
            return;

        laneOffset = 0.0F;

        // Horizontal forward vector
        flatForward[0] = forwardAxis[0];
        flatForward[1] = 0.0F;
        flatForward[2] = forwardAxis[2];
        VectorMath.normalize(flatForward);

        // Look-ahead point 10 units ahead
        lookAhead[0] = position[0] + 10.0F * flatForward[0];
        lookAhead[1] = position[1];
        lookAhead[2] = position[2] + 10.0F * flatForward[2];

        // targetSegment is a separate lookup hint for the look-ahead point.
        targetSegment = raceWorld.track.findNode(targetSegment, lookAhead, searchHint);
        trackDistance = signedDistanceToSegment(targetSegment, lookAhead);

        // ---- Speed limited by the lateral error ----
        lateralError = trackDistance - (startDistance + laneOffset);
        // For example, maxSpeed 20 with a lateral error of 4 allows 18 plus sideBias.
        maxAllowedSpeed = maxSpeed - LANE_BIAS_STRENGTH * Math.abs(lateralError) + sideBias;

        // The 5% loss applies per call and is not scaled by dt.
        if (speed < maxAllowedSpeed)
            speed += dt * 6.0F;
        else
            speed *= 0.95F;

        // Integrate forward
        position[0] += dt * speed * flatForward[0];
        position[2] += dt * speed * flatForward[2];

        currentSegment = raceWorld.track.findNode(currentSegment, position, searchHint);

        position[1] = currentSegment.heightAt(position);

        // ---- Correction toward the start distance ----
        contactImpulse = speed * 0.02F * lateralError;
        VectorMath.scale(laneCorrection, currentSegment.rightEdge, contactImpulse);

        // Aim at the corrected look-ahead point
        if (recoverTimer < 0.0F) {
            VectorMath.add(scratch, lookAhead, laneCorrection);
            VectorMath.subtract(forwardAxis, scratch, position);
            VectorMath.normalize(forwardAxis);
        } else {
            recoverTimer -= dt;
        }

        rollOffset = 0.0F;

        // Lean from the change of heading
        sideOffset = 35.0F * VectorMath.dot(prevRight, forwardAxis);
    }

    /**
     * Bumped state — the kart slides on until the timer runs out or it leaves the track.
     *
     * @param dt frame delta time
     */
    public final void updateAirborne(float dt) {
        // The node is looked up before the move, so the height comes from the pre-move node.
        currentSegment = raceWorld.track.findNode(currentSegment, position, searchHint);

        position[0] += dt * speed * forwardAxis[0];
        position[2] += dt * speed * forwardAxis[2];

        // ---- Snap Y to segment height ----
        position[1] = currentSegment.heightAt(position);

        modeTimer -= dt;

        if (state == 2) {
            if (speed > 0.0F) {
                speed -= 4.0F * dt;
            } else {
                speed = 0.0F;
            }
        }

        // Timer ran out: back to following
        if (modeTimer < 0.0F) {
            state = 1;
            wallHit = false;
            return;
        }

        // Beyond either edge: spin out
        if (VectorMath.dotOffset(currentSegment.leftEdge,
                currentSegment.leftLimit, position) < -1.0F
                || VectorMath.dotOffset(currentSegment.rightEdge,
                currentSegment.rightLimit, position) < -1.0F) {
            state = 6;
            launchMode = 0;
            // The bonus is paid only once per bump, and only for karts marked by a hit.
            if (wallHit && !bumped) {
                bumped = true;
                raceWorld.addDistanceBonus(speed);
                wallHit = false;
            }
        }
    }

    /**
     * Spin-out after leaving the track.
     *
     * @param dt frame delta time
     */
    public final void updateSpin(float dt) {
        // Decaying speed
        if (speed > 0.0F)
            speed -= dt * 10.0F;
        else
            speed = 0.0F;

        // launchMode 1 comes from updateKick and 0 from updateAirborne.
        if (launchMode == 1) {
            // Turn while sliding along prevForward
            headingTransform.setRotationY(VectorMath.sign(steerAmount) * (speed * 2.0F));
            headingTransform.transformPoint(forwardAxis);
            position[0] += dt * speed * prevForward[0];
            position[2] += dt * speed * prevForward[2];
        } else {
            // Roll over while moving forward
            yawAngle = (int) (yawAngle - VectorMath.sign(trackDistance)
                    * (speed * dt * 30.0F));
            sideOffset = yawAngle;
            position[0] += dt * speed * forwardAxis[0];
            position[2] += dt * speed * forwardAxis[2];

            // Bounce height from the roll angle
            heightOffset += Math.abs(speed * 0.1F
                    * (float) Math.sin(Math.toRadians(yawAngle * 0.5F)));
        }

        position[1] = currentSegment.heightAt(position);

        currentSegment = raceWorld.track.findNode(currentSegment, position, searchHint);

        // Recompute lateral distance
        trackDistance = lateralDistance();

        // Non-player karts leave the race when nearly stopped
        if (!isPlayer && speed < 0.5F) {
            // State -1 has no handler in update, so the kart only keeps refreshing its transforms.
            // The player kart stays in state 6.
            state = -1;
        }
    }

    /**
     * Flight after being hit by the player — ballistic motion until the kart lands.
     *
     * @param dt frame delta time
     */
    public final void updateFlight(float dt) {
        // Below the ground surface: respawn
        if (position[1] < currentSegment.heightAt(position)) {
            placeOnSegment(raceWorld.cameraNode.index, raceWorld.random
                    .nextInt(2), -1);
            return;
        }

        // Integrate projectile position
        position[0] += dt * velocity[0];
        position[1] += dt * velocity[1];
        position[2] += dt * velocity[2];

        currentSegment = raceWorld.track.findNode(currentSegment, position, searchHint);

        // Drag on horizontal velocity, gravity on vertical
        velocity[0] *= 0.97F;
        velocity[1] -= dt * 8.0F;
        velocity[2] *= 0.97F;

        // Tumble
        spinAngle -= dt * 120.0F;
        yawAngle -= dt * 120.0F;

        rollOffset = spinAngle;
        sideOffset = yawAngle;
    }

    /**
     * Pushed sideways after a head-on hit by the player.
     *
     * @param dt frame delta time
     */
    public final void updateKick(float dt) {
        // ---- Turn in the push direction ----
        headingTransform.setRotationY(VectorMath.sign(steerAmount) * (dt * speed * 50.0F));
        headingTransform.transformPoint(forwardAxis);

        // Move along prevForward plus a sideways component
        VectorMath.scale(scratch, currentSegment.right, -VectorMath.sign(steerAmount) * 0.25F);
        VectorMath.add(slideDirection, prevForward, scratch);

        position[0] += dt * speed * slideDirection[0];
        position[2] += dt * speed * slideDirection[2];

        // ---- Snap to segment height ----
        position[1] = currentSegment.heightAt(position);

        if (speed < 0.0F)
            speed += 5.0F * dt;
        else
            speed = 0.0F;

        currentSegment = raceWorld.track.findNode(currentSegment, position, searchHint);

        // Recompute lateral distance
        trackDistance = lateralDistance();

        // Beyond an edge: spin out
        if ((wallHit && VectorMath.dotOffset(currentSegment.leftEdge,
                currentSegment.leftLimit, position) < -1.0F)
                || VectorMath.dotOffset(currentSegment.rightEdge,
                currentSegment.rightLimit, position) < -1.0F) {
            raceWorld.addDistanceBonus(speed);
            wallHit = false;
            state = 6;
            launchMode = 1;

            // Moving backwards: flip speed and slide direction
            if (speed < 0.0F) {
                speed *= -1.0F;
                VectorMath.scaleInPlace(prevForward, -1.0F);
            }
        }
    }

    /**
     * Process all pairwise kart-kart collisions for the current frame.
     *
     * @param dt             frame delta time
     * @param playerBoosting whether a hit by the player launches the other kart
     */
    public static final void updateAll(float dt, boolean playerBoosting) {
        // Each unordered pair is tested once, with the lower-index kart as this. Branches keyed on
        // isPlayer in collideWith therefore fire only when the player kart was registered before
        // the other kart.
        for (outerIndex = 0; outerIndex < allKarts.size(); outerIndex++)
            for (innerIndex = outerIndex + 1; innerIndex < allKarts.size(); innerIndex++)
                ((Kart) allKarts.elementAt(outerIndex)).collideWith(
                        (Kart) allKarts.elementAt(innerIndex), dt, playerBoosting);
        // Previous positions are refreshed only after every pair has been tested, so all pairs in
        // a frame push apart along the same pre-frame positions.
        for (outerIndex = 0; outerIndex < allKarts.size(); outerIndex++) {
            Kart k;
            VectorMath.copy((k = (Kart) allKarts.elementAt(outerIndex)).prevPosition, k.position);
        }
    }

    /**
     * Resolve a single kart-to-kart collision between this and another kart.
     *
     * @param other          the kart to collide against
     * @param dt             frame delta time
     * @param playerBoosting whether a hit by the player launches the other kart
     */
    public final void collideWith(Kart other, float dt, boolean playerBoosting) {
        boolean launchOther = (isPlayer && playerBoosting);
        if (state == 7 || other.state == 7)
            return;

        // Only karts on the same or neighbouring track nodes can touch
        int test = 0;
        // Loops at most COLLISION_ITERATIONS times and stops at the first pass with no overlap.
        // Node indices are compared without wrapping, so karts on the last and first nodes of the
        // loop are never tested.
        while (Math.abs(currentSegment.index - other.currentSegment.index) <= 1) {

            VectorMath.subtractXZ(separation, other.position, position);
            // The squared XZ distance is compared with 2*(sum of half lengths)^2. With halfLength 1
            // on both karts, karts farther apart than about 2.83 are skipped before the four axis
            // tests.
            contactImpulse = VectorMath.squaredLengthXZ(separation);
            // Distance test, then separating axis test on both karts' axes
            if (contactImpulse > 2.0F * (halfLength + other.halfLength) * (halfLength + other.halfLength)
                    || Math.abs(VectorMath.dot(rightAxis, separation)) > halfWidth
                    + other.halfWidth
                    * Math.abs(VectorMath.dot(rightAxis, other.rightAxis))
                    + other.halfLength
                    * Math.abs(VectorMath.dot(rightAxis, other.sideAxis))
                    || Math.abs(VectorMath.dot(sideAxis, separation)) > halfLength
                    + other.halfWidth
                    * Math.abs(VectorMath.dot(sideAxis, other.rightAxis))
                    + other.halfLength
                    * Math.abs(VectorMath.dot(sideAxis, other.sideAxis))
                    || Math.abs(VectorMath.dot(other.rightAxis, separation)) > other.halfWidth
                    + halfWidth
                    * Math.abs(VectorMath.dot(other.rightAxis, rightAxis))
                    + halfLength
                    * Math.abs(VectorMath.dot(other.rightAxis, sideAxis))
                    || Math.abs(VectorMath.dot(other.sideAxis, separation)) > other.halfLength
                    + halfWidth
                    * Math.abs(VectorMath.dot(other.sideAxis, rightAxis))
                    + halfLength
                    * Math.abs(VectorMath.dot(other.sideAxis, sideAxis)))
                break;

            // ---- Launch the other kart into the air ----
            if (launchOther) {
                // The launched kart goes back to its previous position. Its velocity is our
                // forward axis turned by -30 to +29 degrees, scaled to 1.25 times our speed, with
                // a fixed upward component.
                other.state = 7;
                VectorMath.copy(other.velocity, forwardAxis);
                headingTransform.setRotationY(-30F + raceWorld.random.nextInt(60));
                headingTransform.transformPoint(other.velocity);
                VectorMath.scaleInPlace(other.velocity, 1.25F * speed);
                other.velocity[1] = FALL_VELOCITY_Y;
                VectorMath.copy(other.position, other.prevPosition);
                raceWorld.addDistanceBonus(speed);
                return;
            }

            // ---- Relative velocity ----
            VectorMath.scale(ownVelocity, forwardAxis, speed);
            VectorMath.scale(otherVelocity, other.forwardAxis, other.speed);
            VectorMath.subtract(relativeVelocity, ownVelocity, otherVelocity);
            // This is the relative speed of the two karts. It is kept for the speed exchange after
            // the loop.
            impactSpeed = VectorMath.length(relativeVelocity);

            // ---- Push the karts apart ----
            VectorMath.subtractXZ(separation, other.prevPosition, prevPosition);
            separation[1] = 0.0F;
            VectorMath.normalizeXZ(separation);

            VectorMath.scale(scratch, separation, 0.1F);
            VectorMath.addInPlace(other.position, scratch);
            VectorMath.subtractInPlace(position, scratch);

            // The blended axes are not unit length here. updateTransforms at the end renormalises
            // them. The other kart blends with our already blended axis, for example f=(0,0,1),
            // o=(1,0,0) gives f=(0.25,0,0.75) and o=(0.74,0,0.25).
            if (VectorMath.dot(forwardAxis, other.forwardAxis) > 0.5F) {
                // Same direction: blend the two headings
                VectorMath.scale(scratch, forwardAxis, 3.0F);
                VectorMath.addInPlace(scratch, other.forwardAxis);
                VectorMath.scaleInPlace(scratch, 0.25F);
                VectorMath.copy(forwardAxis, scratch);
                VectorMath.scale(scratch, other.forwardAxis, 2.0F);
                VectorMath.addInPlace(scratch, forwardAxis);
                VectorMath.scaleInPlace(scratch, 0.33F);
                VectorMath.copy(other.forwardAxis, scratch);
            } else if (isPlayer && speed > 10.0F
                    && VectorMath.dot(forwardAxis, other.forwardAxis) < 0.0F) {
                // Fast head-on hit by the player: push the other kart sideways
                if (other.state != 8)
                    other.wallHit = true;
                other.state = 8;
                VectorMath.copy(other.prevForward, other.forwardAxis);
                // The sign of steerAmount picks the side the kart is pushed to in updateKick. It
                // depends on which side of our right axis the other kart lies.
                if (VectorMath.dot(separation, rightAxis) > 0.0F)
                    other.steerAmount = -1.0F;
                else
                    other.steerAmount = 1.0F;
            }

            // The pass cap bounds the work for karts that stay overlapped.
            if (++test >= COLLISION_ITERATIONS)
                break;
        }

        // test is nonzero only if at least one pass found an overlap.
        if (test != 0) {

            // The direction comes from the last pass, and impactSpeed is its length.
            VectorMath.normalize(relativeVelocity);
            if (other.state == 1)
                other.state = 2;

            // ---- Speed exchange ----
            float colDot = VectorMath.dot(forwardAxis, other.forwardAxis);
            // In a head-on hit the other kart gains more (0.85) than we lose (0.5). Otherwise both
            // use 0.7.
            if (colDot < 0.0F) {
                // Opposite directions
                speed -= VectorMath.dot(forwardAxis, relativeVelocity)
                        * 0.5F * impactSpeed;
                other.speed += VectorMath.dot(other.forwardAxis, relativeVelocity)
                        * 0.85F * impactSpeed;
            } else {
                speed -= VectorMath.dot(forwardAxis, relativeVelocity)
                        * 0.7F * impactSpeed;
                other.speed += VectorMath.dot(other.forwardAxis, relativeVelocity)
                        * 0.7F * impactSpeed;
            }

            // ---- Bump tracking for distance bonus ----
            other.modeTimer = 2.0F;
            if (isPlayer) {
                other.wallHit = true;
            } else if ((wallHit || other.wallHit) && !bumped
                    && !other.bumped && colDot < 0.0F) {
                bumped = true;
                other.bumped = true;
                raceWorld.addDistanceBonus(2.0F * impactSpeed);
            }

            updateTransforms();
            other.updateTransforms();
        }
    }

    /**
     * Recompute the orientation basis from the track normal and rebuild the transforms.
     */
    public final void updateTransforms() {
        // Up axis: 25% track node up, 75% previous up
        upAxis[0] = 0.25F * (currentSegment.up[0] + 3.0F * surfaceNormal[0]);
        upAxis[1] = 0.25F * (currentSegment.up[1] + 3.0F * surfaceNormal[1]);
        upAxis[2] = 0.25F * (currentSegment.up[2] + 3.0F * surfaceNormal[2]);

        // Tiny X and Z components are zeroed so an up axis that is almost straight normalises to
        // exactly (0,1,0).
        if (Math.abs(upAxis[0]) < 1.0E-10F)
            upAxis[0] = 0.0F;
        if (Math.abs(upAxis[2]) < 1.0E-10F)
            upAxis[2] = 0.0F;

        // ---- Orthonormal basis construction ----
        VectorMath.normalize(upAxis);
        // sideAxis keeps the pre-update forward axis, which collideWith uses as the kart's length
        // axis.
        VectorMath.copy(sideAxis, forwardAxis);
        VectorMath.copy(surfaceNormal, upAxis);

        // right = up x forward
        VectorMath.cross(rightAxis, upAxis, forwardAxis);
        VectorMath.normalize(rightAxis);

        // forward = right x up
        VectorMath.cross(forwardAxis, rightAxis, upAxis);
        VectorMath.normalize(forwardAxis);

        headingTransform.setBasis(rightAxis, upAxis, forwardAxis);

        // This is positive when the kart heads along the node's forward direction.
        // updateRelativeTo reads it for the player.
        pitchFactor = VectorMath.dot(currentSegment.forward, forwardAxis);

        VectorMath.copy(prevRight, rightAxis);

        // ---- Final transform — rotation with tilts, then translation ----
        rotationTransform.setIdentity();
        rotationTransform.multiply(headingTransform);
        rotationTransform.rotateX(rollOffset);
        rotationTransform.rotateZ(sideOffset);

        bodyTransform.setIdentity();
        bodyTransform.translate(position[0],
                position[1] + heightOffset, position[2]);
        bodyTransform.multiply(rotationTransform);
    }

    /**
     * Align the shadow transform with the track node and move it to the kart position.
     */
    public final void updateShadow() {
        VectorMath.cross(shadowSide, currentSegment.up, forwardAxis);
        VectorMath.normalize(shadowSide);
        VectorMath.cross(flatForward, shadowSide, currentSegment.up);
        VectorMath.normalize(flatForward);
        shadowTransform.setBasis(shadowSide, shadowUp, flatForward);
        shadowTransform.setTranslation(position[0], position[1], position[2]);
    }

    /**
     * Respawn this kart near the player when it is too far away.
     *
     * @param player the player kart reference
     */
    public final void updateRelativeTo(Kart player) {
        // Node distance to the player, wrapped around the track loop
        int segDist = currentSegment.index - player.currentSegment.index;
        if (segDist > raceWorld.track.halfNodeCount)
            segDist -= raceWorld.track.nodeCount;
        else if (segDist < -raceWorld.track.halfNodeCount)
            segDist += raceWorld.track.nodeCount;

        // A moving player gets karts respawned in the direction of travel. A slow player only
        // triggers on a gap larger than 12.
        if (player.speed > 2.0F) {
            if (player.pitchFactor > 0.0F) {
                // Player moving with the track: respawn ahead if more than 12 ahead or 3 behind
                if (segDist > 12 || segDist < -3) {
                    placeOnSegment(player.currentSegment.index, 1, 1);
                    return;
                }
            } else {
                // Player moving against the track: respawn behind
                if (segDist < -12 || segDist > 3) {
                    placeOnSegment(player.currentSegment.index, 0, 0);
                    return;
                }
            }
        } else if (segDist > 12 || segDist < -12) {
            // Player nearly stopped: respawn on a random side
            placeOnSegment(player.currentSegment.index, raceWorld.random
                            .nextInt(2), -1);
        }
    }

    /**
     * Place the kart 10 track nodes behind or ahead of a node and choose its lane,
     * model and dimensions.
     *
     * @param playerIndex   reference node index
     * @param lanePref      0 = behind with default lane 0, 1 = ahead with default lane 1
     * @param strategyMode  lane to use, or -1 for the default lane
     */
    public final void placeOnSegment(int playerIndex, int lanePref, int strategyMode) {
        // resetState keeps currentSegment unless it is null. It is replaced below anyway.
        state = 1;
        resetState();

        int spawnIndex;
        if (lanePref == 0) {
            // For example, player node 3 on a 100-node track spawns on node 93.
            if ((spawnIndex = playerIndex - 10) < 0)
                spawnIndex += raceWorld.track.nodeCount;

            // Lane side preference
            if (raceWorld.rivalsMoved) {
                laneSide = raceWorld.random.nextInt(2);
            } else if (strategyMode == -1) {
                laneSide = 0;
            } else {
                laneSide = strategyMode;
            }
        } else {
            spawnIndex = (playerIndex + 10)
                    % raceWorld.track.nodeCount;

            if (raceWorld.rivalsMoved) {
                laneSide = raceWorld.random.nextInt(2);
            } else if (strategyMode == -1) {
                laneSide = 1;
            } else {
                laneSide = strategyMode;
            }
        }

        currentSegment = raceWorld.track.nodes[spawnIndex];
        VectorMath.copy(surfaceNormal, currentSegment.up);

        forwardAxis[0] = currentSegment.forward[0];
        forwardAxis[1] = currentSegment.forward[1];
        forwardAxis[2] = currentSegment.forward[2];
        if (laneSide == 1) {
            forwardAxis[0] = -forwardAxis[0];
            forwardAxis[1] = -forwardAxis[1];
            forwardAxis[2] = -forwardAxis[2];
        }

        // moveTo sets trackDistance, which is then kept as the distance to follow.
        updateLanePosition();

        // Distance across the track to hold while following
        startDistance = trackDistance;

        // Random kart type, 1 to 4
        int spawnKartSlot = 1 + raceWorld.random.nextInt(4);

        model = raceWorld.kartModels[spawnKartSlot];

        // The table values become halfWidth, halfLength and the height offset, in that order.
        setDimensions(raceWorld.halfWidthTable[spawnKartSlot],
                raceWorld.halfLengthTable[spawnKartSlot], raceWorld.heightTable[spawnKartSlot]);
    }

    /**
     * Move the kart across the current track node to the position of its lane.
     */
    public final void updateLanePosition() {
        // Vector from the left bound to the right bound of this node
        float[] half;
        // A new array is allocated on every call.
        VectorMath.subtract(half = new float[3],
                currentSegment.rightBound, currentSegment.leftBound);

        // Lane 0 at 85%, lane 1 at 15% of the width
        if (laneSide == 0)
            VectorMath.scaleInPlace(half, 0.85F);
        else
            VectorMath.scaleInPlace(half, 0.15F);

        VectorMath.addInPlace(half, currentSegment.leftBound);
        moveTo(half[0], half[2]);
    }
}
