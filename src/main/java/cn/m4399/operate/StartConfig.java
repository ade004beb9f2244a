package cn.m4399.operate;

/**
 * The game's profile given to the start.
 */
public class StartConfig {

    /** The game's name, shown in the SDK's pages. */
    public String name;

    private final int orientation;

    /**
     * @param orientation one of ActivityInfo.SCREEN_ORIENTATION_*, the game's screen orientation
     */
    public StartConfig(String name, int orientation) {
        this.name = name;
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
