/** Stand-in for Minecraft's PlayerEntity (class_1657): the two hands' item stacks and messages. */
package net.minecraft;

public abstract class class_1657 extends class_1297 {
    private class_1799 mainHand = class_1799.field_8037;
    private class_1799 offHand = class_1799.field_8037;

    protected class_1657(class_2561 name) {
        super(name);
    }

    /** Host: put a stack in a hand. */
    public void setStack(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) mainHand = stack;
        else offHand = stack;
    }

    /** getStackInHand */
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? mainHand : offHand;
    }

    /** getMainHandStack */
    public class_1799 method_6047() { return mainHand; }

    /** getOffHandStack */
    public class_1799 method_6079() { return offHand; }

    /** sendMessage: to chat, or to the action-bar overlay */
    public abstract void method_7353(class_2561 message, boolean overlay);
}
