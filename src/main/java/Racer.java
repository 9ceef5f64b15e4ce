/**
 * Holds one car's position, heading and collision radius, scaling sine and cosine products by a
 * 10-bit shift, and reads camera position, track indices and row lists from the shared world. move
 * places a car near the camera into a draw row with a depth value, and resolveCollision pushes two
 * nearby overlapping cars apart and reports through onCollision. Track indices wrap over
 * segmentCount-1 slots, which previousIndex and nextIndex follow.
 */
public class Racer {

    /**
     * Shared by all cars; must be set before move, resolveCollision, previousIndex or nextIndex
     * run.
     */
    public static RaceLevel world;

    /**
     * Weight in collision push sharing; the heavier car moves less.
     */
    public int mass = 0;
    public boolean active = true;
    public int posX, posY, tilt, heading, radius;
    public int turnRate, gapDistance, trackIndex, force;
    public Host controller;

    public Racer(final Host controller) {
        if (controller != null) {
            this.controller = new Host(controller);
            // Example: frame width 50 gives 1800 << 10 = 1843200, / 179 = 10297, * 2 / 3 = 6864,
            // about 6.7 in the 10-bit scale.
            this.radius = (controller.getFrameWidth() * 36 << 10) / 179 * 2 / 3;
        }
        this.reset();
    }

    /**
     * Marks the car active again and restarts its Host with start(0, 1), the call that onCollision
     * replaces with start(1, 1).
     */
    public void reset() {
        this.active = true;
        if (this.controller == null) {
            return;
        }
        this.controller.start(0, 1);
    }

    public void onUpdate() {
        // Do nothing.
    }

    // Only cars close to the camera are placed into a row; the force is
    // the car's depth along the camera's heading.
    public void move() {
        // A car counts as near when its index lies within 10 slots ahead of the camera; the first
        // test covers the wrap, e.g. with segmentCount 101, camera 95 and car 3, 3 + 100 - 95 = 8
        // < 10.
        if (this.trackIndex + (world.segmentCount - 1 - world.cameraIndex) < 10
                || this.trackIndex < world.cameraIndex + 10
                && this.trackIndex >= world.cameraIndex) {
            final int dx = this.posX - world.cameraX;
            final int dy = world.cameraY - this.posY;
            if (this == world.playerCar) {
                // The player's depth is fixed at 36864; other cars use their projected depth,
                // floored at 1024.
                this.force = 36864;
            }
            else {
                this.force = dx * RaceLevel.sin(world.heading) +
                             dy * RaceLevel.cos(world.heading) >> 10;
                if (this.force < 1024) {
                    this.force = 1024;
                }
            }
            int row;
            // Row is the wrapped index distance minus one, so the camera slot and the next both
            // land in row 0; camera 95, car 3 and segmentCount 101 give 8, then row 7.
            if ((row = this.trackIndex - world.cameraIndex) < 0) {
                row += world.segmentCount - 1;
            }
            if (--row < 0) {
                row = 0;
            }
            world.addToRow(this, row);
            this.onMoved();
        }
    }

    public void onMoved() {
        // Do nothing.
    }

    /** Return the track index before the given one. */
    public static int previousIndex(final int index) {
        final int previous;
        // Index 0 wraps to segmentCount-2, the last valid slot.
        if ((previous = index - 1) < 0) {
            return world.segmentCount - 2;
        }
        return previous;
    }

    /** Return the track index after the given one. */
    public static int nextIndex(final int index) {
        final int next;
        // Wraps at segmentCount-1, so valid indices run from 0 to segmentCount-2.
        if ((next = index + 1) >= world.segmentCount - 1) {
            return 0;
        }
        return next;
    }

    // If two cars are within a length of each other and overlap, push
    // them apart by mass, and return true.
    public boolean resolveCollision(final Racer other) {
        final int indexGap;
        // Only cars on the same or an adjacent slot are tested; a gap of segmentCount-2 is the
        // wrap between slot 0 and the last slot.
        if ((indexGap = Math.abs(this.trackIndex - other.trackIndex)) <= 1 ||
                indexGap >= world.segmentCount - 2) {
            // Test points sit one radius along each car's heading rather than at the car position.
            final int x1 = this.posX + (this.radius * RaceLevel.sin(this.heading) >> 10);
            final int y1 = this.posY - (this.radius * RaceLevel.cos(this.heading) >> 10);
            final int x2 = other.posX + (other.radius * RaceLevel.sin(other.heading) >> 10);
            final int y2 = other.posY - (other.radius * RaceLevel.cos(other.heading) >> 10);
            final int angle;
            final int distance;
            // Divides by whichever of sin and cos is larger in size for this angle, keeping the
            // divisor away from zero.
            if ((angle = RaceLevel.angleOfVector(x1, y1, x2, y2)) >= 45 && angle < 135 ||
                    angle >= 225 && angle < 315) {
                distance = (x2 - x1 << 10) / RaceLevel.sin(angle);
            }
            else {
                distance = (y1 - y2 << 10) / RaceLevel.cos(angle);
            }
            final int overlap;
            // Overlap is zero or negative when the points are no farther apart than half of each
            // radius added together.
            if ((overlap = distance - ((this.radius >> 1) + (other.radius >> 1))) <= 0) {
                final int contactX = x1 + (distance / 2 * RaceLevel.sin(angle) >> 10);
                final int contactY = y1 - (distance / 2 * RaceLevel.cos(angle) >> 10);
                final int pushX = overlap * RaceLevel.sin(angle) >> 10;
                final int pushY = -overlap * RaceLevel.cos(angle) >> 10;
                // Each car takes the push in proportion to the other's mass. Example: own mass 1,
                // other mass 3, push 100: this car gets 75 and the other -(100 - 75) = -25.
                final int ownPushX = pushX * other.mass / (this.mass + other.mass);
                final int ownPushY = pushY * other.mass / (this.mass + other.mass);
                this.onCollision(contactX, contactY, ownPushX, ownPushY);
                other.onCollision(contactX, contactY, -(pushX - ownPushX),
                                  -(pushY - ownPushY));
                return true;
            }
        }
        return false;
    }

    /**
     * Default reaction: restart the Host with start(1, 1) and mark the car inactive; the contact
     * and push values go unused here.
     */
    public void onCollision(final int x, final int y, final int dx,
                            final int dy) {
        if (this.controller != null) {
            this.controller.start(1, 1);
        }
        this.active = false;
    }
}
