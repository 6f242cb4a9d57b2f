/** Stand-in for Minecraft's VertexConsumerProvider (class_4597): hands out a vertex consumer per render layer. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4597 {
    /** getBuffer(layer) */
    class_4588 method_73477(class_1921 layer);

    /**
     * Stand-in for VertexConsumerProvider.Immediate: records this frame's vertices (every 4 make one
     * quad with the layer's texture) and world texts; what was recorded becomes part of the frame
     * when draw (method_22993) flushes it. The host clears the record at frame start and reads it.
     */
    final class class_4598 implements class_4597 {
        /** One vertex: position as recorded (camera-relative), ARGB colour, texture coordinates. */
        public static final class Vertex {
            public final float x, y, z;
            public int color;
            public float u, v;

            Vertex(float x, float y, float z) {
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }

        public record Quad(class_2960 texture, List<Vertex> vertices) {
        }

        /** A world text: its transformed origin (camera-relative), colours and string. */
        public record Text(String text, int color, int background, float x, float y, float z) {
        }

        private final List<Quad> pendingQuads = new ArrayList<>(), quads = new ArrayList<>();
        private final List<Text> pendingTexts = new ArrayList<>(), texts = new ArrayList<>();

        @Override
        public class_4588 method_73477(class_1921 layer) {
            return new Recorder(layer.texture());
        }

        /** draw: flushes everything recorded into the frame */
        public void method_22993() {
            quads.addAll(pendingQuads);
            texts.addAll(pendingTexts);
            pendingQuads.clear();
            pendingTexts.clear();
        }

        /** Host: starts a new frame record. */
        public void clearFrame() {
            pendingQuads.clear();
            pendingTexts.clear();
            quads.clear();
            texts.clear();
        }

        /** Host: the quads drawn this frame. */
        public List<Quad> quads() {
            return List.copyOf(quads);
        }

        /** Host: the world texts drawn this frame. */
        public List<Text> texts() {
            return List.copyOf(texts);
        }

        void recordText(String text, int color, int background, Vector3f at) {
            pendingTexts.add(new Text(text, color, background, at.x, at.y, at.z));
        }

        private final class Recorder implements class_4588 {
            private final class_2960 texture;
            private List<Vertex> quad;
            private Vertex current;

            Recorder(class_2960 texture) {
                this.texture = texture;
            }

            @Override
            public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
                Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
                if (quad == null || quad.size() == 4) {
                    quad = new ArrayList<>(4);
                    pendingQuads.add(new Quad(texture, quad));
                }
                current = new Vertex(p.x, p.y, p.z);
                quad.add(current);
                return this;
            }

            @Override
            public class_4588 method_1336(int red, int green, int blue, int alpha) {
                current.color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
                return this;
            }

            @Override
            public class_4588 method_22913(float u, float v) {
                current.u = u;
                current.v = v;
                return this;
            }

            @Override
            public class_4588 method_22922(int overlay) {
                return this;
            }

            @Override
            public class_4588 method_60803(int light) {
                return this;
            }

            @Override
            public class_4588 method_22914(float x, float y, float z) {
                return this;
            }
        }
    }
}
