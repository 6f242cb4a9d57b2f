/** Stand-in for Minecraft's ItemStack (class_1799): a stack of one item kind (EMPTY holds none). */
package net.minecraft;

public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(null);
    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    /** isOf */
    public boolean method_31574(class_1792 other) {
        return item != null && item == other;
    }

    /** Host: whether no item is held. */
    public boolean isEmpty() {
        return item == null;
    }

    @Override
    public String toString() {
        return item == null ? "empty" : item.toString();
    }
}
