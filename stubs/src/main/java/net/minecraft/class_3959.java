/** Stand-in for Minecraft's RaycastContext (class_3959): a segment to trace through the world. */
package net.minecraft;

public class class_3959 {
    final class_243 start;
    final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluid, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    /** Stand-in for RaycastContext.ShapeType; only COLLIDER is used and every block is a full cube. */
    public enum class_3960 { field_17558 }

    /** Stand-in for RaycastContext.FluidHandling; only NONE is used (there are no fluids). */
    public enum class_242 { field_1348 }
}
