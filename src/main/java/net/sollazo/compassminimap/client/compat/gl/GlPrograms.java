/*
 * Builds two shader programs on first request and caches them in static fields; both share one
 * vertex shader that transforms position by the projection and model-view matrices and passes UV
 * and colour through. Attribute locations are bound before linking to the POSITION, UV and COLOR
 * constants, so vertex setup can rely on those fixed indices. Program looks up its uniform
 * locations once, and use binds the program and uploads the matrices, the modulator and, where
 * present, sampler unit 0. The colour program outputs vertex colour times modulator, the textured
 * one also multiplies in the texture sample, and both discard fragments whose final alpha is
 * exactly 0.
 */
package net.sollazo.compassminimap.client.compat.gl;

import com.mojang.blaze3d.opengl.GlStateManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Two small GL programs for the map: a flat-colour one and a textured one, both reading
 * position, UV and colour attributes.
 */
@Environment(EnvType.CLIENT)
public final class GlPrograms {

    /**
     * Vertex attribute pointers must use these indices, since link binds Position, UV0 and Color
     * to them.
     */
    public static final int POSITION = 0;
    public static final int UV = 1;
    public static final int COLOR = 2;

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
            \tgl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
            \ttexCoord = UV0;
            \tvertexColor = Color;
            }
            """;

    /**
     * A fragment with alpha exactly 0 is discarded and writes neither colour nor depth; a
     * modulator alpha of 0, for instance, discards every fragment of the draw.
     */
    private static final String COLOR_FRAGMENT = """
            #version 150
            in vec2 texCoord;
            in vec4 vertexColor;
            uniform vec4 ColorModulator;
            out vec4 fragColor;
            void main() {
            \tvec4 color = vertexColor * ColorModulator;
            \tif (color.a == 0.0) {
            \t\tdiscard;
            \t}
            \tfragColor = color;
            }
            """;

    /**
     * Sampler0 reads from texture unit 0, which use assigns whenever the uniform exists.
     */
    private static final String TEXTURE_FRAGMENT = """
            #version 150
            in vec2 texCoord;
            in vec4 vertexColor;
            uniform sampler2D Sampler0;
            uniform vec4 ColorModulator;
            out vec4 fragColor;
            void main() {
            \tvec4 color = texture(Sampler0, texCoord) * vertexColor * ColorModulator;
            \tif (color.a == 0.0) {
            \t\tdiscard;
            \t}
            \tfragColor = color;
            }
            """;

    /**
     * Each field is filled on the first call to its getter, which must run with a current GL
     * context; if linking throws, the field stays null and the next call tries again.
     */
    private static Program color;
    private static Program textured;

    private GlPrograms() {}

    /** A linked program with its uniform locations resolved once. */
    @Environment(EnvType.CLIENT)
    public static final class Program {

        final int id;
        private final int projection;
        private final int modelView;
        private final int modulator;
        private final int sampler;

        /**
         * glGetUniformLocation returns -1 for a uniform the linked program lacks; the colour
         * program has no Sampler0, so its sampler is -1.
         */
        private Program(int id) {
            this.id = id;
            this.projection = GL20.glGetUniformLocation(id, "ProjMat");
            this.modelView = GL20.glGetUniformLocation(id, "ModelViewMat");
            this.modulator = GL20.glGetUniformLocation(id, "ColorModulator");
            this.sampler = GL20.glGetUniformLocation(id, "Sampler0");
        }

        /** Binds the program and uploads the matrices and the draw's modulator. */
        public void use(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, float[] modulatorRgba) {
            GlStateManager._glUseProgram(id);
            // The float buffers come from the thread's MemoryStack and are released when the try
            // block exits, after GL has copied them; JOML writes column-major order, which is why
            // transpose is false.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                GL20.glUniformMatrix4fv(projection, false, projectionMatrix.get(stack.mallocFloat(16)));
                GL20.glUniformMatrix4fv(modelView, false, modelViewMatrix.get(stack.mallocFloat(16)));
            }
            GL20.glUniform4f(modulator, modulatorRgba[0], modulatorRgba[1], modulatorRgba[2], modulatorRgba[3]);
            // Skipping a sampler of -1 keeps the colour program from getting a sampler upload.
            if (sampler >= 0) {
                GL20.glUniform1i(sampler, 0);
            }
        }
    }

    public static Program color() {
        if (color == null) {
            color = new Program(link(VERTEX, COLOR_FRAGMENT));
        }
        return color;
    }

    public static Program textured() {
        if (textured == null) {
            textured = new Program(link(VERTEX, TEXTURE_FRAGMENT));
        }
        return textured;
    }

    private static int link(String vertexSource, String fragmentSource) {
        int vertex = compile(GL20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        // Pin the attribute locations to POSITION, UV and COLOR.
        GL20.glBindAttribLocation(program, POSITION, "Position");
        GL20.glBindAttribLocation(program, UV, "UV0");
        GL20.glBindAttribLocation(program, COLOR, "Color");
        GL20.glLinkProgram(program);
        // Deleting the shaders after linking only flags them; GL frees them once they are no
        // longer attached to a program.
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        // On a failed link the program is deleted and its info log is carried in the exception.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Could not link the map shader: " + log);
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        // On a failed compile the shader is deleted and its info log is carried in the exception,
        // which link lets pass through.
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile the map shader: " + log);
        }
        return shader;
    }
}
