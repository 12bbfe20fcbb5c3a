// Static animation tables shared by the walker, the pickups, the menus and the bosses.
public final class AnimationData {
    // walker sheets by state: 0 push, 1 walk, 2 stand, 3 throw, 4 jump, 5 hurt;
    // two rows each, row 0 faces right
    public static final int[] frameIds = { 70, 71, 72, 73, 74, 75 };
    public static final int[] frameWidths = { 20, 18, 16, 22, 18, 20 };
    public static final int[] frameHeights = { 32, 32, 32, 32, 34, 32 };
    public static final int[] frameCounts = { 4, 6, 1, 4, 3, 1 };

    // rocket start x relative to the throw frame, facing left then right
    public static final int[] offsetX = { -6, 22 };

    // bobbing steps; they sum to 0 so a bobbing object returns to its place
    public static final int[] frameDelays = { 1, 1, 1, 0, -1, -1, -1, -1, -1, -1, 0, 1, 1, 1 };
    public static final int[] offsets = frameDelays;
    public static final int[] frameDurations = frameDelays;
    public static final int frameCount = frameDelays.length;

    // x and y steps of the ending sparks
    public static final int[][] frameOffsets = {
        { 0, 2, 3, 2, 0, -2, -3, -2 },
        { -3, -2, 0, 2, 3, 2, 0, -2 } };

    // where the EnemyField boss releases its two shots
    public static final int[] launchOffsetX = { 2, 12 };
    public static final int[] launchOffsetY = { 4, 10 };

    // vertical shake of the EnemyField boss when hit
    public static final int[] hitOffsetsY = { -3, 3, -2, 2, -1, 1, 0 };
    public static final int hitOffsetCount = hitOffsetsY.length;

    public static final int gameMusicId = 84;
}
