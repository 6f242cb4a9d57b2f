/** Stand-in for Minecraft's ClientPlayerEntity (class_746): messages are printed and kept. */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_746 extends class_1657 {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    public class_746(String name) {
        super(class_2561.method_43470(name));
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        String line = (overlay ? "[overlay] " : "[chat] ") + message.method_54160();
        messages.add(line);
        System.out.println(line);
    }

    /** Host/tests: every message shown so far, as printed. */
    public List<String> messages() {
        return messages;
    }
}
