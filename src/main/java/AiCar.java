/**
 * Simulates one racer on a track of grid nodes using integer math, where sin and cos products
 * carry 10 fractional bits that ">> 10" removes. Each frame onUpdate runs updatePhysics (keys for
 * the player, chooseInput otherwise), then sets nextNode and runs advanceAlongPath, updateSteering
 * and updateProgress, in that order. advanceAlongPath steps node indices, records laps and
 * interpolates heading and level. updateSteering clamps the car between the track edges and raises
 * speed penalties. updateProgress moves tilt toward the track level. events and collisionFlags are
 * bit masks cleared at the start of each onUpdate and set by these steps and by onCollision. reset
 * must run before racing.
 */
public class AiCar extends Racer
{
    public int[] gearRatios;
    public int dragFactor;
    public int acceleration;
    public int topSpeed;
    public int brakeForce;
    public int coastForce;
    public int aiBias;
    public int steerRate;
    public int maxSteerOffset;
    /**
     * Scalar speed on the same scale as topSpeed; 4096 is the threshold below which a turn cannot
     * start or continue.
     */
    public int speed;
    public int spinRate;
    /**
     * Angle in degrees added to heading to give the direction of motion; wrapped to about
     * -180..180 in onCollision.
     */
    public int slipAngle;
    /**
     * Angle that slipAngle is pulled toward while turning, kept within plus or minus
     * maxSteerOffset.
     */
    public int targetAngle;
    /**
     * Runs from -2 to 2 and picks an entry of steerValues relative to its middle slot.
     */
    public int steerIndex;
    /**
     * Speed loss subtracted once per physics step; updateSteering zeroes it and adds edge hits,
     * which updatePhysics then applies on the next frame together with brakeForce.
     */
    public int penalty;
    /**
     * While true, steerStep drives targetAngle and slipAngle follows it, instead of both being set
     * from steerIndex.
     */
    public boolean turning;
    public int steerStep;
    /**
     * Bit 1 marks a light contact and bit 2 a hard one.
     */
    public int collisionFlags;
    /**
     * True while tilt is above targetLevel; while set, input, acceleration, drag and penalty are
     * all skipped.
     */
    public boolean finished;
    public int lap = 0;
    public int position;
    /**
     * Tick counts of completed laps, one slot per lap from 1 to world.laps.
     */
    public int[] lapTimes;
    public int lapTime;
    public int totalTime;
    public int nextNode;
    /**
     * Heading of the segment before trackIndex, moved by 360 when needed so heading2 - prevHeading
     * stays within -180..180.
     */
    public int prevHeading;
    public int heading2;
    /**
     * Track level at the car's position, interpolated between node flags and shifted left by 10.
     */
    public int targetLevel;
    public int prevTargetLevel;
    public int surfaceLevel;
    public int prevCurve;
    public int curve;
    public int prevProgress;
    /**
     * Bit flags: 1 and 2 for the two track edges, 64 and 128 for light and hard collisions, 2048
     * for starting to move, 4096 for braking while moving.
     */
    public int events;
    public boolean running;
    public boolean ready;
    public static byte[] steerValues;
    public int gripRating;
    public int powerRating;
    private int startIndex = 0;
    /**
     * Previous chooseInput result and turnRate, compared on the next call to detect a
     * fast-changing offset.
     */
    public int lastDecision;
    public int lastTurnRate;
    public int inputX;
    public int inputY;

    public AiCar(Host host, int rating)
    {
        super(host);

        mass = 1;
        gearRatios = GameScreen.gearRatios[rating];
        powerRating = GameScreen.powerRatings[rating];
        gripRating = GameScreen.gripRatings[rating];

        int heightA = GameScreen.heightTable[0];
        int heightB = GameScreen.heightTable[1];
        int heightC = GameScreen.heightTable[2];

        // dragFactor is chosen so drag equals acceleration at topSpeed; e.g. power 200 and grip
        // 100 give topSpeed 12288, acceleration 614 and dragFactor 240, and 12288*12288/240 >> 10
        // is 614, so topSpeed is the terminal speed. acceleration must be nonzero for this
        // division.
        topSpeed = powerRating * 12288 / 200;
        acceleration = gripRating * topSpeed / powerRating / 10;
        dragFactor = topSpeed * topSpeed / acceleration >> 10;
        brakeForce = 512 * heightB / 10;
        coastForce = -(brakeForce >> 1);
        aiBias = 10 * heightC / 10 + 10;
        // For example heightA 10 gives steerRate 12 and maxSteerOffset 60 degrees.
        steerRate = 8 * heightA / 10 + 4;
        maxSteerOffset = 15 * heightA / 10 + 45;

        if (host != null)
        {
            // radius is used as the car's width, half on each side, when updateSteering clamps the
            // car inside the track.
            radius = (36 * host.getScale() << 10) / 179 / 2;
            startIndex = host.getStartIndex();
        }
    }

    public final void reset()
    {
        super.reset();

        // lapTimes is left unallocated when laps is zero; advanceAlongPath only writes it for
        // lap from 1 to laps.
        if (world.laps > 0)
            lapTimes = new int[world.laps];

        collisionFlags = 0;
        events = 0;
        totalTime = 0;
        lapTime = 0;
        lap = 0;
        position = 1;
        speed = 0;
        spinRate = 0;
        slipAngle = 0;
        targetAngle = 0;
        steerIndex = 0;
        penalty = 0;
        turning = false;
        steerStep = 0;
        running = true;
        ready = true;
    }

    /**
     * Returns an input mask for a computer-driven car: 4 and 8 steer in opposite directions, and 6
     * and 10 add the brake bit 2 to them. The skill level, from 0 to 2, widens the lookahead and
     * tightens the aiming limits.
     */
    public int chooseInput()
    {
        int decision = 0;
        int skill;

        if (this == world.playerCar)
        {
            skill = 2;
        }
        else
        {
            // For example selectedCar 1, position 3 against the player's 2, and a lead of 8 nodes
            // over the player give 1 + 1 - 2 = 0. The result is then clamped to 0..2.
            skill = RaceLevel.selectedCar + (position - world.playerCar.position) - AiCar.compareRank(this, world.playerCar) / 4;

            if (skill < 0)
                skill = 0;

            if (skill >= 3)
                skill = 2;
        }

        // For skill 0 this gives lookahead 2, nearLimit 24, threshold 2 and angleLimit 0; for
        // skill 2 it gives 6, 14, 4 and 15.
        int lookahead = 2 + (8 * skill >> 2);
        int nearLimit = 24 - (20 * skill >> 2);
        int threshold = 2 + skill;
        int angleLimit = 30 * skill >> 2;
        int targetSpeed = world.trackSpeeds[trackIndex];
        int refIndex = trackIndex;
        int nodeIndex = nextIndex(refIndex);
        int farIndex = nextIndex(nodeIndex);
        int baseAngle = RaceLevel.angleOfVector(world.trackGrid[trackIndex][0], world.trackGrid[trackIndex][1], world.trackGrid[nodeIndex][0], world.trackGrid[nodeIndex][1]);

        boolean straight = true;

        // Walks lookahead nodes ahead. While each segment stays within 4 degrees of the current
        // one, it keeps the smallest trackSpeeds value. refIndex keeps advancing after a bend and
        // ends as the aim point for laneAngle.
        for (int i = 0; i < lookahead; ++i)
        {
            int prevIndex = refIndex;
            refIndex = nextIndex(refIndex);

            if (straight)
            {
                int relAngle = RaceLevel.angleOfVector(world.trackGrid[prevIndex][0], world.trackGrid[prevIndex][1], world.trackGrid[refIndex][0], world.trackGrid[refIndex][1]);
                int delta = AiCar.angleDiff(relAngle, baseAngle);

                if (Math.abs(delta) <= 4)
                {
                    int speed = world.trackSpeeds[refIndex];

                    if (speed < targetSpeed)
                        targetSpeed = speed;
                }
                else
                {
                    straight = false;
                }
            }
        }

        // Brought to the scale of turnRate, which updateSteering compares against trackSpeeds <<
        // 10 as track width, so targetSpeed >> 1 is the narrowest half-width on the straight
        // ahead.
        targetSpeed <<= 10;
        // Skill 0 gives -w/4, skill 1 gives -w/8 and skill 2 gives 0, where w is targetSpeed.
        int altLimit = -(targetSpeed >> 2) + ((targetSpeed >> 1) * skill >> 2);
        // laneAngle is the bearing to the aim node relative to the car's heading; laneAngleB is
        // how far the next segment bends from the current one.
        int laneAngle = AiCar.angleDiff(RaceLevel.angleOfVector(posX, super.posY, world.trackGrid[refIndex][0], world.trackGrid[refIndex][1]), super.heading);
        int laneAngleB = AiCar.angleDiff(RaceLevel.angleOfVector(world.trackGrid[nodeIndex][0], world.trackGrid[nodeIndex][1], world.trackGrid[farIndex][0], world.trackGrid[farIndex][1]), baseAngle);

        // During a turn only counter-steering is chosen, once targetAngle passes 15 degrees either
        // way.
        if (turning)
        {
            if (targetAngle > 15)
                decision = 4;

            if (targetAngle < -15)
                decision = 8;
        }
        else if (turnRate > (targetSpeed >> 1) - radius * 2 / 3)
        {
            decision = 4;
        }
        else if (turnRate < (-targetSpeed >> 1) + radius * 2 / 3)
        {
            decision = 8;
        }
        else if (laneAngle > nearLimit)
        {
            int deltaRate = turnRate - lastTurnRate;

            if (laneAngleB >= 10 || deltaRate <= -2048)
            {
                decision = 8;

                // Brakes as well only if the aim is past angleLimit or the offset is past
                // altLimit, the last decision also steered this way, and the offset moved by at
                // least threshold << 10 since the last frame.
                if ((laneAngle > angleLimit || turnRate < -altLimit) && (lastDecision & 8) != 0 && deltaRate <= -(threshold << 10))
                    decision = 10;
            }
            else if (turnRate < (targetSpeed >> 1) - radius * 4 / 3)
            {
                decision = 8;
            }
        }
        else if (laneAngle < -nearLimit)
        {
            int deltaRate = turnRate - lastTurnRate;

            if (laneAngleB <= -10 || deltaRate >= 2048)
            {
                decision = 4;

                if ((laneAngle < -angleLimit || turnRate > altLimit) && (lastDecision & 4) != 0 && deltaRate >= threshold << 10)
                    decision = 6;
            }
            else if (turnRate > (-targetSpeed >> 1) + radius * 4 / 3)
            {
                decision = 4;
            }
        }

        // Stored so the next call can measure how much turnRate changed.
        lastDecision = decision;
        lastTurnRate = turnRate;
        return decision;
    }

    /**
     * Wraps a difference of two angles in 0..359 into -180..180; for example 10 - 350 = -340
     * becomes 20.
     */
    public static int angleDiff(int a, int b)
    {
        int diff = a - b;

        if (diff >= 180)
            diff -= 360;

        else if (diff <= -180)
            diff = 360 + diff;

        return diff;
    }

    /**
     * Progress gap in nodes, counting each lap as segmentCount - 1 nodes; e.g. a on lap 2 at node
     * 5 and b on lap 1 at node 30 with 40 segments give 5 + 39 - 30 = 14.
     */
    public static int compareRank(AiCar a, AiCar b)
    {
        if (a.lap == b.lap)
            return a.trackIndex - b.trackIndex;

        int idxA;
        int idxB;

        if (b.lap > a.lap)
        {
            idxA = a.trackIndex;
            idxB = b.trackIndex + (b.lap - a.lap) * (world.segmentCount - 1);
        }
        else
        {
            idxA = a.trackIndex + (a.lap - b.lap) * (world.segmentCount - 1);
            idxB = b.trackIndex;
        }

        return idxA - idxB;
    }

    /**
     * Gives 40 + aiBias at rest and aiBias at topSpeed; e.g. aiBias 20 at rest gives 60, and
     * updatePhysics turns steerIndex 2 into slipAngle 60*2*7/24 = 35.
     */
    public final int computeSteerLimit()
    {
        return (topSpeed - speed) * 40 / topSpeed + aiBias;
    }

    public void updateSteering()
    {
        penalty = 0;
        // headingDist is the forward distance from the trackIndex node to nextNode along the
        // heading, and progress is the car's remaining forward distance to nextNode. Their ratio
        // places the car between the nodes.
        int headingDist = world.trackGrid[nextNode][0] * RaceLevel.sin(super.heading) - world.trackGrid[nextNode][1] * RaceLevel.cos(super.heading) - (world.trackGrid[trackIndex][0] * RaceLevel.sin(super.heading) - world.trackGrid[trackIndex][1] * RaceLevel.cos(super.heading)) >> 10;
        int progress = projectOntoHeading(world.trackGrid[nextNode][0], world.trackGrid[nextNode][1], super.heading);
        int relA = world.trackGrid[nextNode][0] - posX;
        int relB = super.posY - world.trackGrid[nextNode][1];
        int sideA = -(relA * RaceLevel.cos(super.heading) - relB * RaceLevel.sin(super.heading)) >> 10;
        int relC = world.trackGrid[trackIndex][0] - posX;
        int relD = super.posY - world.trackGrid[trackIndex][1];
        int sideB = -(relC * RaceLevel.cos(super.heading) - relD * RaceLevel.sin(super.heading)) >> 10;
        // turnRate becomes the car's sideways offset, blended from the offsets at the two nodes;
        // e.g. 1000 and 3000 with a quarter of the way covered give 1500.
        turnRate = sideB + (sideA - sideB) * (headingDist - progress) / headingDist;
        surfaceLevel = world.trackSpeeds[trackIndex] << 10;
        int surfaceB = world.trackSpeeds[nextNode] << 10;
        int halfSurface;

        if (surfaceLevel == surfaceB)
        {
            halfSurface = surfaceLevel >> 1;
        }
        else
        {
            // Track width is blended the same way: it equals the trackIndex width when the car is
            // at that node and the nextNode width when progress is 0.
            surfaceLevel = surfaceB + (surfaceLevel - surfaceB) * progress / headingDist;
            halfSurface = surfaceLevel >> 1;
        }

        int minLimit = -halfSurface;
        int maxLimit = halfSurface;
        int laneMin = turnRate - (radius >> 1);
        int laneMax = turnRate + (radius >> 1);

        if (laneMin < -halfSurface)
        {
            if (laneMin < minLimit)
            {
                // Moves the car sideways along (cos, sin) of heading so its edge lies exactly on
                // the track edge. The speed-scaled overshoot picks a hard hit: e.g. 2048 at half
                // topSpeed gives 1024.
                int push = -(turnRate + (-minLimit - (radius >> 1)));
                posX += (push * RaceLevel.cos(super.heading) >> 10);
                super.posY += (push * RaceLevel.sin(super.heading) >> 10);

                if ((minLimit - laneMin) * speed / topSpeed >= 1024)
                    collisionFlags |= 2;
                else
                    collisionFlags |= 1;
            }

            if (speed != 0 && !finished)
            {
                events |= 1;
                turning = false;
                // This edge costs up to 768 per step at topSpeed, and the other edge costs 512.
                penalty += 768 * speed / topSpeed;
            }
        }

        if (laneMax > halfSurface)
        {
            if (laneMax > maxLimit)
            {
                int push = -(turnRate - (maxLimit - (radius >> 1)));
                posX += (push * RaceLevel.cos(super.heading) >> 10);
                super.posY += (push * RaceLevel.sin(super.heading) >> 10);

                if ((laneMax - maxLimit) * speed / topSpeed >= 1024)
                    collisionFlags |= 2;
                else
                    collisionFlags |= 1;
            }

            if (speed != 0 && !finished)
            {
                events |= 2;
                turning = false;
                penalty += 512 * speed / topSpeed;
            }
        }
    }

    public final void advanceAlongPath()
    {
        // gapDistance is the signed distance to nextNode along heading2; a value of 0 or less
        // means the node was passed.
        gapDistance = projectOntoHeading(world.trackGrid[nextNode][0], world.trackGrid[nextNode][1], heading2);

        // Loops so that passing several nodes in one frame is handled. Each pass re-measures the
        // gap to the new nextNode.
        while (gapDistance <= 0)
        {
            trackIndex = nextNode;

            // Crossing node 0 counts a lap. With 3 laps, lap 0 becomes 1 with no record, laps 1
            // and 2 store their time and restart it, and lap 3 stores its time without a reset.
            if (trackIndex == 0)
            {
                if (lap >= 1 && lap <= world.laps)
                    lapTimes[lap - 1] = lapTime;

                if (lap < world.laps)
                    lapTime = 0;

                ++lap;
            }

            nextNode = nextIndex(trackIndex);
            prevHeading = heading2;
            heading2 = RaceLevel.angleOfVector(world.trackGrid[trackIndex][0], world.trackGrid[trackIndex][1], world.trackGrid[nextNode][0], world.trackGrid[nextNode][1]);

            if (heading2 - prevHeading >= 180)
                prevHeading += 360;
            else if (heading2 - prevHeading <= -180)
                prevHeading -= 360;

            super.heading = prevHeading;
            prevCurve = curve;
            short prevFlag = world.trackFlags[trackIndex];
            short nextFlag = world.trackFlags[nextNode];

            // Equal levels give 90; otherwise the angle comes from the level change over a fixed
            // run of 32.
            if (prevFlag == nextFlag)
                curve = 90;
            else
                curve = RaceLevel.angleOfVector(0, nextFlag, 32, prevFlag);

            // A grounded car entering a steeper curve gets an upward tilt rate of half its speed
            // scaled by cos(prevCurve), which updateProgress adds to tilt.
            if (tilt <= targetLevel && curve > prevCurve)
                spinRate = (speed * RaceLevel.cos(prevCurve) >> 10) >> 1;

            gapDistance = projectOntoHeading(world.trackGrid[nextNode][0], world.trackGrid[nextNode][1], heading2);
        }

        int relAngle = world.trackGrid[nextNode][0] - posX;
        int relY = super.posY - world.trackGrid[nextNode][1];
        int projected = relAngle * RaceLevel.cos(heading2) - relY * RaceLevel.sin(heading2) >> 10;
        int turnSpan = heading2 - prevHeading;
        int cosVal = RaceLevel.cos(turnSpan);

        if (cosVal == 0)
            cosVal = 1;

        // span is the segment length of 32768 corrected for the car's sideways offset on a bend;
        // the guard on cosVal avoids dividing by zero at 90 degrees.
        int span = 32768 + projected * RaceLevel.sin(turnSpan) / cosVal;

        // Clamping keeps (span - gapDistance)/span at 0 or more, so heading and level never go back
        // past the previous node.
        if (gapDistance > span)
            gapDistance = span;

        // For example turnSpan 30, span 32768 and gapDistance 8192 give prevHeading +
        // 30*24576/32768 = prevHeading + 22.
        super.heading = prevHeading + turnSpan * (span - gapDistance) / span;
        prevTargetLevel = targetLevel;
        int levelA = world.trackFlags[trackIndex] << 10;
        int levelB = world.trackFlags[nextNode] << 10;

        if (levelA != levelB)
            targetLevel = levelA + (levelB - levelA) * (span - gapDistance) / span;
        else
            targetLevel = levelA;
    }

    /**
     * Integrates tilt with spinRate, falling by 512 per step or by 8192 when resting level with no
     * spin. Landing on targetLevel clamps tilt, clears a downward spin and ends finished.
     */
    public final void updateProgress()
    {
        prevProgress = tilt;

        if (spinRate == 0 && prevProgress == prevTargetLevel)
            spinRate -= 8192;
        else
            spinRate -= 512;

        tilt += spinRate;

        if (tilt <= targetLevel)
        {
            tilt = targetLevel;

            if (spinRate <= 0)
                spinRate = 0;

            boolean wasFinished = finished;
            finished = false;

            // Fires only on the step where the player lands, since finished was just cleared.
            if (this == world.playerCar && wasFinished && !finished)
            {
                GameScreen.runCommand(3, 4);
                GameScreen.vibrate(300);
            }
        }
        else
        {
            finished = true;

            if (this == world.playerCar)
                turning = true;
        }
    }

    /**
     * Lap and total ticks count only after the start phase, once lap is above 0 and while
     * world.phase is 0. nextNode must be set before advanceAlongPath reads it.
     */
    public void onUpdate()
    {
        if (!running)
            return;

        events = 0;
        collisionFlags = 0;

        if (!world.startPhase && lap > 0 && world.phase == 0)
        {
            ++lapTime;
            ++totalTime;
        }

        updatePhysics();
        nextNode = nextIndex(trackIndex);
        advanceAlongPath();
        updateSteering();
        updateProgress();
    }

    /**
     * Signed forward distance from the car to a point along heading, positive ahead. With heading
     * 0 the forward direction is -y, so a point 100 above the car gives 100.
     */
    public final int projectOntoHeading(int pointX, int pointY, int heading)
    {
        int relX = pointX - posX;
        int relY = super.posY - pointY;
        int result = relX * RaceLevel.sin(heading) + relY * RaceLevel.cos(heading) >> 10;
        return result;
    }

    /**
     * Applies a push of (deltaX, deltaY) to both position and velocity. A zero push, or one whose
     * summed size reaches 1024, counts as hard; a smaller one counts as light.
     */
    public final void onCollision(int inputX, int inputY, int deltaX, int deltaY)
    {
        this.inputX = inputX;
        this.inputY = inputY;

        if (deltaX == 0 && deltaY == 0)
        {
            events |= 128;
            collisionFlags |= 2;
            return;
        }

        if (Math.abs(deltaX) + Math.abs(deltaY) >= 1024)
        {
            events |= 128;
            collisionFlags |= 2;
        }
        else
        {
            events |= 64;
            collisionFlags |= 1;
        }

        posX += deltaX;
        super.posY += deltaY;
        int moveAngle = super.heading + slipAngle;
        // fwd and lat are the x and y parts of the current motion. Adding the push gives the new
        // motion, whose angle becomes slipAngle and whose length becomes speed.
        int fwd = speed * RaceLevel.sin(moveAngle) >> 10;
        int lat = -speed * RaceLevel.cos(moveAngle) >> 10;
        int newFwd = fwd + deltaX;
        int newLat = lat + deltaY;
        slipAngle = RaceLevel.angleOfVector(0, 0, newFwd, newLat) - super.heading;

        if (slipAngle >= 180)
            slipAngle -= 360;
        else if (slipAngle <= -180)
            slipAngle += 360;

        speed = RaceLevel.fixedSqrt(newFwd * newFwd + newLat * newLat >> 10);

        // A changed slip angle starts a turn, and steerStep moves targetAngle toward slipAngle at
        // 4 degrees per step when no step is set yet.
        if (targetAngle != slipAngle)
        {
            turning = true;

            if (steerStep == 0)
            {
                if (slipAngle > targetAngle)
                {
                    steerStep = 4;
                    return;
                }

                if (slipAngle < targetAngle)
                    steerStep = -4;
            }
        }
    }

    /**
     * acceleration is recomputed first because the turning branches overwrite it with coastForce.
     * Input bits 4, 0x400 and 0x100 steer one way, 8, 0x800 and 0x200 the other, and 2 brakes.
     */
    public void updatePhysics()
    {
        acceleration = gripRating * topSpeed / powerRating / 10;
        int input;

        if ((this == world.playerCar) && (!world.raceOver))
        {
            input = Engine.keysHeld;
        }
        else
        {
            input = chooseInput();

            // Phase 3 forces the player car to brake while it is driven by chooseInput.
            if (RaceLevel.instance.phase == 3 && this == world.playerCar)
                input = 2;
        }

        if (this == world.playerCar)
        {
            if ((input & 2) != 0)
            {
                if (controller.lane == startIndex >> 1)
                    world.overlay.visible = true;
                else
                    world.overlay.visible = false;
            }
            else
            {
                world.overlay.visible = false;
            }
        }

        if (!world.startPhase && !finished)
        {
            // While turning, steering input keeps steerStep at least steerRate in its direction
            // and swaps acceleration for coastForce. coastForce is halved when bit 4 or 8 itself
            // is held. At 4096 or more, the other bits alone start a turn; otherwise steerIndex
            // steps toward -2 or 2.
            if ((input & 4) != 0 || (input & 0x400) != 0 || (input & 0x100) != 0)
            {
                if (speed > 0)
                {
                    if (turning)
                    {
                        if (steerStep > -steerRate)
                            steerStep = -steerRate;

                        if ((input & 4) == 0)
                            acceleration = coastForce;
                        else
                            acceleration = coastForce >> 1;
                    }
                    else if (speed >= 4096 && (input & 4) == 0)
                    {
                        steerStep = -steerRate;
                        turning = true;
                    }
                    else if (steerIndex > -2)
                    {
                        --steerIndex;
                    }
                }
            }
            else if ((input & 8) != 0 || (input & 0x800) != 0 || (input & 0x200) != 0)
            {
                if (speed > 0)
                {
                    if (turning)
                    {
                        if (steerStep < steerRate)
                            steerStep = steerRate;

                        if ((input & 8) == 0)
                            acceleration = coastForce;
                        else
                            acceleration = coastForce >> 1;
                    }
                    else if (speed >= 4096 && (input & 8) == 0)
                    {
                        steerStep = steerRate;
                        turning = true;
                    }
                    else if (steerIndex < 2)
                    {
                        ++steerIndex;
                    }
                }
            }
            else if (turning)
            {
                if (steerStep > 2)
                {
                    steerStep = steerStep - 2;

                    if (steerStep < 2)
                        steerStep = 2;
                }
                else if (steerStep < -2)
                {
                    steerStep = steerStep + 2;

                    if (steerStep > -2)
                        steerStep = -2;
                }

                // The first term equals the dragForce subtracted below, so at zero slip drag is
                // cancelled. Only the coastForce share, which grows with the steering angle, slows
                // the car.
                acceleration = (speed * speed / dragFactor >> 10) + ((coastForce >> 2) * RaceLevel.sin(Math.abs(targetAngle)) >> 10);
            }
            else if (!turning)
            {
                if (steerIndex > 0)
                    --steerIndex;
                else
                    if (steerIndex < 0)
                        ++steerIndex;
            }

            // Outside a turn the angles follow steerIndex directly; e.g. steerIndex -2 takes
            // steerValues[0], which is -15.
            if (!turning)
            {
                slipAngle = computeSteerLimit() * steerIndex * 7 / 24;
                targetAngle = steerValues[(steerValues.length >> 1) + steerIndex];
            }
        }

        // Drag grows with the square of speed and is taken from the speed before this step's
        // change.
        int dragForce = speed * speed / dragFactor >> 10;
        int prevSpeed = speed;

        if (!finished)
        {
            // Braking gives no acceleration and adds brakeForce to the penalty subtracted below.
            if (world.startPhase || (input & 2) != 0)
            {
                if (prevSpeed > 0)
                    events |= 4096;

                penalty = penalty + brakeForce;
            }
            else
            {
                if (turning)
                    ;

                speed = speed + (acceleration * RaceLevel.cos(Math.abs(slipAngle)) >> 10);
            }
        }

        if (!finished)
            speed = speed + (-dragForce - penalty);

        if (speed < 0)
            speed = 0;

        if (prevSpeed == 0 && speed > 0)
            events |= 2048;

        if (speed > 0)
        {
            // The motion direction leaves out the bend's turn span from heading and adds the slip.
            int motionAngle = super.heading - (heading2 - prevHeading) + slipAngle;
            super.posY += (-speed * RaceLevel.cos(motionAngle) >> 10);
            posX += (speed * RaceLevel.sin(motionAngle) >> 10);
        }

        if (turning && !finished)
        {
            // A turn ends when both angles are within 15 degrees and steerStep is below steerRate,
            // or when speed drops under 4096. slipAngle then snaps to targetAngle.
            if (Math.abs(targetAngle) <= 15 && Math.abs(slipAngle) <= 15 && Math.abs(steerStep) < steerRate || speed < 4096)
            {
                turning = false;
                slipAngle = targetAngle;
                return;
            }

            if (speed < 4096)
                if (targetAngle >= 15)
                    steerStep = -2;
                else if (targetAngle <= -15)
                    steerStep = 2;

            targetAngle += steerStep;

            if (targetAngle > maxSteerOffset)
                targetAngle = maxSteerOffset;
            else if (targetAngle < -maxSteerOffset)
                targetAngle = -maxSteerOffset;

            // The base rate falls from 4 at speed 4096 to 0 at topSpeed, which is raised to 1, and
            // 4% of the angle gap is added. E.g. topSpeed 12288, speed 8192 and a gap of 50 give 2
            // + 2 = 4.
            int turnRate = 4 - 4 * (speed - 4096) / (topSpeed - 4096);

            if (turnRate == 0)
                turnRate = 1;

            turnRate = turnRate + (4 * Math.abs(targetAngle - slipAngle) / 100);

            if (targetAngle > slipAngle)
                slipAngle += turnRate;
            else if (targetAngle < slipAngle)
                slipAngle -= turnRate;
        }
    }

    /**
     * Scales acceleration by 20/24 for selectedCar 2 or more; otherwise by 20/23 for selectedCar 0
     * and 21/23 for selectedCar 1.
     */
    public void applyDifficulty()
    {
        if (RaceLevel.selectedCar >= 2)
            acceleration = (acceleration * 20 / 24);
        else
            acceleration = (acceleration * (RaceLevel.selectedCar + 20) / 23);
    }

    static
    {
        // Index 2 holds 0 and is the centre used with steerIndex from -2 to 2.
        steerValues = new byte[]
        {
            -15, -5, 0, 5, 15
        };
    }
}
