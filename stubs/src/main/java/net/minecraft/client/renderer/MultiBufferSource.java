// Stand-in for Minecraft's MultiBufferSource: vertex consumers by RenderType; BufferSource collects quads and endBatch() draws them with real GL.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * Keeps the vertices given for each render type, in the order the types were first asked for. endBatch() draws
     * them as quads into the main render target when a GL context is current, under RenderSystem's projection,
     * model-view and scissor, shaded by the current Lighting, then forgets them.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Batch> batches = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Each type keeps its own batch until endBatch(). Minecraft's BufferSource instead
            // draws the last shared-buffer type as soon as a different non-fixed type is asked
            // for, so the draw order between types can differ.
            return batches.computeIfAbsent(type, key -> new Batch());
        }

        public void endBatch() {
            try {
                // With no current GL context the collected vertices are dropped undrawn, a case
                // Minecraft's BufferSource does not test for.
                if (glCurrent()) {
                    for (Map.Entry<RenderType, Batch> entry : batches.entrySet()) {
                        Drawer.draw(entry.getKey(), entry.getValue());
                    }
                }
            } finally {
                batches.clear();
            }
        }

        private static boolean glCurrent() {
            try {
                GL.getCapabilities();
                return true;
            } catch (IllegalStateException noContext) {
                return false;
            }
        }

        /** The vertices of one render type: x, y, z, u, v, colour (ARGB bits), normal x, y, z. */
        private static final class Batch implements VertexConsumer {
            static final int FLOATS = 9;
            float[] data = new float[FLOATS * 64];
            int vertices;

            private int at() {
                return (vertices - 1) * FLOATS;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                if ((vertices + 1) * FLOATS > data.length) {
                    data = Arrays.copyOf(data, data.length * 2);
                }
                vertices++;
                int at = at();
                data[at] = x;
                data[at + 1] = y;
                data[at + 2] = z;
                // A vertex the caller leaves without colour, UV or normal stays white, at UV (0,
                // 0) and unshaded. Minecraft's BufferBuilder throws when a vertex lacks an element
                // its format needs.
                data[at + 3] = 0;
                data[at + 4] = 0;
                data[at + 5] = Float.intBitsToFloat(-1);
                data[at + 6] = 0;
                data[at + 7] = 0;
                data[at + 8] = 0;
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                data[at() + 5] = Float.intBitsToFloat((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                data[at() + 3] = u;
                data[at() + 4] = v;
                return this;
            }

            /** Overlay coordinates: the stand-in draws no overlay. */
            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            /** Light coordinates: the stand-in draws everything fully lit by the world. */
            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                data[at() + 6] = x;
                data[at() + 7] = y;
                data[at() + 8] = z;
                return this;
            }
        }

        /** The GL side: one small program (position, UV, colour; the type's texture) and one streamed vertex buffer. */
        private static final class Drawer {
            private static final int STRIDE = 6 * Float.BYTES;
            private static final Vector3f LIGHT0 = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
            private static final Vector3f LIGHT1 = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();
            private static final String VERTEX = """
                    #version 150
                    in vec3 Position;
                    in vec2 UV0;
                    in vec4 Color;
                    uniform mat4 ProjMat;
                    uniform mat4 ModelViewMat;
                    out vec2 texCoord;
                    out vec4 vertexColor;
                    void main() {
                        gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
                        texCoord = UV0;
                        vertexColor = Color;
                    }
                    """;
            private static final String FRAGMENT = """
                    #version 150
                    in vec2 texCoord;
                    in vec4 vertexColor;
                    uniform sampler2D Sampler0;
                    uniform int Textured;
                    out vec4 fragColor;
                    void main() {
                        vec4 color = vertexColor;
                        if (Textured != 0) {
                            color *= texture(Sampler0, texCoord);
                        }
                        if (color.a < 0.1) {
                            discard;
                        }
                        fragColor = color;
                    }
                    """;
            /** The context the program and buffers were made in; another context makes its own. */
            private static GLCapabilities context;
            private static int program;
            private static int vao;
            private static int vbo;

            private Drawer() {
            }

            static void draw(RenderType type, Batch batch) {
                // Every batch is cut into quads of four vertices, and leftover vertices are
                // ignored, whatever mode the render type declares. Minecraft draws by the type's
                // own mode, such as lines or triangles.
                int quads = batch.vertices / 4;
                if (quads == 0) {
                    return;
                }
                setUp();
                Minecraft minecraft = Minecraft.getInstance();
                RenderTarget target = minecraft.getMainRenderTarget();
                // This always draws into the main render target, where a Minecraft render type can
                // name another output target.
                if (target != null) {
                    GlTexture color = (GlTexture) target.getColorTexture();
                    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER,
                            color.getFbo(RenderSystem.getDevice().directStateAccess(), target.getDepthTexture()));
                    GL11.glViewport(0, 0, target.width, target.height);
                }
                RenderPipeline pipeline = type.pipeline();
                boolean textured = !pipeline.getSamplers().isEmpty() && type.texture() != null;
                if (textured) {
                    GlTexture texture = (GlTexture) minecraft.getTextureManager().getTexture(type.texture()).getTexture();
                    GL13.glActiveTexture(GL13.GL_TEXTURE0);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.glId());
                }
                // The pipeline's own shaders and uniforms are not used, so effects that
                // Minecraft's shaders add, such as fog, do not appear.
                GL20.glUseProgram(program);
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ProjMat"), false,
                            RenderSystem.getProjectionMatrixBuffer().matrix().get(stack.mallocFloat(16)));
                    GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "ModelViewMat"), false,
                            RenderSystem.getModelViewStack().get(stack.mallocFloat(16)));
                }
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "Sampler0"), 0);
                GL20.glUniform1i(GL20.glGetUniformLocation(program, "Textured"), textured ? 1 : 0);

                // Every type gets a LEQUAL depth test with depth and colour writes on, where
                // Minecraft takes the depth function and write masks from the pipeline.
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
                GL11.glDepthMask(true);
                GL11.glColorMask(true, true, true, true);
                if (pipeline.isCull()) {
                    GL11.glEnable(GL11.GL_CULL_FACE);
                } else {
                    GL11.glDisable(GL11.GL_CULL_FACE);
                }
                BlendFunction blend = pipeline.getBlendFunction().orElse(null);
                if (blend != null) {
                    GL11.glEnable(GL11.GL_BLEND);
                    GL14.glBlendFuncSeparate(blend.sourceColor().value, blend.destColor().value,
                            blend.sourceAlpha().value, blend.destAlpha().value);
                } else {
                    GL11.glDisable(GL11.GL_BLEND);
                }
                ScissorState scissor = RenderSystem.getScissorStateForRenderTypeDraws();
                if (scissor.enabled()) {
                    GL11.glEnable(GL11.GL_SCISSOR_TEST);
                    GL11.glScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
                } else {
                    GL11.glDisable(GL11.GL_SCISSOR_TEST);
                }

                Lighting.Entry lighting = minecraft.gameRenderer.getLighting().current();
                ByteBuffer buffer = MemoryUtil.memAlloc(quads * 6 * STRIDE);
                try {
                    int[] order = {0, 1, 2, 2, 3, 0};
                    for (int quad = 0; quad < quads; quad++) {
                        for (int corner : order) {
                            put(buffer, batch.data, (quad * 4 + corner) * Batch.FLOATS, lighting);
                        }
                    }
                    buffer.flip();
                    GL30.glBindVertexArray(vao);
                    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
                    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer, GL15.GL_STREAM_DRAW);
                    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, quads * 6);
                } finally {
                    MemoryUtil.memFree(buffer);
                }
                GL30.glBindVertexArray(0);
                GL20.glUseProgram(0);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
                GL11.glDisable(GL11.GL_BLEND);
                GL11.glDisable(GL11.GL_CULL_FACE);
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }

            /** One vertex: position, UV, then the colour as RGBA bytes darkened by the light falling on its normal. */
            private static void put(ByteBuffer buffer, float[] data, int at, Lighting.Entry lighting) {
                int argb = Float.floatToRawIntBits(data[at + 5]);
                float shade = shade(lighting, data[at + 6], data[at + 7], data[at + 8]);
                buffer.putFloat(data[at]).putFloat(data[at + 1]).putFloat(data[at + 2]);
                buffer.putFloat(data[at + 3]).putFloat(data[at + 4]);
                buffer.put((byte) Math.round((argb >> 16 & 0xFF) * shade))
                        .put((byte) Math.round((argb >> 8 & 0xFF) * shade))
                        .put((byte) Math.round((argb & 0xFF) * shade))
                        .put((byte) (argb >>> 24));
            }

            /** Flat lighting, or no normal, leaves the colour; otherwise two lights from above plus some ambient light. */
            private static float shade(Lighting.Entry lighting, float x, float y, float z) {
                if (lighting == Lighting.Entry.ITEMS_FLAT || x == 0 && y == 0 && z == 0) {
                    return 1.0F;
                }
                float direct = Math.max(0, LIGHT0.x * x + LIGHT0.y * y + LIGHT0.z * z)
                        + Math.max(0, LIGHT1.x * x + LIGHT1.y * y + LIGHT1.z * z);
                return Math.min(1.0F, 0.4F + 0.6F * direct);
            }

            private static void setUp() {
                if (program != 0 && context == GL.getCapabilities()) {
                    return;
                }
                context = GL.getCapabilities();
                int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
                int fragment = compile(GL20.GL_FRAGMENT_SHADER, FRAGMENT);
                int linked = GL20.glCreateProgram();
                GL20.glAttachShader(linked, vertex);
                GL20.glAttachShader(linked, fragment);
                GL20.glBindAttribLocation(linked, 0, "Position");
                GL20.glBindAttribLocation(linked, 1, "UV0");
                GL20.glBindAttribLocation(linked, 2, "Color");
                GL20.glLinkProgram(linked);
                GL20.glDeleteShader(vertex);
                GL20.glDeleteShader(fragment);
                if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == 0) {
                    String log = GL20.glGetProgramInfoLog(linked);
                    GL20.glDeleteProgram(linked);
                    throw new IllegalStateException("Could not link the buffer source's shader: " + log);
                }
                vao = GL30.glGenVertexArrays();
                vbo = GL15.glGenBuffers();
                GL30.glBindVertexArray(vao);
                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
                GL20.glEnableVertexAttribArray(0);
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, STRIDE, 0L);
                GL20.glEnableVertexAttribArray(1);
                GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, STRIDE, 3L * Float.BYTES);
                GL20.glEnableVertexAttribArray(2);
                GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, STRIDE, 5L * Float.BYTES);
                GL30.glBindVertexArray(0);
                program = linked;
            }

            private static int compile(int type, String source) {
                int shader = GL20.glCreateShader(type);
                GL20.glShaderSource(shader, source);
                GL20.glCompileShader(shader);
                if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                    String log = GL20.glGetShaderInfoLog(shader);
                    GL20.glDeleteShader(shader);
                    throw new IllegalStateException("Could not compile the buffer source's shader: " + log);
                }
                return shader;
            }
        }
    }
}
