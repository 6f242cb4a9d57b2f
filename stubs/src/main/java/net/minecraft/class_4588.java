/** Stand-in for Minecraft's VertexConsumer (class_4588): takes vertex attributes one call at a time. */
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    /** vertex(matrix, x, y, z): starts a vertex at the matrix-transformed position */
    class_4588 method_22918(Matrix4f matrix, float x, float y, float z);

    /** color(r, g, b, a) */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** texture(u, v) */
    class_4588 method_22913(float u, float v);

    /** overlay(uv) */
    class_4588 method_22922(int overlay);

    /** light(uv) */
    class_4588 method_60803(int light);

    /** normal(x, y, z) */
    class_4588 method_22914(float x, float y, float z);
}
