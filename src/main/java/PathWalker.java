// PathWalker - moves entities along a closed path of waypoints
public final class PathWalker {

    // -----------------------------------------------------------------------
    // Module data
    // -----------------------------------------------------------------------
    static int[][] waypoints; // Path corners, each entry holds [x, y]
    static int[] positionX;  // Current X position per entity
    static int[] positionY;  // Current Y position per entity
    static int[] segmentIndex;  // Index of the waypoint the entity last reached
    static int stepTimer;

    // -----------------------------------------------------------------------
    // advance - move entity index (positionX/Y) along the waypoint path by 'budget' units
    // -----------------------------------------------------------------------
    static final void advance(int index, int budget) {
        // Calculate next segment index (wrapping back to 0)
        int nextSeg = segmentIndex[ index ] + 1;
        // Wrapping the index closes the path from the last waypoint back to the first.
        if( nextSeg >= waypoints.length ) {
            nextSeg = 0;
        }

        // Target waypoint
        int target_x = waypoints[ nextSeg ][ 0 ];
        int target_y = waypoints[ nextSeg ][ 1 ];

        // Deltas to next waypoint
        int dx = target_x - positionX[ index ];
        int dy = target_y - positionY[ index ];

        // Distance to next waypoint
        int seg_dist = MathUtil.approxHypot( dx, dy );

        // Equal budget and distance snap to the waypoint too, so segmentIndex always names the
        // waypoint the entity stands on and the next call never measures a zero-length segment.
        if( budget >= seg_dist ) {
            // Budget reaches the end of this segment: snap to waypoint, recurse with remainder
            segmentIndex[ index ] = nextSeg;
            positionX[ index ] = target_x;
            positionY[ index ] = target_y;
            // Recursion continues along the following segments while budget remains, so one call
            // can pass several waypoints.
            advance( index, budget - seg_dist );
        } else {
            // Partial advance along this segment
            positionX[ index ] += dx * budget / seg_dist;
            positionY[ index ] += dy * budget / seg_dist;
        }
    }
}
