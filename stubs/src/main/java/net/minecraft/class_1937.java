/**
 * Stand-in for Minecraft's World (class_1937): a dimension id and a set of solid unit-cube blocks
 * that the host places; raycasts trace a segment through them.
 */
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_1937 {
    private final class_5321<class_1937> key;
    private final Set<class_2338> solid = ConcurrentHashMap.newKeySet();

    protected class_1937(class_2960 dimension) {
        this.key = new class_5321<>(dimension);
    }

    /** getRegistryKey: the dimension */
    public class_5321<class_1937> method_27983() {
        return key;
    }

    /** Host: place (true) or remove (false) a solid block. */
    public void setBlock(int x, int y, int z, boolean isSolid) {
        if (isSolid) solid.add(new class_2338(x, y, z));
        else solid.remove(new class_2338(x, y, z));
    }

    public boolean isSolid(int x, int y, int z) {
        return solid.contains(new class_2338(x, y, z));
    }

    public int blockCount() {
        return solid.size();
    }

    /**
     * raycast: the first solid block the segment enters (grid walk), with the side it entered
     * through and the hit position; a start inside a block hits that block at the start. A MISS
     * result carries the end point.
     */
    public class_3965 method_17742(class_3959 context) {
        class_243 s = context.start, e = context.end;
        double[] p = {s.field_1352, s.field_1351, s.field_1350};
        double[] d = {e.field_1352 - p[0], e.field_1351 - p[1], e.field_1350 - p[2]};
        int[] b = {(int) Math.floor(p[0]), (int) Math.floor(p[1]), (int) Math.floor(p[2])};
        int main = Math.abs(d[0]) >= Math.abs(d[1]) ? (Math.abs(d[0]) >= Math.abs(d[2]) ? 0 : 2) : (Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2);
        class_2350 back = side(main, d[main] >= 0 ? 1 : -1);
        if (isSolid(b[0], b[1], b[2])) {
            return new class_3965(s, back, new class_2338(b[0], b[1], b[2]), false);
        }
        int[] step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / d[i]);
            tMax[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : ((step[i] > 0 ? b[i] + 1 : b[i]) - p[i]) / d[i];
        }
        while (true) {
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            double t = tMax[a];
            if (t > 1.0) {
                class_2338 endPos = new class_2338((int) Math.floor(e.field_1352), (int) Math.floor(e.field_1351), (int) Math.floor(e.field_1350));
                return new class_3965(e, back, endPos, true);
            }
            b[a] += step[a];
            tMax[a] += tDelta[a];
            if (isSolid(b[0], b[1], b[2])) {
                return new class_3965(s.method_1019(new class_243(d[0], d[1], d[2]).method_1021(t)), side(a, step[a]),
                        new class_2338(b[0], b[1], b[2]), false);
            }
        }
    }

    /** The side of a block that a ray moving along axis a in direction step enters through. */
    private static class_2350 side(int a, int step) {
        return switch (a) {
            case 0 -> step > 0 ? class_2350.WEST : class_2350.EAST;
            case 1 -> step > 0 ? class_2350.DOWN : class_2350.UP;
            default -> step > 0 ? class_2350.NORTH : class_2350.SOUTH;
        };
    }
}
