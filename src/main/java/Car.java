/**
 * Simulates and draws one race car on a segmented track, for both the player and computer drivers.
 * Each step, onUpdate clears the per-step contact and sound flags. updatePhysics then picks the
 * input bits from the held keys, a scripted slowdown or chooseInput. updateDriving turns those
 * bits into speed and heading changes, and moveForward sweeps the car through moveAlongDir, which
 * handles walls, segment changes, jumps and landings. setPosition copies the result into the
 * inherited integer fields and rebuilds the wheel and body transforms that render draws.
 * resolveCollision pushes overlapping neighbours apart through applyImpact, and onMoved turns the
 * flags gathered during the step into marks and screen effects for the player car.
 */
public final class Car extends AiCar {
    /**
     * Index into the per-car tables of GameScreen and into the renderer's car model list.
     */
    public int carIndex;
    /**
     * Top speed, where drag equals engineForce; applyImpact also caps the speed at this value.
     */
    public float maxSpeed;
    public float engineForce;
    public float dragDivisor;
    /**
     * Speed lost per step when braking while driving forward, or gained per step when braking in
     * reverse.
     */
    public float brakeRate;

    public float halfLength;
    public float halfWidth;
    /**
     * Speed change per step in reverse. It is subtracted while bit 2 is held and added back while
     * no drive bit is held, so an idle reversing car coasts to a stop.
     */
    public float reverseAccel = 0.4F;

    /**
     * Signed speed along steerAngle in world units per step. It is negative while reversing,
     * clamped at -8 in reverse, and capped at maxSpeed by applyImpact.
     */
    public float forwardSpeed = 0f;
    /**
     * Speed from the previous move; updateTransforms compares it with forwardSpeed to tilt the
     * body on hard acceleration or braking.
     */
    public float prevForwardSpeed;

    /**
     * Transform for the body mesh. It follows wheelTransform on the ground and is built separately
     * while the car is airborne.
     */
    public TransformHolder bodyTransform;
    /**
     * Transform that stays on the road surface. It carries the shadow mesh and the smoothed ground
     * pitch and roll.
     */
    public TransformHolder wheelTransform;

    /**
     * Direction the body points, in radians kept in [0, 2π). It can differ from steerAngle during
     * a drift (turning) and in the air; otherwise updateDriving copies steerAngle into it.
     */
    public float bodyHeading;
    /**
     * Direction of travel in radians. moveForward moves along (sin, -cos) of this angle, and
     * turnBy keeps it in [0, 2π).
     */
    public float steerAngle;

    /**
     * Vertical velocity per step. Gravity subtracts 1.5 on each move, and a landing bounces it
     * back at a third of its size.
     */
    public float verticalSpeed;
    /**
     * Spin rate of bodyHeading in radians per step during a drift; steering input limits it to
     * ±maxSteer.
     */
    public float angularVelocity;

    /**
     * Input bits for this step: 1 starts forward driving from a stop and brakes in reverse, 2
     * brakes forward or drives in reverse, and 4 and 8 steer in opposite directions.
     */
    public int inputFlags;

    public int driveState; // 0=idle,1=reverse,2=forward

    /**
     * Tilt angles in degrees applied to bodyTransform. On the ground they copy targetPitch and
     * targetRoll; in the air the pitch falls 1.8 per step.
     */
    public float bodyPitch, bodyRoll;
    /**
     * Smoothed ground pitch and roll in degrees. MathUtils.approach moves them toward the
     * segment's values with a step of 2.
     */
    public float targetPitch, targetRoll;

    /**
     * Largest drift spin rate in radians per step, set from the height table in the constructor.
     */
    public float maxSteer;
    /**
     * Road angle that the segment returns for this car; updateTransforms derives facingBackward
     * from it.
     */
    public float roadAngle;

    /**
     * Road height under the car after the last move. The car counts as airborne while worldY is
     * above this height.
     */
    public float groundHeight;
    /**
     * Road height before the last move. It is compared with worldY to tell whether the car was on
     * the ground before this step.
     */
    public float prevGroundHeight;
    /**
     * Normal steering rate in radians per step, limited to ±steerLimit. It turns steerAngle
     * directly when the car is not drifting, and it spins the body while airborne.
     */
    public float steerSpeed;

    public Object bodyMesh;
    public Object shadowMesh;

    /**
     * Direction handed to moveAlongDir, which may negate it or overwrite it with a direction
     * deflected by a wall.
     */
    public float[] moveDir = new float[2];
    public float[] prevDirA = new float[2];

    /**
     * Index of the track segment the car is on; setPosition updates it after each sweep.
     */
    public int segment;

    public boolean facingBackward;
    /**
     * Last segment with an index that is a multiple of 4 that the car has passed. updateLap needs
     * it to lie near the end of the lap before a crossing of segment 0 counts.
     */
    public int lastSegment;

    /**
     * Shared renderer holding the track segments; each constructor sets it from
     * RaceLevel.renderer.
     */
    public static Renderer track;
    /**
     * Normal steering rate limit in radians, 2.5 degrees at first. It is static, so every
     * constructor overwrites it for all cars from its own height table.
     */
    public static float steerLimit = 0.04363323F;
    /**
     * Fixed at class load from the initial steerLimit, which gives 10 degrees; later writes to
     * steerLimit do not change it. chooseInput steers only when the target lies farther off than
     * this.
     */
    public static final float steerEpsilon = steerLimit * 4.0F;

    /**
     * Bit 0 is set at the halfway segment and must be set before a crossing of segment 0 counts as
     * a lap.
     */
    public int lapFlags = 0;

    /**
     * Sampled from facingBackward by updateLap on every fourth segment.
     */
    public boolean frontFacing;
    /**
     * Counts consecutive steps of held steering for the player car: positive for bit 4 and
     * negative for bit 8. A size of 5 or more at speed 15 or higher turns steering into a drift.
     */
    public int flipCounter;

    /**
     * Exact world position: x and z span the ground plane and y is height.
     */
    public float worldX;
    public float worldY;
    public float worldZ;

    /**
     * Position before the last move. onMoved uses the difference for the dust, and the old height
     * for the landing effects.
     */
    public float prevWorldX;
    public float prevWorldY;
    public float prevWorldZ;

    /**
     * The world position as a three-element array, used by the corner and distance helpers.
     */
    public float[] positionBuf;
    /**
     * Physics state. updateDriving handles 1 (driving) and 4 (stopped, waiting for input); any
     * other value leaves the car in place.
     */
    public int state;

    /**
     * contactFlags bits used here: 1 and 2 for wall contact on each side, 0x40 and 0x80 for light
     * and hard car impacts, and 0x1000 for braking while moving forward. soundFlags bit 1 marks a
     * light hit and bit 2 a hard one. onUpdate clears both.
     */
    public int contactFlags, soundFlags, startX, startZ, stateFlags, targetOffset, targetRatio;
    public int angleA, angleB, angleC, baseAngle, cornerFlagA, cornerFlagB;

    /**
     * 0 idles the car, 1 starts forward drive (callers override driveState to get reverse), and 4
     * stops sound channels 1 and 2, zeroes the speed and ends any drift. Any other value only
     * stores the new state.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                driveState = 0;
                break;
            case 1:
                driveState = 2;
                break;
            case 4:
                Engine.stopChannel(1);
                Engine.stopChannel(2);
                this.forwardSpeed = 0f;
                this.turning = false;
                break;
        }

        state = newState;
    }

    /**
     * Moves the car dist units along steerAngle; a negative dist moves it backwards.
     */
    private void moveForward(float dist) {
        moveInDirection(steerAngle, dist);
    }

    /**
     * Builds the heading vector (sin, -cos), so angle 0 points along negative z and π/2 along
     * positive x.
     */
    private void moveInDirection(float angle, float dist) {
        moveDir[0] = MathUtils.sin(angle);
        moveDir[1] = -MathUtils.cos(angle);
        moveAlongDir(moveDir, dist);
    }

    /**
     * Wraps the sum into [0, 2π); the loops also handle deltas larger than a full turn.
     */
    private void turnBy(float delta) {
        steerAngle += delta;
        while (steerAngle < 0f) steerAngle += 6.2831855f;
        while (steerAngle >= 6.2831855f) steerAngle -= 6.2831855f;
    }

    /**
     * Scratch vectors reused by moveAlongDir and chooseInput, so no arrays are allocated on each
     * step.
     */
    public float[] tmpTangent = new float[2];
    public float[] segStart = new float[2];
    public float[] segEnd = new float[2];
    public float[] segIndexBuf = new float[2];
    public float[] pathPos = new float[2];
    public float[] prevSeg = new float[2];
    /**
     * The four car corners in x and z, in the order that orientCorners uses.
     */
    public float[][] corners = new float[4][2];

    /**
     * Tyre mark cross-sections. The A arrays hold this step's two points at each −length corner,
     * and the B arrays hold the previous step's points.
     */
    private short[] leftVertsA = new short[6];
    private short[] rightVertsA = new short[6];
    private short[] leftVertsB = new short[6];
    private short[] rightVertsB = new short[6];

    /**
     * Corners with height, filled by toTopCorners or toBottomCorners in onMoved.
     */
    private float[][] corners3d = new float[4][3];

    /**
     * One quad of four x, y, z points sent to RenderQueue, reused for both marks.
     */
    private short[] quadPositions = new short[12];
    private float[] tmpVertA = new float[4];
    private float[] tmpVertB = new float[4];
    /**
     * True once a cross-section has been stored, so the next step can join a quad to it.
     */
    private boolean hasPrevShadow = false;

    /**
     * Matrix passed with every tyre mark quad; it is created once and this class never changes it.
     */
    public TransformHolder shadowMatrix = TransformHolder.create();

    /**
     * Sweeps the car dist units along dir in the x-z plane, through up to 16 rounds of collision
     * handling. Each round projects the whole remaining distance and lets the segment checks
     * correct it. The round then stops, slides along a wall, or steps into the neighbouring
     * segment. Afterwards it applies jumps, gravity and landing in y and stores the result with
     * setPosition. dir may be changed in place.
     */
    private void moveAlongDir(float[] dir, float dist) {
        int hit;
        int hit2;
        int startSeg;

        int dirSign;
        int side;
        float dot;
        float angle;
        float remaining;
        int turnSign;
        float diff;

        // The previous position is saved first so that onMoved can measure this move.
        prevWorldX = worldX;
        prevWorldY = worldY;
        prevWorldZ = worldZ;
        pathPos[0] = worldX;
        pathPos[1] = worldZ;

        // seg follows the segment reached during the sweep; startSeg keeps the starting one for
        // the jump test after the loop.
        int seg = segment;
        int hitAbove;
        int hitBelow;
        int iterCount;
        startSeg = seg;
        // hitAbove and hitBelow record a step forward or back across a boundary. The opposite step
        // is then ignored for the rest of this call, so the car cannot flip between two segments.
        hitAbove = 0;
        hitBelow = 0;
        remaining = dist;
        // A negative distance flips dir instead, so the rest of the sweep only handles positive
        // lengths.
        if (remaining < 0f) {
            remaining = -remaining;
            VectorMath.negate(dir);
        }
        // The loop stops once less than 0.01 remains, and the cap of 16 rounds bounds the work for
        // a stuck car.
        for (iterCount = 0; remaining > 0.01f && iterCount < 16; iterCount++) {
            // segStart is where this round begins; segEnd is where it would end with no collision.
            VectorMath.copy(pathPos, segStart);
            prevSeg[0] = track.segments[seg].centerX();
            prevSeg[1] = track.segments[seg].centerZ();
            pathPos[0] = pathPos[0] + remaining * dir[0];
            pathPos[1] = pathPos[1] + remaining * dir[1];
            orientCorners(pathPos, corners);
            VectorMath.copy(pathPos, segEnd);
            // The wall test uses the field segment, which does not change during the sweep. If it
            // finds nothing, the test is repeated on the segment ahead or behind, depending on the
            // sign of the speed. segIndexBuf returns the correction that pushes pathPos back out
            // of the wall.
            hit = track.segments[segment].checkCollision(this, pathPos, corners, segIndexBuf);
            if (hit == 0) {
                if (this.forwardSpeed >= 0.0f) {
                    hit = track.segments[track.nextSegment(segment)].checkCollision(this, pathPos, corners, segIndexBuf);
                } else {
                    hit = track.segments[track.prevSegment(segment)].checkCollision(this, pathPos, corners, segIndexBuf);
                }
                if (hit != 0) {
                    VectorMath.add(pathPos, segIndexBuf);
                }
            } else {
                VectorMath.add(pathPos, segIndexBuf);
            }

            // checkOrigin tests the new position against seg, using the centre of seg. A nonzero
            // result takes precedence over the wall result, and projectOntoEdge recomputes pathPos
            // from this round's start and end.
            hit2 = track.segments[seg].checkOrigin(pathPos, prevSeg, null);
            if (hit2 != 0) {
                hit = hit2;
                track.segments[seg].projectOntoEdge(pathPos, segStart, segEnd);
            }

            // Result codes: 0 for no contact, 1 and 2 for a wall along the tangentLeft or
            // tangentRight of seg, 4 for a crossing into the next segment, and 8 for a crossing
            // into the previous one.
            switch (hit) {
                case 0:
                    remaining = 0.0f;
                    break;
                case 1:
                case 2:
                    dirSign = 1;
                    if (hit == 2) {
                        dirSign = -1;
                    }
                    if (dirSign == 1) {
                        VectorMath.copy(track.segments[seg].tangentLeft, tmpTangent);
                    } else {
                        VectorMath.copy(track.segments[seg].tangentRight, tmpTangent);
                    }
                    // angle is the angle in degrees between the wall tangent and the direction of
                    // travel. It runs from 0 (parallel) to 180 (parallel but opposite).
                    dot = VectorMath.dot(tmpTangent, dir);
                    angle = 57.29578f * MathUtils.acos(dot);

                    // Above 90 degrees the car runs against the tangent, so the tangent is flipped
                    // to point along the travel before the slide.
                    side = angle > 90.0f ? -1 : 1;
                    if (side == -1) {
                        VectorMath.negate(tmpTangent);
                    }
                    // Only the distance covered up to the contact counts as used.
                    remaining -= VectorMath.distance(segStart, pathPos);

                    // turnSign only picks which side's contact flag is set for the spark effects in
                    // onMoved: 1 for a wall on the car's left, 2 on its right.
                    turnSign = dirSign * side;
                    if (turnSign == 1) {
                        contactFlags |= 2;
                    } else {
                        contactFlags |= 1;
                    }
                    // A scrape with 0.8 or more distance left sets the louder sound bit.
                    if (remaining >= 0.8f) {
                        soundFlags |= 2;
                    }

                    // The deflection depends on the angle band. Up to 70 degrees, mapRange scales
                    // the bend between 0 and 10 degrees, and from 70 to 85 it bends the other way.
                    // Within 5 degrees of square-on (85 to 95), the car turns by the gap to the
                    // band edge and stops; at 88 degrees that gap is 3 degrees, or 0.052 radians.
                    // The bands above 90 mirror those below, and exactly 90 leaves the heading
                    // alone.
                    if (angle < 90.0f) {
                        if (angle <= 70.0f) {
                            this.steerAngle -= side * dirSign * MathUtils.mapRange(angle, 0f, 70f, 0f, 10f) * 0.017453292f;
                        } else if (angle <= 85.0f) {
                            this.steerAngle += side * dirSign * MathUtils.mapRange(angle, 90f, 70f, 0f, 10f) * 0.017453292f;
                        } else {
                            this.steerAngle += side * dirSign * (angle - 85f) * 0.017453292f;
                            this.forwardSpeed = 0f;
                        }
                    } else if (angle > 90.0f) {
                        if (angle >= 110.0f) {
                            this.steerAngle += side * dirSign * MathUtils.mapRange(angle, 110f, 180f, -10f, 0f) * 0.017453292f;
                        } else if (angle >= 95.0f) {
                            this.steerAngle -= side * dirSign * MathUtils.mapRange(angle, 110f, 90f, -10f, 0f) * 0.017453292f;
                        } else {
                            this.steerAngle -= side * dirSign * (95f - angle) * 0.017453292f;
                            this.forwardSpeed = 0f;
                        }
                    }

                    // The speed keeps only its part along the wall, times 0.98. A hit 60 degrees
                    // off the tangent keeps 0.5 × 0.98 = 0.49 of the speed, and a square-on hit
                    // keeps none.
                    this.forwardSpeed = this.forwardSpeed * MathUtils.abs(dot) * 0.98f;
                    // dir is rebuilt from the new steerAngle, which also changes the caller's
                    // moveDir.
                    dir[0] = MathUtils.sin(this.steerAngle);
                    dir[1] = -MathUtils.cos(this.steerAngle);

                    VectorMath.copy(pathPos, segStart);
                    // With distance left, the car slides along the wall toward the segment's end
                    // corner on that side; side and dirSign pick the sampleCorner index.
                    if (remaining > 0.01f) {
                        if (side == -1) {
                            track.segments[seg].sampleCorner(dirSign == 1 ? 9 : 6, segEnd);
                        } else {
                            track.segments[seg].sampleCorner(dirSign == 1 ? 0 : 3, segEnd);
                        }
                        float segDist = VectorMath.distance(pathPos, segEnd);
                        // If the slide passes that corner, the car moves to it, continues into the
                        // next or previous segment, and is deflected again by that segment's wall
                        // before it covers the leftover. In both branches the slide ends the
                        // sweep.
                        if (remaining > segDist) {
                            float leftover = remaining - segDist;
                            VectorMath.copy(segEnd, pathPos);
                            if (side == -1) {
                                seg = track.prevSegment(seg);
                            } else {
                                seg = track.nextSegment(seg);
                            }
                            if (dirSign == 1) {
                                VectorMath.copy(track.segments[seg].tangentLeft, tmpTangent);
                            } else {
                                VectorMath.copy(track.segments[seg].tangentRight, tmpTangent);
                            }
                            if (side == -1) {
                                VectorMath.negate(tmpTangent);
                            }
                            // The angle is measured against the tangent of the new segment,
                            // aligned with the travel direction.
                            angle = 57.29578f * MathUtils.acos(VectorMath.dot(tmpTangent, dir));
                            if (side == -1) {
                                VectorMath.negate(tmpTangent);
                            }
                            if (angle < 90.0f) {
                                if (angle <= 70.0f) {
                                    this.steerAngle -= side * dirSign * MathUtils.mapRange(angle, 0f, 70f, 0f, 10f) * 0.017453292f;
                                } else if (angle <= 85.0f) {
                                    this.steerAngle += side * dirSign * MathUtils.mapRange(angle, 90f, 70f, 0f, 10f) * 0.017453292f;
                                } else {
                                    this.steerAngle += side * dirSign * (angle - 85f) * 0.017453292f;
                                    this.forwardSpeed = 0f;
                                }
                            } else if (angle > 90.0f) {
                                if (angle >= 110.0f) {
                                    this.steerAngle += side * dirSign * MathUtils.mapRange(angle, 110f, 180f, -10f, 0f) * 0.017453292f;
                                } else if (angle >= 95.0f) {
                                    this.steerAngle -= side * dirSign * MathUtils.mapRange(angle, 110f, 90f, -10f, 0f) * 0.017453292f;
                                } else {
                                    this.steerAngle -= side * dirSign * (95f - angle) * 0.017453292f;
                                    this.forwardSpeed = 0f;
                                }
                            }
                            VectorMath.scale(tmpTangent, leftover);
                            VectorMath.add(pathPos, tmpTangent);
                            remaining = 0.0f;
                        } else {
                            VectorMath.scale(tmpTangent, remaining);
                            VectorMath.add(pathPos, tmpTangent);
                            remaining = 0.0f;
                        }
                    }

                    // Without a drift, the body turns with the deflected travel direction.
                    if (!this.turning) {
                        this.bodyHeading = this.steerAngle;
                    }

                    // A wall hit that leaves no speed stops the car in state 4.
                    if (MathUtils.abs(this.forwardSpeed) == 0.0f) {
                        setState(4);
                    }
                    break;
                // For a forward crossing, the unclamped end point is kept, seg advances and the
                // covered distance is used up. The case is ignored after a backward crossing in
                // the same call.
                case 4:
                    if (hitBelow == 0) {
                        VectorMath.copy(segEnd, pathPos);
                        seg = track.nextSegment(seg);
                        remaining -= VectorMath.distance(segStart, pathPos);
                        hitAbove = 1;
                    }
                    break;
                // Mirror of the forward crossing, for a crossing back into the previous segment.
                case 8:
                    if (hitAbove == 0) {
                        VectorMath.copy(segEnd, pathPos);
                        seg = track.prevSegment(seg);
                        remaining -= VectorMath.distance(segStart, pathPos);
                        hitBelow = 1;
                    }
                    break;
            }
        }

        // Road height under the final position; prevGroundHeight keeps the old value for the air
        // and landing tests.
        prevGroundHeight = groundHeight;
        groundHeight = track.segments[seg].heightAt(pathPos[0], pathPos[1]);

        boolean flag = false;
        if (startSeg != seg) {
            // When the car was on the ground and crests
            // into a segment that falls away more steeply (a larger curvature), it gets a launch
            // velocity of forwardSpeed times the cosine of the old curvature in degrees. flag
            // marks that launch so that neither the slope below nor the ground clamp resets it.
            if (prevGroundHeight == worldY) {
                float curvNew = track.segments[seg].curvature;
                float curvOld = track.segments[startSeg].curvature;
                // Both curvatures are negated when seg is below startSeg but not 0, or when the
                // move leaves segment 0 for a higher index.
                if ((startSeg > seg && seg != 0) || (startSeg < seg && startSeg == 0)) {
                    curvOld = -curvOld;
                    curvNew = -curvNew;
                }
                if (curvOld > 0.0f) {
                    if (curvNew > curvOld) {
                        this.verticalSpeed = this.forwardSpeed * MathUtils.cos(curvOld * 0.017453292f);
                        flag = true;
                    }
                } else if (curvOld < 0.0f) {
                    // flag stays false here, so if the car is still at or below the road after
                    // gravity, the ground clamp zeroes this value again.
                    this.verticalSpeed = this.forwardSpeed * MathUtils.cos(curvOld * 0.017453292f);
                }
            }
        }
        // On the ground, when the road drops away, the car keeps a vertical speed of forwardSpeed
        // times the cosine of the curvature in degrees. The curvature is negated when the car
        // travels more than 90 degrees off the segment direction.
        if (!flag && prevGroundHeight == worldY && groundHeight < prevGroundHeight) {
            float curv = track.segments[seg].curvature;
            diff = angleDifference(this.steerAngle, track.segments[seg].direction);
            if (diff > 1.5707964f) {
                curv = -curv;
            }
            this.verticalSpeed = this.forwardSpeed * MathUtils.cos(curv * 0.017453292f);
        }

        // Gravity applies on every step, even on the ground; the clamp below then zeroes the
        // vertical speed unless a launch was flagged.
        this.verticalSpeed += -1.5f;

        float newY = worldY + this.verticalSpeed;
        // A car that ends below the road is placed on it. If it was above the road before this
        // step, the move counts as a landing.
        if (newY < groundHeight) {
            newY = groundHeight;
            if (prevGroundHeight < worldY) {
                if (this == world.playerCar) {
                    track.impactLevels[1] = this.verticalSpeed / 4.0f;
                    GameScreen.runCommand(3, 4);
                    GameScreen.vibrate(300);
                }
                // Bounce example: a landing at -9 per step rebounds at 3. At -2.4 the rebound
                // would be 0.8, which is below 1, so the car stops bouncing.
                this.verticalSpeed = -this.verticalSpeed / 3.0f;
                if (this.verticalSpeed < 1.0f) this.verticalSpeed = 0f;
                // Landing with the body turned away from the direction of travel starts a drift.
                if (this.bodyHeading != this.steerAngle) {
                    this.turning = true;
                }
            } else if (!flag) {
                this.verticalSpeed = 0f;
            }
            // finished is cleared on the ground and set at 0.5 or more above it; heights in
            // between keep its old value.
            this.finished = false;
        } else if (newY - groundHeight >= 0.5) {
            this.finished = true;
        }

        setPosition(pathPos[0], newY, pathPos[1], seg);
        // This is set after setPosition, so the transform update inside setPosition still compares
        // against the previous move's speed.
        this.prevForwardSpeed = this.forwardSpeed;
    }

    /**
     * The smallest gap between two angles. It is in [0, π] when both inputs are in [0, 2π), the
     * range that turnBy and the wrap loops keep bodyHeading and steerAngle in.
     */
    private static float angleDifference(float a, float b) {
        float diff = Math.abs(a - b);
        if (diff > 3.1415927f) {
            // For example, 0.1 and 6.2 differ by 6.1, which becomes 2π − 6.1 ≈ 0.18.
            diff = 6.2831855f - diff;
        }
        return diff;
    }

    /**
     * Stores the final position and mirrors it into the inherited integer fields. posX and posY
     * get x and z; speed becomes a 1/1024 fixed-point value and heading whole degrees. It then
     * derives gapDistance and targetRatio from the track midpoints of this segment and the next,
     * and rebuilds the transforms for a running car.
     */
    private void setPosition(float px, float py, float pz, int seg) {
        segment = seg;
        positionBuf[0] = this.worldX = px;
        positionBuf[1] = this.worldY = py;
        positionBuf[2] = this.worldZ = pz;
        this.posX = (int) px;
        this.posY = (int) pz;
        this.trackIndex = seg;
        this.nextNode = track.nextSegment(seg);
        this.speed = (int) (this.forwardSpeed * 1024.0F);
        this.heading = Renderer.wrapDegrees((int) (this.steerAngle * 57.29578f));

        int heading = this.heading;
        int sinH = RaceLevel.sin(heading);
        int cosH = RaceLevel.cos(heading);
        // Midpoints of the two edge points stored for each segment in trackX and trackY: A for
        // this segment and B for the next.
        int xA = (world.trackX[trackIndex * 2] + world.trackX[trackIndex * 2 + 1]) >> 1;
        int zA = (world.trackY[trackIndex * 2] + world.trackY[trackIndex * 2 + 1]) >> 1;
        int xB = (world.trackX[nextNode * 2] + world.trackX[nextNode * 2 + 1]) >> 1;
        int zB = (world.trackY[nextNode * 2] + world.trackY[nextNode * 2 + 1]) >> 1;
        this.gapDistance = projectOntoHeading(xB, zB, heading);
        // crossv is the difference of the two midpoints' projections on the heading vector (sin,
        // -cos), using the integer sin and cos of RaceLevel.
        int crossv = (sinH * xB - cosH * zB) - (sinH * xA - cosH * zA);
        int offset = this.gapDistance;

        // offsetA and offsetB are the car's side offsets from each midpoint along (-cos, -sin),
        // shifted down by 10 bits. The minus sign binds before the shift, which rounds toward
        // negative infinity.
        int offsetB = -(cosH * (xB - posX) - sinH * (posY - zB)) >> 10;
        int offsetA = -(cosH * (xA - posX) - sinH * (posY - zA)) >> 10;
        // targetRatio blends the two offsets. For example, offsetA 10, offsetB 30, crossv 100 and
        // gapDistance 25 give 10 + 20 × 75 / 100 = 25. The multiplication comes before the integer
        // division so the fraction is not truncated to zero. A zero crossv skips the update and
        // keeps the old value.
        if (crossv != 0) {
            this.targetRatio = offsetA + (offsetB - offsetA) * (crossv - offset) / crossv;
        }
        if (this.running) {
            updateTransforms();
        }
    }

    /**
     * Builds wheelTransform on the road 2 units above the ground, turned by bodyHeading and tilted
     * by the smoothed roll and pitch, then derives bodyTransform from it.
     */
    private void updateTransforms() {
        TransformHolder.resetTransform(this.wheelTransform);

        TransformHolder.translate(wheelTransform, positionBuf[0],
                groundHeight + 2.0f, positionBuf[2]);

        TransformHolder.rotate(wheelTransform, bodyHeading * 57.29578f, 0, 1, 0);

        float pitchTarget = -track.segments[segment].pitchFor(this);
        float rollTarget = -track.segments[segment].rollFor(this);
        roadAngle = track.segments[segment].angleFor(this);

        // facingBackward is true when the road angle lies outside (π/2, 3π/2).
        facingBackward = roadAngle < 1.5707964F || roadAngle > 4.712389f;

        // A speed gain above 2 in one step raises the pitch target by 12 degrees, and a loss above
        // 1.5 lowers it by 8.
        float dAcc = forwardSpeed - prevForwardSpeed;
        if (dAcc > 2f) pitchTarget += 12f;
        if (dAcc < -1.5f) pitchTarget -= 8f;

        // approach moves each angle toward its target with a step of 2, so the tilt changes
        // gradually.
        targetPitch = MathUtils.approach(targetPitch, pitchTarget, 2.0f);
        targetRoll = MathUtils.approach(targetRoll, rollTarget, 2.0f);

        TransformHolder.rotate(wheelTransform, targetRoll, 1, 0, 0);
        TransformHolder.rotate(wheelTransform, targetPitch, 0, 0, 1);

        // On the ground the body shares the wheel transform, lifted by worldY − groundHeight,
        // which is zero or less there.
        if (!isAirborne()) {
            TransformHolder.copy(this.bodyTransform, this.wheelTransform);
            TransformHolder.addTranslation(this.bodyTransform, 0f,
                    positionBuf[1] - groundHeight, 0f);

            bodyPitch = targetPitch;
            bodyRoll = targetRoll;
        } else {
            // In the air the pitch falls 1.8 degrees per step from its last ground value. The body
            // is built on its own at worldY + 2, with no ground tilt.
            bodyPitch = (float) (bodyPitch - 1.8);

            TransformHolder.resetTransform(bodyTransform);
            TransformHolder.translate(bodyTransform, positionBuf[0],
                    positionBuf[1] + 2.0f, positionBuf[2]);
            TransformHolder.rotate(bodyTransform, bodyHeading * 57.29578f, 0, 1, 0);
            TransformHolder.rotate(bodyTransform, bodyRoll, 1, 0, 0);
            TransformHolder.rotate(bodyTransform, bodyPitch, 0, 0, 1);
        }
    }

    /**
     * Counts laps. With 40 segments: segment 20 sets lapFlags bit 0, segment 36 records
     * lastSegment = 36, and arriving at segment 0 with the bit set stores lapTime and advances
     * lap.
     */
    private void updateLap() {
        int seg = segment;
        if (seg == track.segmentCount / 2) {
            lapFlags |= 1;
        }
        // Both conditions stop a car from scoring by reversing over the line or by sitting on
        // segment 0, because lastSegment becomes 0 right after a lap is counted.
        if (seg == 0 && lastSegment >= track.segmentCount - 4 && (lapFlags & 1) == 1) {
            // Lap times are stored only for laps 1 to world.laps. lapTime is not reset after
            // the final lap.
            if (lap >= 1 && lap <= world.laps) {
                lapTimes[lap - 1] = lapTime;
            }
            if (lap < world.laps) {
                lapTime = 0;
            }
            lap++;
            lapFlags = 0;
        }
        // lastSegment and frontFacing are sampled only on every fourth segment. The last four
        // segments always contain one such index, so a car that passes through each segment
        // records it before reaching segment 0.
        if ((segment & 3) == 0) {
            frontFacing = !facingBackward;
            lastSegment = seg;
        }
    }

    /**
     * Turns inputFlags into speed and heading for this step and moves the car. State 1 applies
     * drive forces, steering and drift logic, then moves the car and counts laps. State 4 sets the
     * steering rate from input, picks forward or reverse drive when input or leftover speed calls
     * for it, and moves the car. Any other state does nothing.
     */
    private void updateDriving() {
        int steerFlag;

        switch (state) {
            case 1:
                float slide = 0.0f;

                switch (driveState) {
                    case 1:
                    case 2:
                        // drag grows with the square of the speed. Since dragDivisor = maxSpeed²
                        // / engineForce, drag equals the forward push engineForce when
                        // forwardSpeed equals maxSpeed, which makes maxSpeed the top speed. For
                        // example, maxSpeed 10 and engineForce 0.5 give dragDivisor 200, and drag
                        // at speed 10 is 0.5.
                        float drag = (forwardSpeed * forwardSpeed) / dragDivisor;
                        float speed = forwardSpeed;
                        float brakeLoss = 0.0f;
                        if (driveState == 2) {
                            // While turning on the ground, the velocity is split into the part
                            // along bodyHeading and a sideways slide. The slide loses 1.5 per step,
                            // and steerAngle and forwardSpeed are rebuilt from the sum of the two.
                            if (!isAirborne() && turning) {
                                // targetAngle is the drift angle in whole degrees, wrapped to ±180
                                // and clamped to ±60; chooseInput countersteers from it. Example:
                                // steerAngle 0.2 and bodyHeading 6.2 give −6.0 radians, which is
                                // −343 degrees and wraps to 17.
                                float diff = steerAngle - bodyHeading;
                                targetAngle = (int) (diff * 57.29578f);
                                if (targetAngle > 180) {
                                    targetAngle = targetAngle - 360;
                                } else if (targetAngle < -180) {
                                    targetAngle = 360 + targetAngle;
                                }
                                if (targetAngle < -60) targetAngle = -60;
                                if (targetAngle > 60) targetAngle = 60;

                                // The velocity splits into a parallel part, speed × cos(diff),
                                // which also gains the engine push minus drag, and a slide part,
                                // speed × sin(diff).
                                float cosD = MathUtils.cos(diff);
                                float parallel = forwardSpeed * cosD;
                                float rolling = engineForce - drag;
                                float along = parallel + rolling;
                                float sinD = MathUtils.sin(diff);
                                slide = forwardSpeed * sinD;
                                float perpAng = bodyHeading + 1.5707964f;
                                float slideDamp = 1.5f;
                                if (slide < 0) slideDamp = -slideDamp;

                                // The slide shrinks toward zero by 1.5 per step without crossing
                                // it: 4 becomes 2.5, and −1 becomes 0.
                                if (slide > 0.0f) {
                                    slide = MathUtils.max(slide - slideDamp, 0.0f);
                                } else if (slide < 0.0f) {
                                    slide = MathUtils.min(slide - slideDamp, 0.0f);
                                }

                                // The two parts are recombined in x and z, using bodyHeading and
                                // the axis 90 degrees from it.
                                float slideSinX = slide * MathUtils.sin(perpAng);
                                float slideSinZ = slide * MathUtils.cos(perpAng);
                                float alongSinX = along * MathUtils.sin(bodyHeading);
                                float alongSinZ = along * MathUtils.cos(bodyHeading);
                                float sumX = alongSinX + slideSinX;
                                float sumZ = alongSinZ + slideSinZ;
                                steerAngle = MathUtils.atan2(sumZ, sumX);
                                this.forwardSpeed = MathUtils.sqrt(sumX * sumX + sumZ * sumZ);
                                // The break leaves the drive switch, so engine and brake are
                                // skipped, but the steering code below still runs.
                                break;
                            }
                            if (!isAirborne()) {
                                // Flag bit 2 is brake. When braking forward on the ground, brakeRate
                                // is taken off each step instead of adding engine force. A forward
                                // speed that reaches zero or below stops the car in state 4.
                                if ((inputFlags & 2) != 0) {
                                    if (speed > 0.0f) {
                                        contactFlags |= 0x1000;
                                    }
                                    brakeLoss = 0.0f + brakeRate;
                                } else {
                                    // When the car is not braking, the engine pushes on every
                                    // ground step, so forward drive needs no held key.
                                    this.forwardSpeed += engineForce;
                                }
                            }
                            // Drag and brake also apply in the air, where the engine does not.
                            this.forwardSpeed += (-drag) - brakeLoss;
                            if (this.forwardSpeed <= 0.0f) {
                                this.forwardSpeed = 0.0f;
                                setState(4);
                            }
                        } else if (driveState == 1) {
                            // In reverse, bit 2 drives backward harder, bit 1 brakes at brakeRate,
                            // and no input eases back by reverseAccel. Example: starting from 0
                            // with bit 2 held, the speed reaches the −8 limit after 20 steps of
                            // 0.4.
                            if ((inputFlags & 2) != 0) {
                                this.forwardSpeed -= reverseAccel;
                            } else if ((inputFlags & 1) != 0) {
                                this.forwardSpeed += brakeRate;
                            } else {
                                this.forwardSpeed += reverseAccel;
                            }
                            // A reverse speed that reaches zero ends reverse in state 4.
                            if (this.forwardSpeed >= 0.0f) {
                                this.forwardSpeed = 0.0f;
                                setState(4);
                            } else if (this.forwardSpeed <= -8.0f) {
                                this.forwardSpeed = -8.0f;
                            }
                        }
                        break;

                }

                // In the air steerAngle stays fixed and only the body spins. The drift or steering
                // rate decays by a factor of 1.2 per step: 0.04 becomes about 0.033, then 0.028.
                if (isAirborne()) {
                    if (turning) {
                        angularVelocity /= 1.2f;
                        bodyHeading += angularVelocity;
                    } else {
                        steerSpeed /= 1.2f;
                        bodyHeading += steerSpeed;
                    }
                    while (bodyHeading < 0.0f) bodyHeading += 6.2831855f;
                    while (bodyHeading >= 6.2831855f) bodyHeading -= 6.2831855f;
                } else {
                    // steerFlag records whether either steering bit was held, for the drift-end
                    // test.
                    steerFlag = 0;
                    if ((inputFlags & 4) != 0) {
                        // During a drift, steering changes the spin rate by 0.8 degrees per step,
                        // up to maxSteer.
                        if (this.turning) {
                            if (this.angularVelocity > -this.maxSteer) {
                                this.angularVelocity -= 0.013962634f;
                                if (this.angularVelocity < -this.maxSteer) {
                                    this.angularVelocity = -this.maxSteer;
                                }
                            }
                        } else if (Math.abs(this.flipCounter) < 5 || (this.forwardSpeed < 15f)) {
                            // Below 5 held steps, or under speed 15, normal steering adds 1 degree
                            // per step to the rate, up to steerLimit, and turns the travel
                            // direction. In reverse the turn is mirrored.
                            this.steerSpeed -= 0.017453292f;
                            if (this.steerSpeed < -steerLimit) {
                                this.steerSpeed = -steerLimit;
                            }
                            if (driveState == 2) {
                                turnBy(steerSpeed);
                            } else {
                                turnBy(-steerSpeed);
                            }
                        } else {
                            // Holding the same steering for the fifth step in a row at speed 15 or
                            // more starts a drift that spins 1 degree per step.
                            this.turning = true;
                            this.angularVelocity = -0.017453292f;
                        }
                        steerFlag = 1;
                    } else if ((inputFlags & 8) != 0) {
                        if (this.turning) {
                            if (this.angularVelocity < this.maxSteer) {
                                this.angularVelocity += 0.013962634f;
                                if (this.angularVelocity > this.maxSteer) {
                                    this.angularVelocity = this.maxSteer;
                                }
                            }
                        } else if (Math.abs(this.flipCounter) < 5 || (this.forwardSpeed < 15f)) {
                            // Mirror of the branch above, for bit 8.
                            this.steerSpeed += 0.017453292f;
                            if (this.steerSpeed > steerLimit) {
                                this.steerSpeed = steerLimit;
                            }
                            if (driveState == 2) {
                                turnBy(steerSpeed);
                            } else {
                                turnBy(-steerSpeed);
                            }
                        } else {
                            this.turning = true;
                            this.angularVelocity = 0.017453292f;
                        }
                        steerFlag = 1;
                    } else if (this.turning) {
                        // With no steering, a drift's spin decays by 1 degree per step until it
                        // reaches zero.
                        if (this.angularVelocity > 0.0f) {
                            this.angularVelocity -= 0.017453292f;
                            if (this.angularVelocity < 0.0f) {
                                this.angularVelocity = 0.0f;
                            }
                        } else if (this.angularVelocity < 0.0f) {
                            this.angularVelocity += 0.017453292f;
                            if (this.angularVelocity > 0.0f) {
                                this.angularVelocity = 0.0f;
                            }
                        }
                    } else {
                        // Outside a drift the steering rate decays by 0.5 degrees per step, and it
                        // still turns the car until it reaches zero.
                        if (this.steerSpeed > 0.0f) {
                            this.steerSpeed -= 0.008726646f;
                            if (this.steerSpeed < 0.0f) {
                                this.steerSpeed = 0.0f;
                            }
                        } else if (this.steerSpeed < 0.0f) {
                            this.steerSpeed += 0.008726646f;
                            if (this.steerSpeed > 0.0f) {
                                this.steerSpeed = 0.0f;
                            }
                        }
                        if (this.steerSpeed != 0.0f) {
                            if (driveState == 2) {
                                turnBy(this.steerSpeed);
                            } else {
                                turnBy(-this.steerSpeed);
                            }
                        }
                    }

                    // A drift ends when the heading and the direction of travel are within 5
                    // degrees and either the car is slower than 15, or there is no steering, no
                    // slide, and angularVelocity is below maxSteer. Ending it snaps steerAngle to
                    // bodyHeading.
                    if (this.turning) {
                        float threshold = 0.08726646f;
                        boolean mainCondition = false;
                        if (this.forwardSpeed < 15f && angleDifference(this.steerAngle, this.bodyHeading) <= threshold) {
                            mainCondition = true;
                        } else if (steerFlag == 0 && slide == 0.0f && angleDifference(this.steerAngle, this.bodyHeading) <= threshold
                                && MathUtils.abs(this.angularVelocity) < this.maxSteer) {
                            mainCondition = true;
                        }
                        if (mainCondition) {
                            this.turning = false;
                            this.steerAngle = this.bodyHeading;
                        } else {
                            // The drift goes on: the body spins. Once the spin is zero,
                            // moveAngleTowards pulls the travel direction toward the body, using
                            // the 5-degree threshold.
                            this.bodyHeading += this.angularVelocity;
                            if (this.angularVelocity == 0.0f) {
                                this.steerAngle = MathUtils.moveAngleTowards(this.steerAngle, this.bodyHeading, threshold);
                            }
                            while (this.bodyHeading < 0.0f) {
                                this.bodyHeading += 6.2831855f;
                            }
                            while (this.bodyHeading >= 6.2831855f) {
                                this.bodyHeading -= 6.2831855f;
                            }
                        }
                    } else {
                        this.bodyHeading = this.steerAngle;
                    }
                }

                // The move follows steerAngle; a negative speed moves the car backwards.
                moveForward(this.forwardSpeed);
                updateLap();
                break;

            case 4:
                // While the car is stopped, steering input sets the full rate at once, so steering
                // starts at the limit once driving resumes.
                if ((inputFlags & 4) != 0) {
                    this.steerSpeed = -steerLimit;
                } else if ((inputFlags & 8) != 0) {
                    this.steerSpeed = steerLimit;
                }
                // Bit 2 or leftover backward speed selects reverse; bit 1 or leftover forward
                // speed selects forward. setState(1) sets driveState 2, and the reverse branch
                // overrides it.
                if ((inputFlags & 2) != 0 || this.forwardSpeed < 0.0f) {
                    setState(1);
                    driveState = 1;
                } else if ((inputFlags & 1) != 0 || this.forwardSpeed > 0.0f) {
                    setState(1);
                    driveState = 2;
                }
                // Moving by zero still runs the vertical part of moveAlongDir, so gravity and
                // landing keep working while the car is stopped.
                moveForward(this.forwardSpeed);
                break;

        }
    }

    /**
     * One simulation step. The lap and total timers tick only while racing, the per-step flags are
     * cleared, and then input is chosen before driving uses it.
     */
    public final void onUpdate() {
        if (!running) {
            return;
        }

        if (!world.startPhase && lap > 0 && world.phase == 0) {
            lapTime++;
            totalTime++;
        }

        // contactFlags and soundFlags collect events from this step's driving, movement and
        // impacts until the next call clears them.
        contactFlags = 0;
        soundFlags = 0;

        updatePhysics();
        updateDriving();
    }

    /**
     * Chooses inputFlags in priority order. With Counter.count at 5, every car uses chooseInput;
     * in phase 3 the player car is slowed automatically; while the race runs the player uses the
     * held keys; otherwise chooseInput drives.
     */
    public final void updatePhysics() {
        if (Counter.count == 5) {
            inputFlags = chooseInput();
        } else if (this == Renderer.playerCar && RaceLevel.instance.phase == 3) {
            // The scripted slowdown caps the speed at ±20 and holds the brake for the current
            // direction: bit 2 going forward, bit 1 in reverse.
            if (this.forwardSpeed > 0.0f) {
                this.forwardSpeed = Math.min(20.0f, this.forwardSpeed);
                inputFlags = 2;
            } else if (this.forwardSpeed < 0.0f) {
                this.forwardSpeed = Math.max(-20.0f, this.forwardSpeed);
                inputFlags = 1;
            } else {
                inputFlags = 0;
            }
        } else if (this == Renderer.playerCar && !world.raceOver) {
            inputFlags = Engine.keysHeld;
        } else {
            inputFlags = chooseInput();
        }
        // flipCounter counts held steering for the player car only. Switching direction during a
        // drift jumps it to ±5 before the increment, so the new direction reaches the drift
        // threshold at once.
        if (this == Renderer.playerCar) {
            if ((inputFlags & 4) != 0) {
                if (this.flipCounter < 0 && this.turning) {
                    this.flipCounter = 5;
                }
                this.flipCounter++;
            } else if ((inputFlags & 8) != 0) {
                if (this.flipCounter > 0 && this.turning) {
                    this.flipCounter = -5;
                }
                this.flipCounter--;
            } else {
                this.flipCounter = 0;
            }
        }
    }

    public final void updateSteering() {
    }

    /**
     * Resets the car onto segment trackIndex, facing the segment's direction. lapFlags bit 0 is
     * set so that crossing the line from the grid counts. In phase 2 the car starts at maxSpeed -
     * 1.
     */
    public final void placeOnTrack() {
        // The segment comes from trackIndex, so placeAtSegment must set trackIndex first.
        this.segment = this.trackIndex;

        // Pitch and roll start at the road's values, so the first frames do not tilt in from zero.
        this.bodyPitch = this.targetPitch = track.segments[this.segment].pitchFor(this);
        this.bodyRoll = this.targetRoll = track.segments[this.segment].rollFor(this);

        float heading = track.segments[this.segment].direction;
        this.bodyHeading = MathUtils.wrapRange(heading, 0f, 6.2831855f);
        this.steerAngle = this.bodyHeading;
        this.lastSegment = this.segment;

        this.lapFlags |= 1;
        this.frontFacing = false;
        this.inputFlags = 0;
        this.flipCounter = 0;

        if (RaceLevel.instance.phase == 2) {
            // Both speeds are set equal, so updateTransforms sees no acceleration and adds no
            // tilt.
            this.forwardSpeed = this.prevForwardSpeed = maxSpeed - 1.0f;
        } else {
            this.prevForwardSpeed = 0;
            this.forwardSpeed = 0;
        }

        float[] probe = new float[3];
        // In race modes other than 0 and 1, outside phase 4, cars alternate between two grid
        // columns at vertices 9 and 6, chosen by the parity of trackIndex. Otherwise the car
        // starts between the two vertices.
        if (RaceLevel.raceMode != 0 && RaceLevel.raceMode != 1 && world.phase != 4) {
            if ((this.trackIndex & 1) == 0) {
                track.segments[this.segment].vertexPosition(9, probe);
            } else {
                track.segments[this.segment].vertexPosition(6, probe);
            }
        } else {
            float[] probeA = new float[3];
            track.segments[this.segment].vertexPosition(9, probeA);
            float[] probeB = new float[3];
            track.segments[this.segment].vertexPosition(6, probeB);
            probe[0] = (probeA[0] + probeB[0]) / 2.0F;
            probe[2] = (probeA[2] + probeB[2]) / 2.0F;
        }

        // The probe is then moved halfway toward the segment centre: a vertex at x 40 with the
        // centre at 0 gives x 20.
        probe[0] = (track.segments[this.segment].centerX() - probe[0]) / 2.0F + probe[0];
        probe[2] = (track.segments[this.segment].centerZ() - probe[2]) / 2.0F + probe[2];

        // The car starts resting on the road, with both heights equal, so no landing or jump is
        // detected.
        this.groundHeight = this.prevGroundHeight = track.segments[this.segment].heightAt(probe[0], probe[2]);
        setPosition(probe[0], this.groundHeight, probe[2], this.segment);

        // Equal previous and current positions give onMoved no displacement, so the placement
        // makes no dust.
        prevWorldX = worldX;
        prevWorldY = worldY;
        prevWorldZ = worldZ;

        setState(0);
    }

    /**
     * Draws the car when it is running and ready and its segment can be rendered. With separate
     * meshes, the shadow follows the road transform and the body its own transform; otherwise the
     * whole model is drawn with bodyTransform.
     */
    public final void render() {
        if (!this.running || !this.ready) {
            return;
        }

        // The player car also waits for the track to report ready.
        if (track.canRender(this.segment, Config.startLane, false) && (this != Renderer.playerCar || track.isReady())) {
            if (Config.loadCarMeshes) {
                if (!Config.drawWholeModel) {
                    PooledModel.renderNode(this.shadowMesh, this.wheelTransform);
                }
                if (Config.drawWholeModel) {
                    Renderer.instance.carModels[this.carIndex].renderPart(this.bodyTransform, (Pool) null);
                } else {
                    PooledModel.renderNode(this.bodyMesh, this.bodyTransform);
                }
                if (StressTest.enabled) {
                    StressTest.runObjectStress(this.bodyMesh, this.bodyTransform, "carmesh");
                    StressTest.runObjectStress(this.shadowMesh, this.bodyTransform, "shadow");
                }
            } else {
                Renderer.instance.carModels[this.carIndex].renderPart(this.bodyTransform, (Pool) null);
            }
        }
    }

    /**
     * Only a car strictly above the road counts as airborne; resting exactly on it does not.
     */
    private boolean isAirborne() {
        return this.groundHeight < this.worldY;
    }

    /**
     * Creates the player car's effects after a move: dust from two corners, tyre marks while
     * drifting or braking, effects at car and wall contacts, and a burst on landing. Other cars
     * return at once.
     */
    public final void onMoved() {
        if (this != world.playerCar) {
            return;
        }

        // The top corners are inset 6 from the ends and sit at the car's height.
        this.toTopCorners(positionBuf, corners3d);

        // Four fifths of this step's displacement, added to the random terms of the dust velocity.
        float avgDX = (worldX - prevWorldX) * 4.0F / 5.0F;
        float avgDZ = (worldZ - prevWorldZ) * 4.0F / 5.0F;

        if (avgDX != 0 || avgDZ != 0) {
            track.addSkidMark(corners3d[0][0], corners3d[0][1] + 5f, corners3d[0][2],
                    RandomUtil.nextBounded(2) + avgDX, RandomUtil.nextInRange(0, 1), RandomUtil.nextBounded(2) + avgDZ,
                    Renderer.skidTexture);
            track.addSkidMark(corners3d[3][0], corners3d[3][1] + 5f, corners3d[3][2],
                    RandomUtil.nextBounded(2) + avgDX, RandomUtil.nextInRange(0, 1), RandomUtil.nextBounded(2) + avgDZ,
                    Renderer.skidTexture);
        }

        // Marks are laid only while drifting or with contact bit 0x800 or 0x1000 set, and only
        // with the track ready; otherwise the chain of marks is broken.
        if ((!this.turning && (contactFlags & 0x800) == 0
                && (contactFlags & 0x1000) == 0)
                || !track.isReady()) {
            this.hasPrevShadow = false;
        } else if (!this.isAirborne()) {
            // offX and offZ form a vector of length 2 perpendicular to the travel direction, so
            // each mark is 4 units wide across it.
            float offX = -MathUtils.cos(this.steerAngle) * 2.0f;
            float offZ = -MathUtils.sin(this.steerAngle) * 2.0f;

            float pitchRad = -track.segments[this.segment].pitchFor(this) * 0.017453292f;
            float rollRad = -track.segments[this.segment].rollFor(this) * 0.017453292f;

            float tiltA = (this.halfLength - 6.0f) * MathUtils.cos(pitchRad);
            float tiltB = (this.halfWidth - 1.0f) * MathUtils.cos(rollRad);

            // Mark heights: both marks drop by tiltA, the corner-0 mark rises and the corner-3
            // mark drops by tiltB, and both are lifted by 1.
            float y0 = corners3d[0][1] - tiltA + tiltB + 1.0f;
            float y1 = corners3d[3][1] - tiltA - tiltB + 1.0f;

            this.leftVertsA[0] = (short) (corners3d[0][0] + offX);
            this.leftVertsA[1] = (short) y0;
            this.leftVertsA[2] = (short) (corners3d[0][2] + offZ);

            this.leftVertsA[3] = (short) (corners3d[0][0] - offX);
            this.leftVertsA[4] = (short) y0;
            this.leftVertsA[5] = (short) (corners3d[0][2] - offZ);

            this.rightVertsA[0] = (short) (corners3d[3][0] + offX);
            this.rightVertsA[1] = (short) y1;
            this.rightVertsA[2] = (short) (corners3d[3][2] + offZ);

            this.rightVertsA[3] = (short) (corners3d[3][0] - offX);
            this.rightVertsA[4] = (short) y1;
            this.rightVertsA[5] = (short) (corners3d[3][2] - offZ);

            // Each quad joins the previous step's cross-section to this one, in the order B0, A0,
            // A1, B1. The first step after a break only stores its section, so marks never connect
            // to an old position.
            if (this.hasPrevShadow) {
                this.quadPositions[0] = this.leftVertsB[0];
                this.quadPositions[1] = this.leftVertsB[1];
                this.quadPositions[2] = this.leftVertsB[2];
                this.quadPositions[3] = this.leftVertsA[0];
                this.quadPositions[4] = this.leftVertsA[1];
                this.quadPositions[5] = this.leftVertsA[2];
                this.quadPositions[6] = this.leftVertsA[3];
                this.quadPositions[7] = this.leftVertsA[4];
                this.quadPositions[8] = this.leftVertsA[5];
                this.quadPositions[9] = this.leftVertsB[3];
                this.quadPositions[10] = this.leftVertsB[4];
                this.quadPositions[11] = this.leftVertsB[5];
                RenderQueue.enqueue(null, 0, this.quadPositions, this.shadowMatrix, track.appearance, this.segment);

                this.quadPositions[0] = this.rightVertsB[0];
                this.quadPositions[1] = this.rightVertsB[1];
                this.quadPositions[2] = this.rightVertsB[2];
                this.quadPositions[3] = this.rightVertsA[0];
                this.quadPositions[4] = this.rightVertsA[1];
                this.quadPositions[5] = this.rightVertsA[2];
                this.quadPositions[6] = this.rightVertsA[3];
                this.quadPositions[7] = this.rightVertsA[4];
                this.quadPositions[8] = this.rightVertsA[5];
                this.quadPositions[9] = this.rightVertsB[3];
                this.quadPositions[10] = this.rightVertsB[4];
                this.quadPositions[11] = this.rightVertsB[5];
                RenderQueue.enqueue(null, 0, this.quadPositions, this.shadowMatrix, track.appearance, this.segment);
            } else {
                this.hasPrevShadow = true;
            }

            // This step's sections become the previous ones for the next call.
            System.arraycopy(this.leftVertsA, 0, this.leftVertsB, 0, 6);
            System.arraycopy(this.rightVertsA, 0, this.rightVertsB, 0, 6);
        } else {
            this.hasPrevShadow = false;
        }

        // A car impact (bit 0x40 or 0x80) adds an effect at the contact point stored by
        // applyImpact, projected to the screen in place.
        if (((contactFlags & 0x80) != 0 || (contactFlags & 0x40) != 0)
                && track.isReady()) {
            this.tmpVertA[0] = this.startX;
            this.tmpVertA[1] = this.worldY;
            this.tmpVertA[2] = this.startZ;
            this.tmpVertA[3] = 1.0F;

            Renderer.viewTransform.projectToScreen(this.tmpVertA);

            Host host = new Host((int) this.tmpVertA[0], (int) this.tmpVertA[1], 3, 2, 12);
            host.visible = true;
            world.addEffect(host);
        }

        // The bottom corners use the full half length, for the wall and landing effects.
        this.toBottomCorners(positionBuf, corners3d);

        // Wall contact on one side adds an effect at corner 0, sized by the screen height between
        // corners 0 and 1; the other side uses corners 3 and 2.
        if ((contactFlags & 1) != 0 && track.isReady()) {
            this.tmpVertA[0] = this.corners3d[0][0];
            this.tmpVertA[1] = this.corners3d[0][1];
            this.tmpVertA[2] = this.corners3d[0][2];
            this.tmpVertA[3] = 1.0F;

            this.tmpVertB[0] = this.corners3d[1][0];
            this.tmpVertB[1] = this.corners3d[1][1];
            this.tmpVertB[2] = this.corners3d[1][2];
            this.tmpVertB[3] = 1.0F;

            Renderer.viewTransform.projectToScreen(this.tmpVertA);
            Renderer.viewTransform.projectToScreen(this.tmpVertB);

            Host host = new Host((int) this.tmpVertA[0], (int) this.tmpVertA[1], 3, 0, (int) (this.tmpVertA[1] - this.tmpVertB[1]));
            host.visible = true;
            world.addEffect(host);
        }

        if ((contactFlags & 2) != 0 && track.isReady()) {
            this.tmpVertA[0] = this.corners3d[3][0];
            this.tmpVertA[1] = this.corners3d[3][1];
            this.tmpVertA[2] = this.corners3d[3][2];
            this.tmpVertA[3] = 1.0F;

            this.tmpVertB[0] = this.corners3d[2][0];
            this.tmpVertB[1] = this.corners3d[2][1];
            this.tmpVertB[2] = this.corners3d[2][2];
            this.tmpVertB[3] = 1.0F;

            Renderer.viewTransform.projectToScreen(this.tmpVertA);
            Renderer.viewTransform.projectToScreen(this.tmpVertB);

            Host host = new Host((int) this.tmpVertA[0], (int) this.tmpVertA[1], 3, 1, (int) (this.tmpVertA[1] - this.tmpVertB[1]));
            host.visible = true;
            world.addEffect(host);
        }

        // A landing this step means the car is on the road now but was above it before the move.
        // Three effects are added: at the middle and at both −length corners, 2 units above the
        // road.
        if (this.groundHeight >= this.worldY && this.prevWorldY > this.prevGroundHeight && track.isReady()) {
            this.tmpVertA[0] = this.corners3d[0][0];
            this.tmpVertA[1] = this.corners3d[0][1] + 2.0F;
            this.tmpVertA[2] = this.corners3d[0][2];
            this.tmpVertA[3] = 1.0F;

            this.tmpVertB[0] = this.corners3d[3][0];
            this.tmpVertB[1] = this.corners3d[3][1] + 2.0F;
            this.tmpVertB[2] = this.corners3d[3][2];
            this.tmpVertB[3] = 1.0F;

            Renderer.viewTransform.projectToScreen(this.tmpVertA);
            Renderer.viewTransform.projectToScreen(this.tmpVertB);

            Host host = new Host((int) ((this.tmpVertB[0] + this.tmpVertA[0]) / 2.0F), (int) this.tmpVertA[1], 3, 2, 1);
            host.visible = true;
            world.addEffect(host);

            host = new Host((int) this.tmpVertA[0], (int) this.tmpVertA[1], 3, 0, 1);
            host.visible = true;
            world.addEffect(host);

            host = new Host((int) this.tmpVertB[0], (int) this.tmpVertB[1], 3, 1, 1);
            host.visible = true;
            world.addEffect(host);
        }
    }

    /**
     * Scratch data for resolveCollision's separating-axis test between two rotated rectangles.
     */
    public float[] relPos = new float[2];
    public float[] relPosOther = new float[2];
    public float[][] axesA = new float[2][2];
    public float[][] axesB = new float[2][2];
    public float[] halfExtentsA = new float[2];
    public float[] halfExtentsB = new float[2];
    public float[][] localCorners = new float[4][2];
    public float[][] otherCorners = new float[4][2];
    public float[] minProjA = new float[2];
    public float[] maxProjA = new float[2];
    public float[] minProjB = new float[2];
    public float[] maxProjB = new float[2];

    /**
     * Tests this car against another on the same or an adjacent segment, treating both as rotated
     * rectangles in x and z. If they overlap, it pushes them apart along the axis of least
     * overlap. Returns true when an impact was applied.
     */
    public final boolean resolveCollision(Racer la) {
        if (!running || !ready) {
            return false;
        }

        // Adjacency wraps at the end of the track: with 40 segments, indices 0 and 39 give a gap
        // of 39, which is still tested.
        int gap = Math.abs(this.trackIndex - la.trackIndex);
        if (gap > 1 && gap < track.segmentCount - 1) {
            return false;
        }

        Car other = (Car) la;

        float cosH = MathUtils.cos(this.bodyHeading);
        float sinH = MathUtils.sin(this.bodyHeading);
        float cosO = MathUtils.cos(other.bodyHeading);
        float sinO = MathUtils.sin(other.bodyHeading);

        relPos[0] = other.worldX - this.worldX;
        relPos[1] = other.worldZ - this.worldZ;

        relPosOther[0] = this.worldX - other.worldX;
        relPosOther[1] = this.worldZ - other.worldZ;

        // Each car's axes: index 0 runs along the width, (−cos, −sin), and index 1 along the
        // length, (sin, −cos). These match the corner offsets of orientCorners.
        axesA[0][0] = -cosH;
        axesA[0][1] = -sinH;
        axesA[1][0] = sinH;
        axesA[1][1] = -cosH;

        axesB[0][0] = -cosO;
        axesB[0][1] = -sinO;
        axesB[1][0] = sinO;
        axesB[1][1] = -cosO;

        halfExtentsA[0] = halfWidth;
        halfExtentsA[1] = halfLength;
        halfExtentsB[0] = other.halfWidth;
        halfExtentsB[1] = other.halfLength;

        // The other car's corners, relative to this car's centre, are projected on this car's
        // axes. An interval lying fully outside ±halfExtent on any axis separates the cars. Corner
        // 0 starts the range and the inner loop adds corners 3 to 1.
        other.orientCorners(relPos, otherCorners);
        for (int ax = 2; --ax >= 0; ) {
            float proj0 = VectorMath.dot(otherCorners[0], axesA[ax]);
            float max = proj0;
            float min = proj0;
            for (int v = 4; --v > 0; ) {
                float pv = VectorMath.dot(otherCorners[v], axesA[ax]);
                min = MathUtils.min(pv, min);
                max = MathUtils.max(pv, max);
            }
            if (min > halfExtentsA[ax] || max < -halfExtentsA[ax]) {
                return false;
            }
            minProjA[ax] = min;
            maxProjA[ax] = max;
        }

        // The same test the other way round, with this car's corners taken relative to the other
        // car.
        orientCorners(relPosOther, localCorners);
        for (int ax = 2; --ax >= 0; ) {
            float proj0 = VectorMath.dot(localCorners[0], axesB[ax]);
            float max = proj0;
            float min = proj0;
            for (int v = 4; --v > 0; ) {
                float pv = VectorMath.dot(localCorners[v], axesB[ax]);
                min = MathUtils.min(pv, min);
                max = MathUtils.max(pv, max);
            }
            if (min > halfExtentsB[ax] || max < -halfExtentsB[ax]) {
                return false;
            }
            minProjB[ax] = min;
            maxProjB[ax] = max;
        }

        orientCorners(null, localCorners);

        // Choose the axis with smallest overlap
        float penA, penB, penC, penD;
        // Each pen value is the shift along that axis that separates the intervals. Example: with
        // halfWidth 5, an interval of [3, 9] gives 5 − 3 = 2, and an interval of [−8, −4] gives −5
        // − (−4) = −1.
        if (maxProjA[0] > halfWidth) {
            penA = halfWidth - minProjA[0];
        } else {
            penA = -halfWidth - maxProjA[0];
        }
        if (maxProjA[1] > halfLength) {
            penB = halfLength - minProjA[1];
        } else {
            penB = -halfLength - maxProjA[1];
        }
        if (maxProjB[0] > other.halfWidth) {
            penC = other.halfWidth - minProjB[0];
        } else {
            penC = -other.halfWidth - maxProjB[0];
        }
        if (maxProjB[1] > other.halfLength) {
            penD = other.halfLength - minProjB[1];
        } else {
            penD = -other.halfLength - maxProjB[1];
        }

        float midX = (this.worldX + other.worldX) / 2.0F;
        float midZ = (this.worldZ + other.worldZ) / 2.0F;
        float impX, impZ, mag;
        float absA = Math.abs(penA);
        float absB = Math.abs(penB);
        float absC = Math.abs(penC);
        float absD = Math.abs(penD);

        // The axis with the smallest absolute overlap wins, and half of its pen becomes the
        // impulse. Shifts on the other car's axes are negated, because that test measured this car
        // relative to the other one.
        if (absA < absB) {
            if (absC < absD) {
                if (absA < absC) {
                    float half = penA / 2.0F;
                    impX = -cosH * half;
                    impZ = -sinH * half;
                } else {
                    float half = penC / -2.0F;
                    impX = -cosO * half;
                    impZ = -sinO * half;
                }
            } else {
                if (absA < absD) {
                    float half = penA / 2.0F;
                    impX = -cosH * half;
                    impZ = -sinH * half;
                } else {
                    float half = penD / -2.0F;
                    impX = sinO * half;
                    impZ = -cosO * half;
                }
            }
        } else {
            if (absD < absC) {
                if (absB < absD) {
                    float half = penB / 2.0F;
                    impX = sinH * half;
                    impZ = -cosH * half;
                } else {
                    float half = penD / -2.0F;
                    impX = sinO * half;
                    impZ = -cosO * half;
                }
            } else {
                if (absB < absC) {
                    float half = penB / 2.0F;
                    impX = sinH * half;
                    impZ = -cosH * half;
                } else {
                    float half = penC / -2.0F;
                    impX = -cosO * half;
                    impZ = -sinO * half;
                }
            }
        }

        // The other car is pushed along the impulse and this car against it. The magnitude passed
        // on is scaled by 0.6 for the other car and by 0.96 for this one, which decides between
        // the light and hard contact bits in applyImpact.
        mag = MathUtils.sqrt(impX * impX + impZ * impZ);
        other.applyImpact(midX, midZ, impX, impZ, mag * 0.6f);
        this.applyImpact(midX, midZ, -impX, -impZ, mag * 0.96f);
        return true;
    }

    /**
     * Records the contact point, sets the impact bits, changes the speed and moves the car along
     * the push. A magnitude of 3 or more counts as hard (0x80, sound bit 2); anything smaller
     * counts as light (0x40, sound bit 1).
     */
    private void applyImpact(float px, float pz, float ix, float iz, float mag) {
        this.startX = (int) px;
        this.startZ = (int) pz;

        // A zero magnitude is treated as a hard contact and returns before the division by mag
        // below.
        if (mag == 0.0f) {
            contactFlags |= 0x80;
            soundFlags |= 2;
            return;
        }

        if (mag >= 3.0f) {
            contactFlags |= 0x80;
            soundFlags |= 2;
        } else {
            contactFlags |= 0x40;
            soundFlags |= 1;
        }

        // The push is added to the current velocity vector. The resulting speed is capped at
        // maxSpeed, which is the car's drag-limited top speed.
        float vx = this.forwardSpeed * MathUtils.sin(this.steerAngle) + ix;
        float vz = -this.forwardSpeed * MathUtils.cos(this.steerAngle) + iz;
        // Example: speed 10 at steerAngle 0 is (0, −10), and a push of (3, 0) gives √109 ≈ 10.44.
        // steerAngle itself stays unchanged; only the speed changes.
        this.forwardSpeed = MathUtils.sqrt(vx * vx + vz * vz);
        this.forwardSpeed = Math.min(this.forwardSpeed, this.maxSpeed);

        // moveDir is the push divided by the magnitude that was passed in.
        this.moveDir[0] = ix / mag;
        this.moveDir[1] = iz / mag;
        this.moveAlongDir(this.moveDir, mag);
    }

    /**
     * The top corners use an inset of 6 on the half length, and the bottom corners use none.
     */
    private void toTopCorners(float[] base, float[][] out) {
        this.transformCorners(base, out, 6);
    }

    private void toBottomCorners(float[] base, float[][] out) {
        this.transformCorners(base, out, 0);
    }

    /**
     * Width and length offsets for transformCorners. Their y stays 0, so all corners share the
     * base height.
     */
    public float[] tmpOffsetA = new float[3];
    public float[] tmpOffsetB = new float[3];

    /**
     * Corner order: 0 = +width −length, 1 = +width +length, 2 = −width +length, 3 = −width
     * −length, relative to bodyHeading. With a null base, the offsets are applied to the existing
     * contents of out.
     */
    private void transformCorners(float[] base, float[][] out, int inset) {
        float cosH = MathUtils.cos(this.bodyHeading);
        float sinH = MathUtils.sin(this.bodyHeading);

        // The width offset is (−cos, −sin) × halfWidth and the length offset is (sin, −cos) ×
        // (halfLength − inset), in the same frame as the travel direction. Example: at heading 0
        // with halfWidth 4, halfLength 10 and no inset, corner 0 lies at base + (−4, 0, 10).
        this.tmpOffsetA[0] = -cosH * this.halfWidth;
        this.tmpOffsetA[1] = 0.0f;
        this.tmpOffsetA[2] = -sinH * this.halfWidth;

        this.tmpOffsetB[0] = sinH * (this.halfLength - inset);
        this.tmpOffsetB[1] = 0.0f;
        this.tmpOffsetB[2] = -cosH * (this.halfLength - inset);

        if (base != null) {
            for (int k = 4; --k >= 0; ) {
                Vector3.copy(base, out[k]);
            }
        }

        Vector3.add(out[0], this.tmpOffsetA);
        Vector3.subtract(out[0], this.tmpOffsetB);

        Vector3.add(out[1], this.tmpOffsetA);
        Vector3.add(out[1], this.tmpOffsetB);

        Vector3.subtract(out[2], this.tmpOffsetA);
        Vector3.add(out[2], this.tmpOffsetB);

        Vector3.subtract(out[3], this.tmpOffsetA);
        Vector3.subtract(out[3], this.tmpOffsetB);
    }

    /**
     * Width and length offsets for orientCorners.
     */
    public float[] tmpOffsetC = new float[2];
    public float[] tmpOffsetD = new float[2];

    /**
     * Two-dimensional form of transformCorners on x and z, with the full half length and the same
     * corner order. A non-null base sets all four corners to it first; with null, the offsets are
     * added to whatever out already holds.
     */
    private void orientCorners(float[] base, float[][] out) {
        float cosH = MathUtils.cos(this.bodyHeading);
        float sinH = MathUtils.sin(this.bodyHeading);

        this.tmpOffsetC[0] = -cosH * this.halfWidth;
        this.tmpOffsetC[1] = -sinH * this.halfWidth;

        this.tmpOffsetD[0] = sinH * this.halfLength;
        this.tmpOffsetD[1] = -cosH * this.halfLength;

        if (base != null) {
            for (int k = 4; --k >= 0; ) {
                VectorMath.copy(base, out[k]);
            }
        }

        VectorMath.add(out[0], this.tmpOffsetC);
        VectorMath.subtract(out[0], this.tmpOffsetD);

        VectorMath.add(out[1], this.tmpOffsetC);
        VectorMath.add(out[1], this.tmpOffsetD);

        VectorMath.subtract(out[2], this.tmpOffsetC);
        VectorMath.add(out[2], this.tmpOffsetD);

        VectorMath.subtract(out[3], this.tmpOffsetC);
        VectorMath.subtract(out[3], this.tmpOffsetD);
    }

    /**
     * Scratch vectors for chooseInput's look-ahead and blocking tests.
     */
    public float[] sampleA = new float[2];
    public float[] sampleB = new float[2];
    public float[] probePos = new float[2];
    public float[] probeStart = new float[2];
    public float[] probeDir = new float[2];
    public float[] probeAhead = new float[2];
    public float[] probeAhead2 = new float[2];
    public float[] tmpProbe = new float[2];

    /**
     * Computer driver that returns input bits for this car. When not drifting, it picks a target
     * about 100 units ahead along the segments' sample points for its level. It swerves around a
     * car in the way or, on higher levels, moves toward the player. It steers when the target is
     * more than steerEpsilon off, and brakes when the points ahead fall inside either turning
     * circle. While drifting, it only countersteers.
     */
    public final int chooseInput() {
        int flags = 0;

        int level;
        // level picks which sample points the car follows and is clamped to 0–2; the player car
        // uses 2. Example: selectedCar 1, position 5 against the player's 3, and compareRank 4
        // give 1 + 2 − 1 = 2.
        if (this == world.playerCar) {
            level = 2;
        } else {
            level = RaceLevel.selectedCar + (this.position - world.playerCar.position)
                    - compareRank(this, world.playerCar) / 4;
            if (level < 0) level = 0;
            if (level >= 3) level = 2;
        }

        if (!this.turning) {
            pathPos[0] = this.worldX;
            pathPos[1] = this.worldZ;

            float dXeyes = MathUtils.sin(this.steerAngle);
            float dZeyes = -MathUtils.cos(this.steerAngle);
            float lookAheadDist = 100f;

            int checkSeg = this.segment;
            // The car's position is projected onto the line from the previous segment's sample
            // point to the current one, which gives the start of the look-ahead.
            track.segments[track.prevSegment(checkSeg)].samplePoint(probeStart, level);

            track.segments[checkSeg].samplePoint(probePos, level);
            VectorMath.subtract(probePos, probeStart);

            float[] diff = probeDir;
            VectorMath.difference(diff, pathPos, probeStart);
            float dotA = VectorMath.dot(diff, probePos);
            float dotB = VectorMath.lengthSquared(probePos);
            VectorMath.scale(probePos, dotA / dotB);
            VectorMath.add(probePos, probeStart);

            float segDist = 0.0f;
            // segment whose sample point was taken last
            int sampleSeg;
            // Walks from sample point to sample point, taking each leg from the 100-unit budget,
            // until the remaining budget fits within the latest leg. The first pass measures from
            // the projected point to the current segment's own sample.
            do {
                VectorMath.copy(probePos, probeStart);
                lookAheadDist -= segDist;
                sampleSeg = checkSeg;
                track.segments[sampleSeg].samplePoint(probePos, level);
                segDist = VectorMath.distance(probeStart, probePos);
                checkSeg = track.nextSegment(checkSeg);
            } while (lookAheadDist > segDist);

            // Corners 0 and 3 of the last sampled segment, used as side targets for swerving and
            // blocking.
            track.segments[sampleSeg].sampleCorner(0, sampleA);
            track.segments[sampleSeg].sampleCorner(3, sampleB);

            // endFrac is the part of the last leg beyond the budget; 30 units left on a 40-unit
            // leg gives 0.25.
            float endFrac = 1.0f - lookAheadDist / segDist;
            VectorMath.moveToward(probePos, probeStart, endFrac);

            float dx1 = probePos[0] - this.worldX;
            float dz1 = probePos[1] - this.worldZ;
            float len1 = MathUtils.sqrt(dx1 * dx1 + dz1 * dz1);
            // segEnd lies in the target's direction at exactly 100 units from the car; a target 50
            // units away is scaled by 2.
            float scale = 100.0f / len1;
            segEnd[0] = this.worldX + dx1 * scale;
            segEnd[1] = this.worldZ + dz1 * scale;

            boolean hasPlayer = false;
            boolean playerLeft = false;
            // The probe origin is moved by halfLength to one side before other cars are checked for
            // blocking the path to the target.
            pathPos[0] -= dZeyes * this.halfLength;
            pathPos[1] -= -dXeyes * this.halfLength;

            // Only the first blocking car found, scanning the array from the end, is handled. A
            // car blocks when its squared distance is below the square of the summed half widths.
            // A negative distance result does not count as blocking; for the player car, it marks
            // the player for the blocking move below.
            int i = world.cars.length;
            while (--i >= 0) {
                Car other = world.cars[i];
                if (other == this) continue;

                float minSafeDist = (this.halfWidth + other.halfWidth) * (this.halfWidth + other.halfWidth);
                prevDirA[0] = other.worldX;
                prevDirA[1] = other.worldZ;

                float proj = VectorMath.pointSegmentDistSq(pathPos, segEnd, prevDirA);
                if (proj < 0.0f && other == Renderer.playerCar) {
                    playerLeft = true;
                }
                if (proj >= 0.0f && proj < minSafeDist) {
                    hasPlayer = true;

                    // Two swerve targets lie midway between the look-ahead point and each side
                    // corner. The car aims at the one whose path passes farther from the blocker;
                    // a negative result is treated as minSafeDist.
                    VectorMath.copy(probePos, probeAhead);
                    VectorMath.add(probeAhead, sampleA);
                    VectorMath.divide(probeAhead, 2.0f);

                    VectorMath.copy(probePos, probeAhead2);
                    VectorMath.add(probeAhead2, sampleB);
                    VectorMath.divide(probeAhead2, 2.0f);

                    float leftDist = VectorMath.pointSegmentDistSq(pathPos, probeAhead, prevDirA);
                    float rightDist = VectorMath.pointSegmentDistSq(pathPos, probeAhead2, prevDirA);
                    if (leftDist < 0.0f) leftDist = minSafeDist;
                    if (rightDist < 0.0f) rightDist = minSafeDist;

                    if (leftDist > rightDist) {
                        dx1 = probeAhead[0] - this.worldX;
                        dz1 = probeAhead[1] - this.worldZ;
                    } else {
                        dx1 = probeAhead2[0] - this.worldX;
                        dz1 = probeAhead2[1] - this.worldZ;
                    }
                    len1 = MathUtils.sqrt(dx1 * dx1 + dz1 * dz1);
                    break;
                }
            }

            // dotSteer / len1 is the cosine of the angle between the facing vector and the target.
            // The sign of perpDot tells which side the target lies on, and so picks bit 4 or bit
            // 8.
            float dotSteer = dx1 * dXeyes + dz1 * dZeyes;
            float perpX = -dz1;
            float perpZ = dx1;
            float perpDot = perpX * dXeyes + perpZ * dZeyes;
            float angleToTarget = MathUtils.acos(dotSteer / len1);

            if (angleToTarget < 0.0f) {
                if (perpDot > 0.0f) {
                    flags = 4;
                } else {
                    flags = 8;
                }
                flags |= 2;
            } else if (angleToTarget > steerEpsilon) {
                if (perpDot > 0.0f) {
                    flags = 4;
                } else {
                    flags = 8;
                }
            } else if (!hasPlayer && playerLeft && level >= 1) {
                // With no blocker, the player flagged and a level of 1 or more, a car within 100
                // units of the player (10000 squared) aims at the point nearest the player on the
                // line between the two side corners. The parameter along that line is clamped to
                // 0..1, so −0.3 becomes 0.
                float distToPlayer = Vector3.squaredDistance(this.positionBuf, Renderer.playerCar.positionBuf);
                if (distToPlayer < 10000.0f) {
                    prevDirA[0] = Renderer.playerCar.worldX - sampleA[0];
                    prevDirA[1] = Renderer.playerCar.worldZ - sampleA[1];

                    float[] paramBuf = tmpProbe;
                    VectorMath.difference(paramBuf, sampleB, sampleA);
                    float segDot = VectorMath.dot(prevDirA, paramBuf);
                    float segLen2Sq = VectorMath.lengthSquared(paramBuf);
                    float clippedT = segDot / segLen2Sq;
                    if (clippedT < 0.0f) clippedT = 0.0f;
                    else if (clippedT > 1.0f) clippedT = 1.0f;

                    float interpX = sampleA[0] + clippedT * (sampleB[0] - sampleA[0]);
                    float interpZ = sampleA[1] + clippedT * (sampleB[1] - sampleA[1]);

                    float dx2 = interpX - this.worldX;
                    float dz2 = interpZ - this.worldZ;
                    float len2 = MathUtils.sqrt(dx2 * dx2 + dz2 * dz2);
                    float dotSteer2 = dx2 * dXeyes + dz2 * dZeyes;
                    float perpX2 = -dz2;
                    float perpZ2 = dx2;
                    float perpDot2 = perpX2 * dXeyes + perpZ2 * dZeyes;

                    angleToTarget = MathUtils.acos(dotSteer2 / len2);
                    if (angleToTarget < 0.0f || angleToTarget > steerEpsilon) {
                        if (perpDot2 > 0.0f) {
                            flags = 4;
                        } else {
                            flags = 8;
                        }
                    }
                }
            }

            // Turning radius at each side's rate, taken as at least steerLimit: radius = speed /
            // (2 sin(rate / 2)). Example: speed 20 at the initial 2.5 degrees (0.0436) gives about
            // 458.
            float turnFactor = 2.0f * MathUtils.sin(Math.max(-steerSpeed + 0.017453292f, steerLimit) / 2.0f);
            float leftRadius = this.forwardSpeed / turnFactor;
            turnFactor = 2.0f * MathUtils.sin(Math.max(steerSpeed + 0.017453292f, steerLimit) / 2.0f);
            float rightRadius = this.forwardSpeed / turnFactor;

            // arcSeg starts speed / 4 segments beyond the look-ahead's next segment and wraps once
            // past the end of the array. The loop then checks speed / 4 segments walking back; at
            // speed 20 that is 5.
            int arcSeg = checkSeg + (int) (this.forwardSpeed / 4.0f);
            if (arcSeg >= track.segments.length) {
                arcSeg -= track.segments.length;
            }

            // Centres of the two turning circles, one radius to each side of the facing vector
            // (dXeyes, dZeyes).
            float lX = leftRadius * dZeyes;
            float lZ = -leftRadius * dXeyes;
            float rX = -rightRadius * dZeyes;
            float rZ = rightRadius * dXeyes;

            float lSq = leftRadius * leftRadius;
            float rSq = rightRadius * rightRadius;

            int j = (int) (this.forwardSpeed / 4.0f);
            while (--j >= 0) {
                track.segments[arcSeg].samplePoint(probePos, level);
                float arcDX = probePos[0] - this.worldX;
                float arcDZ = probePos[1] - this.worldZ;
                // cross is positive for points on the same side as the leftRadius centre. A point
                // inside the circle on its own side cannot be reached by turning, so the car
                // brakes.
                float cross = -arcDZ * dXeyes + arcDX * dZeyes;
                float cmpX, cmpZ;
                float sqDist;
                if (cross > 0.0f) {
                    cmpX = lX;
                    cmpZ = lZ;
                    sqDist = lSq;
                } else {
                    cmpX = rX;
                    cmpZ = rZ;
                    sqDist = rSq;
                }
                arcDX -= cmpX;
                arcDZ -= cmpZ;
                if (arcDX * arcDX + arcDZ * arcDZ < sqDist) {
                    flags |= 2;
                    break;
                }
                arcSeg = track.prevSegment(arcSeg);
            }

            // A car that has almost stopped also sets bit 1 to drive forward.
            if (this.forwardSpeed < 0.01f) {
                flags |= 1;
            }
        } else {
            // While drifting, drift angles beyond 15 degrees either way are countersteered;
            // smaller angles give no input.
            if (this.targetAngle > 15) {
                flags = 8;
            } else if (this.targetAngle < -15) {
                flags = 4;
            }
        }

        this.stateFlags = flags;
        this.targetOffset = this.targetRatio;
        return flags;
    }

    public final void move() {
        onMoved();
    }

    /**
     * Sets the inherited integer track state for segment seg and lane. lane goes into targetRatio
     * as a 1/1024 fixed-point value, heading runs from the previous segment into this one, and the
     * position is the segment midpoint shifted by lane along the heading's cos and sin. The slope
     * angles toward the next and previous segments are set last.
     */
    public final void placeAtSegment(int seg, int lane) {
        this.trackIndex = seg;
        this.targetRatio = lane << 10;
        this.baseAngle = world.trackElevation[trackIndex << 1];
        int prevSeg = Racer.previousIndex(this.trackIndex);
        this.heading = RaceLevel.instance.segmentAngle(prevSeg, this.trackIndex);
        this.posX = (world.trackX[trackIndex * 2]
                + world.trackX[trackIndex * 2 + 1]) / 2
                + lane * RaceLevel.cos(heading);
        this.posY = (world.trackY[trackIndex * 2]
                + world.trackY[trackIndex * 2 + 1]) / 2
                + lane * RaceLevel.sin(heading);

        this.angleA = this.baseAngle;
        int nextSeg = Racer.nextIndex(this.trackIndex);
        this.angleB = RaceLevel.instance.segmentAngle(this.trackIndex, nextSeg);
        this.angleC = this.heading;
        // angleC is shifted by 360 when needed to lie within 180 of angleB: angleB 10 and angleC
        // 350 give −10.
        if (this.angleB - this.angleC >= 180) {
            this.angleC += 360;
        } else if (this.angleB - this.angleC <= -180) {
            this.angleC -= 360;
        }
        this.heading = this.angleC;

        // Elevation is read from every other entry of trackElevation. Equal heights give 90;
        // otherwise angleOfVector is given a run of 32 and the two heights.
        short heightSeg = world.trackElevation[seg << 1];
        short heightNext = world.trackElevation[nextSeg << 1];
        if (heightSeg == heightNext) {
            this.cornerFlagA = 90;
        } else {
            this.cornerFlagA = RaceLevel.angleOfVector(0, heightNext, 32, heightSeg);
        }

        short heightPrev = world.trackElevation[prevSeg << 1];
        heightSeg = world.trackElevation[seg << 1];
        if (heightPrev == heightSeg) {
            this.cornerFlagB = 90;
        } else {
            this.cornerFlagB = RaceLevel.angleOfVector(0, heightSeg, 32, heightPrev);
        }
    }

    public final void placeAt(int seg, int lane) {
        placeAtSegment(seg, lane);
        placeOnTrack();
    }

    /**
     * Reads this car's size and ratings from the GameScreen tables and derives the driving
     * constants. It then creates the transforms and, when enabled, loads the body and shadow
     * meshes. Extents are stored in 1/1024 units.
     */
    public Car(Host host, int carIndex) {
        super(host, carIndex);
        track = RaceLevel.renderer;
        this.carIndex = carIndex;
        running = true;
        ready = true;

        halfWidth = GameScreen.carExtents[carIndex << 1] / 1024.0f;
        halfLength = GameScreen.carExtents[(carIndex << 1) + 1] / 1024.0f;

        this.positionBuf = new float[3];
        gearRatios = GameScreen.gearRatios[carIndex];
        powerRating = GameScreen.powerRatings[carIndex];
        gripRating = GameScreen.gripRatings[carIndex];

        int heightA = GameScreen.heightTable[0];
        int heightB = GameScreen.heightTable[1];
        int heightC = GameScreen.heightTable[2];

        // The forward push is engineForce, and dragDivisor is derived so that drag at maxSpeed
        // equals that push, which makes maxSpeed the top speed (see the drag comment in updateDriving).
        this.maxSpeed = powerRating * 40 / 200;
        this.engineForce = gripRating * maxSpeed / powerRating / 10f;
        this.dragDivisor = maxSpeed * maxSpeed / engineForce;
        // brakeRate is 0.12 per height-table unit. steerLimit is 2 degrees plus 0.1 degree per
        // unit, and maxSteer is 6 degrees plus 0.1 degree per unit. Because steerLimit is static,
        // the last car built sets it for all cars.
        this.brakeRate = 1.2f * heightC / 10f;
        steerLimit = 0.017453294f * heightB / 10f + 0.034906585f;
        maxSteer = 0.01745329f * heightA / 10f + 0.10471976f;

        bodyTransform = TransformHolder.create();
        wheelTransform = TransformHolder.create();
        if (Config.loadCarMeshes) {
            bodyMesh = track.carModels[carIndex].findAndLoadMesh(1);
            shadowMesh = track.carModels[carIndex].findAndLoadMesh(2);
        }
    }

    /**
     * Difficulty adjustment. Selections 0 and 1 scale the forward push and the top speed by 20/23
     * and 21/23, and higher selections reduce only the push, to 20/24. dragDivisor is recomputed
     * so that the drag balance still lands on maxSpeed.
     */
    public final void applyDifficulty() {
        // Example with engineForce 2 and maxSpeed 50: selection 0 gives about 1.739 and 43.48, and
        // dragDivisor about 1087. Each call scales again from the current values.
        if (RaceLevel.selectedCar >= 2) {
            engineForce = engineForce * 20f / 24f;
        } else {
            engineForce = engineForce * (RaceLevel.selectedCar + 20) / 23f;
            maxSpeed = maxSpeed * (RaceLevel.selectedCar + 20) / 23f;
        }
        this.dragDivisor = maxSpeed * maxSpeed / engineForce;
    }

    /**
     * Top speed in the same 1/1024 fixed point that setPosition uses for speed.
     */
    public final int getMaxSpeedFixed() {
        return (int) (maxSpeed * 1024.0F);
    }

    /**
     * Setting both speeds equal keeps updateTransforms from adding an acceleration tilt.
     */
    public final void resetSpeed() {
        this.forwardSpeed = this.prevForwardSpeed = maxSpeed - 1.0f;
    }
}
