/** Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): only passed to disconnect listeners. */
package net.minecraft;

public final class class_634 {
}
