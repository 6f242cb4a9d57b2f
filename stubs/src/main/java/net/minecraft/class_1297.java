/** Stand-in for Minecraft's Entity (class_1297): position, look angles, sneaking, name and age. */
package net.minecraft;

public class class_1297 {
    /** age in ticks */
    public int field_6012;
    private class_243 pos = new class_243(0, 0, 0);
    private float yaw, pitch;
    private boolean sneaking;
    private final class_2561 name;

    public class_1297(class_2561 name) {
        this.name = name;
    }

    /** Host: feet position. */
    public void setPos(class_243 pos) { this.pos = pos; }

    public class_243 getPos() { return pos; }

    /** Host: look angles in degrees (yaw 0 = south, 90 = west; pitch 90 = down). */
    public void setLook(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float getPitch() { return pitch; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /** getEyePos: feet plus eye height (lower while sneaking) */
    public class_243 method_33571() {
        return pos.method_1019(new class_243(0, sneaking ? 1.27 : 1.62, 0));
    }

    /** getYaw */
    public float method_36454() { return yaw; }

    /** isSneaking */
    public boolean method_5715() { return sneaking; }

    /** getName */
    public class_2561 method_5477() { return name; }
}
