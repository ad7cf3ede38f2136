package com.elmera.jpegviewer;

/**
 * Two-axis fling inside bounds. When both axes are past a bound at once, the body instead moves
 * along the diagonal toward that corner with a sine spring.
 */
class FlingPhysics {
    // Angular frequency of the corner spring
    private static final double ANGULAR_FREQUENCY = Math.sqrt(25);
    /**
     * sqrt(25) * 0.1 = 0.5, the total deceleration split between the two axes in advanceTo.
     */
    private static final double DECELERATION = ANGULAR_FREQUENCY * 0.1;
    BoundedFling xAxis = new BoundedFling(); // Horizontal axis physics
    BoundedFling yAxis = new BoundedFling(); // Vertical axis physics
    BoundedFling motion = new BoundedFling(); // Combined diagonal motion
    BoundedFling xSnapshot = new BoundedFling(); // X-axis state when bounds first reached
    BoundedFling ySnapshot = new BoundedFling(); // Y-axis state when bounds first reached
    long timestamp;
    double lastTime;
    double dirX; // Diagonal motion unit vector X component
    double dirY; // Diagonal motion unit vector Y component

    FlingPhysics() {}

    // Signed overshoot past the x bounds, 0 inside them.
    double overshootX() {
        // At or below the lower bound this returns the distance as a value of 0 or less, e.g. -5
        // for position -5 with bounds 0..100. Above the upper bound it returns the overshoot, e.g.
        // 20 for position 120.
        final double distToLeft = xAxis.position - xAxis.lowerBound;
        if (distToLeft <= 0) {
            return distToLeft;
        }
        return Math.max(xAxis.position - xAxis.upperBound, 0);
    }

    void setX(double x) {
        xAxis.position = x;
    }

    /**
     * An empty or reversed interval does nothing. Each loop pass advances to the next bound
     * crossing, then classifies the edges again.
     */
    void advanceTo(double startTime, double endTime) {
        if (endTime <= startTime) {
            return;
        }

        while (true) {
            // Which x bound, if any, is x at or past?
            int xEdge; // -1 == left, 0 == none, +1 == right
            // A position exactly on a bound counts as past it only while the velocity points
            // outward. At rest or moving inward it counts as inside.
            if (xAxis.position < xAxis.lowerBound
                    || (xAxis.position == xAxis.lowerBound && xAxis.velocity < 0)) {
                xEdge = -1;
            } else if (xAxis.position > xAxis.upperBound
                    || (xAxis.position == xAxis.upperBound && xAxis.velocity > 0)) {
                xEdge = 1;
            } else {
                xEdge = 0;
            }

            // Which y bound, if any, is y at or past?
            int yEdge; // -1 == top, 0 == none, +1 == bottom
            if (yAxis.position < yAxis.lowerBound
                    || (yAxis.position == yAxis.lowerBound && yAxis.velocity < 0)) {
                yEdge = -1;
            } else if (yAxis.position > yAxis.upperBound
                    || (yAxis.position == yAxis.upperBound && yAxis.velocity > 0)) {
                yEdge = 1;
            } else {
                yEdge = 0;
            }

            // At most one axis past a bound?  Then advance the axes independently.
            if (xEdge == 0 || yEdge == 0) {
                double movementSpeed = Math.sqrt(xAxis.velocity * xAxis.velocity + yAxis.velocity * yAxis.velocity);
                
                // If the fling has naturally died and we aren't against any walls, stop immediately.
                if (movementSpeed == 0 && xEdge == 0 && yEdge == 0) {
                    return;
                }

                // Each axis gets a share of DECELERATION in proportion to its speed. For example,
                // vx=3 and vy=4 give speed 5, xDeceleration 0.3 and yDeceleration 0.4.
                double xDeceleration =
                    Math.abs(xAxis.velocity) * DECELERATION / movementSpeed;
                double yDeceleration =
                    Math.abs(yAxis.velocity) * DECELERATION / movementSpeed;

                double xBoundTime =
                    xAxis.advanceUntilBound(startTime, endTime, xDeceleration, xSnapshot);
                double yBoundTime =
                    yAxis.advanceUntilBound(startTime, endTime, yDeceleration, ySnapshot);

                // The earlier crossing wins. Its snapshot is kept, and the other axis is re-run
                // only up to that time, so both axes stop at the same instant.
                if (xBoundTime < yBoundTime) {
                    xAxis.copyFrom(xSnapshot);
                    yAxis.advanceUntilBound(startTime, xBoundTime, yDeceleration, yAxis);

                    startTime = xBoundTime;
                } else if (yBoundTime < xBoundTime) {
                    yAxis.copyFrom(ySnapshot);
                    xAxis.advanceUntilBound(startTime, yBoundTime, xDeceleration, xAxis);

                    startTime = yBoundTime;
                } else {
                    xAxis.copyFrom(xSnapshot);
                    yAxis.copyFrom(ySnapshot);
                    startTime = yBoundTime;
                }

                if (endTime <= startTime) {
                    return;
                }
                // Loop again so the new edge state decides how the rest of the interval is
                // advanced.
                continue;
            }

            // Both axes are past a bound?
            // Then move along the diagonal toward that corner.
            double cornerX = (xEdge < 0) ? xAxis.lowerBound : xAxis.upperBound;
            double cornerY = (yEdge < 0) ? yAxis.lowerBound : yAxis.upperBound;

            // true if not initialized
            if (motion.position == -Double.MAX_VALUE) {
                double dx = xAxis.position - cornerX;
                double dy = yAxis.position - cornerY;
                double distance = Math.sqrt(dx * dx + dy * dy);
                double speed;
                // Speed is the velocity projected onto the unit vector from the corner to the
                // body. If the body is already at the corner, the direction comes from the
                // velocity itself.
                if (distance > 0) {
                    dirX = dx / distance;
                    dirY = dy / distance;
                    speed = dirX * xAxis.velocity + dirY * yAxis.velocity;
                } else {
                    speed = Math.sqrt(xAxis.velocity * xAxis.velocity + yAxis.velocity * yAxis.velocity);
                    dirX = xAxis.velocity / speed;
                    dirY = yAxis.velocity / speed;
                }

                motion.setState(startTime, distance, speed);
            }

            // Compute elapsed time since the corner motion started
            double halfPeriod = Math.PI / ANGULAR_FREQUENCY; // Half period of the spring
            startTime = halfPeriod;
            double t = endTime - motion.phase;

            // Still within the spring's half period?
            if (t < halfPeriod) {
                // Compute oscillator state
                double phase = t * ANGULAR_FREQUENCY; // Angular argument: sqrt(25) * t
                // Position is amplitude*sin(5t) and velocity is its derivative,
                // amplitude*5*cos(5t). The peak comes at t = pi/10.
                motion.position = motion.amplitude * Math.sin(phase);
                motion.velocity = motion.amplitude * ANGULAR_FREQUENCY * Math.cos(phase);

                // Project diagonal motion back onto components
                // The sine curve acts along the diagonal direction
                xAxis.position = cornerX + motion.position * dirX;
                yAxis.position = cornerY + motion.position * dirY;
                // While the spring is running, one evaluation covers the whole call, so no further
                // pass is made.
                return;
            }

            // Animation complete - clear position so we stop calculating
            motion.position = -Double.MAX_VALUE;

            // Complete reset of velocities at settled state so we can't drift
            motion.velocity = 0;
            // The body is pinned to the corner with no velocity, so the next pass finds no edge
            // and returns.
            xAxis.position = cornerX;
            yAxis.position = cornerY;
            xAxis.velocity = 0;
            yAxis.velocity = 0;
        }
    }

    /**
     * Edges are classified from the new vX and vY, not from the stored velocities.
     */
    void launch(double startTime, double vX, double vY) {
        int xEdge; // -1 == left, 0 == none, +1 == right
        if (xAxis.position < xAxis.lowerBound
                || (xAxis.position == xAxis.lowerBound && vX < 0)) {
            xEdge = -1;
        } else if (xAxis.position > xAxis.upperBound
                || (xAxis.position == xAxis.upperBound && vX > 0)) {
            xEdge = 1;
        } else {
            xEdge = 0;
        }

        int yEdge; // -1 == top, 0 == none, +1 == bottom
        if (yAxis.position < yAxis.lowerBound
                || (yAxis.position == yAxis.lowerBound && vY < 0)) {
            yEdge = -1;
        } else if (yAxis.position > yAxis.upperBound
                || (yAxis.position == yAxis.upperBound && vY > 0)) {
            yEdge = 1;
        } else {
            yEdge = 0;
        }

        // At most one axis past a bound?  Then use independent scrollers.
        if (xEdge == 0 || yEdge == 0) {
            xAxis.setState(startTime, xAxis.position, vX);
            yAxis.setState(startTime, yAxis.position, vY);
            // Clearing the corner motion makes isAtRest and advanceTo rely on the per-axis state.
            motion.position = -Double.MAX_VALUE;
            return;
        }

        double cornerX = (xEdge < 0) ? xAxis.lowerBound : xAxis.upperBound;
        double cornerY = (yEdge < 0) ? yAxis.lowerBound : yAxis.upperBound;
        double dx = xAxis.position - cornerX;
        double dy = yAxis.position - cornerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        double speed;
        // The speed and direction come from the launch velocity, as the corner spring starts now.
        if (distance > 0) {
            dirX = dx / distance;
            dirY = dy / distance;
            speed = dirX * vX + dirY * vY;
        } else {
            speed = Math.sqrt(vX * vX + vY * vY);
            dirX = vX / speed;
            dirY = vY / speed;
        }

        motion.setState(startTime, distance, speed);
    }

    void resetWithBounds(double x, double xLower, double xUpper, double y, double yLower, double yUpper) {
        xAxis.resetWithBounds(x, xLower, xUpper);
        yAxis.resetWithBounds(y, yLower, yUpper);
    }

    // Signed overshoot past the y bounds, 0 inside them.
    double overshootY() {
        final double distToTop = yAxis.position - yAxis.lowerBound;
        if (distToTop <= 0) {
            return distToTop;
        }
        return Math.max(yAxis.position - yAxis.upperBound, 0);
    }

    void setY(double y) {
        yAxis.position = y;
    }

    double getX() { return xAxis.position; }

    double getY() { return yAxis.position; }

    void settle() {
        xAxis.stopMotion();
        yAxis.stopMotion();
        motion.stopMotion();
    }

    boolean isAtRest() {
        // With no corner motion active, rest requires both axes to be at rest. Otherwise only the
        // diagonal motion decides.
        return motion.position == -Double.MAX_VALUE ? xAxis.isAtRest() && yAxis.isAtRest() : motion.isAtRest();
    }
}
