package dev.sybemex.screen;

/**
 * The six block faces a screen can sit on or face. The constant names equal the game's direction
 * names, so SelectionController maps a direction by name.
 */
public enum ScreenFace {
    DOWN(Axis.Y, 0, -1, 0),
    UP(Axis.Y, 0, 1, 0),
    NORTH(Axis.Z, 0, 0, -1),
    SOUTH(Axis.Z, 0, 0, 1),
    WEST(Axis.X, -1, 0, 0),
    EAST(Axis.X, 1, 0, 0);

    private final Axis axis;
    private final int normalX;
    private final int normalY;
    private final int normalZ;

    ScreenFace(Axis axis, int normalX, int normalY, int normalZ) {
        this.axis = axis;
        this.normalX = normalX;
        this.normalY = normalY;
        this.normalZ = normalZ;
    }

    public Axis axis() {
        return axis;
    }

    public int normalX() {
        return normalX;
    }

    public int normalY() {
        return normalY;
    }

    public int normalZ() {
        return normalZ;
    }

    public ScreenFace opposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /**
     * A facing fits a surface when both lie on the same axis, so a screen can face either way off
     * its plane.
     */
    public boolean isCompatibleWith(ScreenFace facing) {
        return facing != null && axis == facing.axis;
    }

    public enum Axis {
        X,
        Y,
        Z
    }
}
