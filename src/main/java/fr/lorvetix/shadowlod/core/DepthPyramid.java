/*
 * Reduces a depth texture on the GPU into a chain of RG32F levels and reads the smallest level
 * back to the CPU without stalling. build() compiles the shader on first use and rebuilds the
 * levels whenever the source size changes. It then draws one full-screen pass per level, each
 * texel keeping the max and min of a 4x4 block of the level before. Finally it starts a readback
 * into one slot of a three-slot pixel-buffer ring, with a fence and the camera metadata of that
 * frame. poll() checks the fences without waiting and turns the newest finished readback into the
 * DepthData that latest() returns. An exception during setup or build sets failed, after which
 * both methods do nothing.
 */
package fr.lorvetix.shadowlod.core;

import fr.lorvetix.shadowlod.ShadowLOD;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryStack;

public final class DepthPyramid {
    /**
     * Number of pixel pack buffers, fences and metadata slots; build() fills them round-robin and
     * skips a frame when the next slot is still in flight.
     */
    private static final int RING = 3;
    /**
     * Passes continue until the last level is at most this wide, e.g. width 1920 becomes 480 then
     * 120, giving two passes.
     */
    private static final int MAX_READBACK_WIDTH = 320;
    /**
     * Draws a full-screen triangle with no vertex data: vertex IDs 0, 1, 2 give p = (0,0), (2,0),
     * (0,2), i.e. clip positions (-1,-1), (3,-1), (-1,3), which cover the whole viewport.
     */
    private static final String VS =
            "#version 330 core\n"
                    + "void main() {\n"
                    + "    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);\n"
                    + "    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);\n"
                    + "}\n";
    /**
     * Each output texel reads the 4x4 source block at its own coordinate times 4, clamped to lim
     * so partial blocks at the right and top edges re-read edge texels. On the first pass the
     * source is the depth texture, whose depth is in red, so min reads r; later passes take min
     * from the g channel.
     */
    private static final String FS =
            "#version 330 core\n"
                    + "uniform sampler2D uSrc;\n"
                    + "uniform ivec2 uSrcSize;\n"
                    + "uniform int uFirst;\n"
                    + "layout(location = 0) out vec2 oDepth;\n"
                    + "void main() {\n"
                    + "    ivec2 base = ivec2(gl_FragCoord.xy) * 4;\n"
                    + "    ivec2 lim = uSrcSize - 1;\n"
                    + "    float mx = 0.0;\n"
                    + "    float mn = 1.0;\n"
                    + "    for (int y = 0; y < 4; y++) {\n"
                    + "        for (int x = 0; x < 4; x++) {\n"
                    + "            vec4 t = texelFetch(uSrc, min(base + ivec2(x, y), lim), 0);\n"
                    + "            mx = max(mx, t.r);\n"
                    + "            mn = min(mn, uFirst == 1 ? t.r : t.g);\n"
                    + "        }\n"
                    + "    }\n"
                    + "    oDepth = vec2(mx, mn);\n"
                    + "}\n";

    /**
     * Once set it stays set; build() and poll() return early from then on.
     */
    private boolean failed;
    private int program;
    private int vao;
    private int uSrc;
    private int uSrcSize;
    private int uFirst;

    /**
     * -1 forces resize() on the first build().
     */
    private int srcW = -1;
    private int srcH = -1;
    private int passes;
    private int[] tex = new int[0];   // every level: RG32F, R = max, G = min
    private int[] fbo = new int[0];
    /**
     * Width and height of each level, parallel to tex and fbo.
     */
    private int[] lw = new int[0];
    private int[] lh = new int[0];
    /**
     * Source pixels covered by one texel of the last level along each axis, 4 to the power of
     * passes, e.g. 16 for two passes.
     */
    private int texelPx0;

    private final int[] pbo = new int[RING];
    /**
     * 0 marks an idle slot; non-zero means a readback is in flight in that slot's pixel buffer.
     */
    private final long[] fence = new long[RING];
    /**
     * Camera metadata captured when the slot was submitted; build() reuses the object for the
     * slot's next submission.
     */
    private final DepthData[] pending = new DepthData[RING];
    /**
     * Submission number of each slot, compared by poll() to skip readbacks older than one already
     * taken.
     */
    private final long[] pendingSerial = new long[RING];
    /** Serial of the readback last published, so a later poll never publishes an older one. */
    private long publishedSerial = -1L;
    private int writeSlot;
    private long serial;

    /**
     * Grows only, and is reused by every poll() to hold the mapped floats.
     */
    private float[] scratch = new float[0];

    /**
     * published is what latest() returns; spare is the previous published object, which poll()
     * refills next time instead of allocating.
     */
    private DepthData published;
    private DepthData spare;

    public boolean isFailed() {
        return failed;
    }

    /**
     * Null until the first readback finishes, and again after a resize or invalidate().
     */
    public DepthData latest() {
        return published;
    }

    /**
     * The empty VAO is still needed because a core profile draw requires one to be bound. Shader
     * objects are deleted after linking, since the program keeps what it needs. Any exception here
     * sets failed rather than propagating.
     */
    private void initGl() {
        try {
            int vs = compile(GL32C.GL_VERTEX_SHADER, VS);
            int fs = compile(GL32C.GL_FRAGMENT_SHADER, FS);
            program = GL32C.glCreateProgram();
            GL32C.glAttachShader(program, vs);
            GL32C.glAttachShader(program, fs);
            GL32C.glLinkProgram(program);
            GL32C.glDeleteShader(vs);
            GL32C.glDeleteShader(fs);
            if (GL32C.glGetProgrami(program, GL32C.GL_LINK_STATUS) == GL32C.GL_FALSE) {
                throw new IllegalStateException("link: " + GL32C.glGetProgramInfoLog(program));
            }
            uSrc = GL32C.glGetUniformLocation(program, "uSrc");
            uSrcSize = GL32C.glGetUniformLocation(program, "uSrcSize");
            uFirst = GL32C.glGetUniformLocation(program, "uFirst");
            vao = GL32C.glGenVertexArrays();
            for (int i = 0; i < RING; i++) {
                pbo[i] = GL32C.glGenBuffers();
            }
            ShadowLOD.LOG.info("[ShadowLOD] depth pyramid ready");
        } catch (Throwable t) {
            failed = true;
            ShadowLOD.LOG.error("[ShadowLOD] shader setup failed, culling disabled", t);
        }
    }

    /**
     * Returns the compiled shader, or deletes it and throws with its info log.
     */
    private static int compile(int type, String src) {
        int s = GL32C.glCreateShader(type);
        GL32C.glShaderSource(s, src);
        GL32C.glCompileShader(s);
        if (GL32C.glGetShaderi(s, GL32C.GL_COMPILE_STATUS) == GL32C.GL_FALSE) {
            String log = GL32C.glGetShaderInfoLog(s);
            GL32C.glDeleteShader(s);
            throw new IllegalStateException("shader: " + log);
        }
        return s;
    }

    /**
     * In-flight slots are dropped because their readbacks have the old level size, which poll()
     * would otherwise misread.
     */
    private void resize(int w, int h) {
        for (int t : tex) {
            GL32C.glDeleteTextures(t);
        }
        for (int f : fbo) {
            GL32C.glDeleteFramebuffers(f);
        }
        for (int i = 0; i < RING; i++) {
            dropSlot(i);
        }

        // At least one pass always runs, e.g. width 200 gives 50 after one pass, so n is 1.
        int n = 0;
        for (int cw = w; ; ) {
            cw = (cw + 3) / 4;
            n++;
            if (cw <= MAX_READBACK_WIDTH) {
                break;
            }
        }
        passes = n;
        tex = new int[n];
        fbo = new int[n];
        lw = new int[n];
        lh = new int[n];

        int pw = w, ph = h, px = 1;
        for (int i = 0; i < n; i++) {
            // Ceiling division gives partial blocks at the edge their own texel, e.g. height 1080
            // becomes 270, then 68.
            pw = (pw + 3) / 4;
            ph = (ph + 3) / 4;
            px *= 4;
            lw[i] = pw;
            lh[i] = ph;
            tex[i] = GL32C.glGenTextures();
            GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, tex[i]);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MIN_FILTER, GL32C.GL_NEAREST);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_MAG_FILTER, GL32C.GL_NEAREST);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_S, GL32C.GL_CLAMP_TO_EDGE);
            GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_WRAP_T, GL32C.GL_CLAMP_TO_EDGE);
            // Each level is RG32F: R = max depth, G = min depth of a 4x4 block
            // of the level above.
            GL32C.glTexImage2D(GL32C.GL_TEXTURE_2D, 0,
                    GL32C.GL_RG32F, pw, ph, 0,
                    GL32C.GL_RG, GL32C.GL_FLOAT, (ByteBuffer) null);
            fbo[i] = GL32C.glGenFramebuffers();
            GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, fbo[i]);
            GL32C.glFramebufferTexture2D(GL32C.GL_FRAMEBUFFER, GL32C.GL_COLOR_ATTACHMENT0,
                    GL32C.GL_TEXTURE_2D, tex[i], 0);
            // The exception reaches build()'s catch and disables the pyramid.
            if (GL32C.glCheckFramebufferStatus(GL32C.GL_FRAMEBUFFER)
                    != GL32C.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("incomplete depth framebuffer");
            }
        }
        texelPx0 = px;

        // 8 bytes per texel: two 32-bit floats, max and min.
        int bytes = lw[n - 1] * lh[n - 1] * 8;
        for (int i = 0; i < RING; i++) {
            GL32C.glBindBuffer(GL32C.GL_PIXEL_PACK_BUFFER, pbo[i]);
            GL32C.glBufferData(GL32C.GL_PIXEL_PACK_BUFFER, bytes, GL32C.GL_STREAM_READ);
        }
        srcW = w;
        srcH = h;
        // Older data no longer matches the new level geometry.
        published = null;
        spare = null;
    }

    /**
     * Releases the fence and forgets the metadata; the pixel buffer itself is kept for reuse.
     */
    private void dropSlot(int i) {
        if (fence[i] != 0L) {
            GL32C.glDeleteSync(fence[i]);
            fence[i] = 0L;
        }
        pending[i] = null;
    }

    /**
     * Takes every slot whose fence has signalled, keeps only the one with the highest serial, and
     * publishes it at the end. It restores the caller's pixel pack binding even if an exception
     * occurs.
     */
    public void poll() {
        if (failed || program == 0) {
            return;
        }
        DepthData newest = null;
        // Starting from publishedSerial makes any slot older than the published data lose the
        // serial check below.
        long newestSerial = publishedSerial;
        int prevPack = GL32C.glGetInteger(GL32C.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            // A zero-timeout wait is how we ask "has the GPU finished this
            // readback?" without ever stalling the frame; unfinished slots stay
            // in flight and are simply retried next time.
            for (int i = 0; i < RING; i++) {
                if (fence[i] == 0L) {
                    continue;
                }
                int r = GL32C.glClientWaitSync(fence[i], 0, 0L);
                if (r != GL32C.GL_ALREADY_SIGNALED && r != GL32C.GL_CONDITION_SATISFIED) {
                    continue;
                }
                GL32C.glDeleteSync(fence[i]);
                fence[i] = 0L;
                DepthData d = pending[i];
                pending[i] = null;
                // A slot submitted before one already taken here, or before the published one,
                // carries older depth and is discarded. Its fence and metadata are released either
                // way.
                if (d == null || pendingSerial[i] < newestSerial) {
                    continue;
                }
                // The last level's size is valid for every pending slot, because resize() drops
                // slots submitted at an older size.
                int w = lw[passes - 1];
                int h = lh[passes - 1];
                int floats = w * h * 2;
                GL32C.glBindBuffer(GL32C.GL_PIXEL_PACK_BUFFER, pbo[i]);
                ByteBuffer mapped = GL32C.glMapBufferRange(GL32C.GL_PIXEL_PACK_BUFFER, 0L,
                        floats * 4L, GL32C.GL_MAP_READ_BIT);
                // The slot's fence and metadata are already released, so a failed map simply loses
                // this readback.
                if (mapped == null) {
                    continue;
                }
                if (scratch.length < floats) {
                    scratch = new float[floats];
                }
                FloatBuffer fb = mapped.asFloatBuffer();
                fb.get(scratch, 0, floats);
                GL32C.glUnmapBuffer(GL32C.GL_PIXEL_PACK_BUFFER);
                // When several slots finish in one poll, each accepted one refills the same
                // target, so only the newest survives in it.
                DepthData target = spare != null && spare != published ? spare : new DepthData();
                copyCamera(d, target);
                target.buildFromReadback(scratch, w, h);
                newest = target;
                newestSerial = pendingSerial[i];
            }
        } finally {
            GL32C.glBindBuffer(GL32C.GL_PIXEL_PACK_BUFFER, prevPack);
        }
        // The previously published object becomes the spare for the next poll.
        if (newest != null) {
            spare = published;
            published = newest;
            publishedSerial = newestSerial;
        }
    }

    /**
     * Copies field by field so the pending object stays owned by its slot and can be reused by
     * build().
     */
    private static void copyCamera(DepthData s, DepthData d) {
        d.camX = s.camX; d.camY = s.camY; d.camZ = s.camZ;
        d.m00 = s.m00; d.m01 = s.m01; d.m02 = s.m02; d.m03 = s.m03;
        d.m10 = s.m10; d.m11 = s.m11; d.m12 = s.m12; d.m13 = s.m13;
        d.m20 = s.m20; d.m21 = s.m21; d.m22 = s.m22; d.m23 = s.m23;
        d.m30 = s.m30; d.m31 = s.m31; d.m32 = s.m32; d.m33 = s.m33;
        d.linA = s.linA; d.linB = s.linB;
        d.scaleX = s.scaleX; d.scaleY = s.scaleY;
        d.screenW = s.screenW; d.screenH = s.screenH;
        d.texelPx0 = s.texelPx0;
        d.frameIndex = s.frameIndex;
    }

    /**
     * Submits the pyramid for the given depth texture and camera; the result appears only through
     * a later poll(). Nothing happens when failed, on invalid input, or when the ring is full. All
     * GL state the passes touch is saved first and restored in the finally block.
     */
    public void build(int depthTex, int w, int h,
                      double camX, double camY, double camZ,
                      Matrix4f proj, Matrix4f view, long frameIndex) {
        if (failed) {
            return;
        }
        if (program == 0) {
            initGl();
            if (failed) {
                return;
            }
        }
        // Invalid input skips this frame without marking the pyramid failed.
        if (depthTex <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // writeSlot advances only after a successful submission, so a skipped frame retries the
        // same slot.
        int slot = writeSlot;
        if (fence[slot] != 0L) {
            return; // ring full: back-pressure instead of stalling the GPU
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            int prevDraw = GL32C.glGetInteger(GL32C.GL_DRAW_FRAMEBUFFER_BINDING);
            int prevRead = GL32C.glGetInteger(GL32C.GL_READ_FRAMEBUFFER_BINDING);
            IntBuffer vp = stack.mallocInt(4);
            GL32C.glGetIntegerv(GL32C.GL_VIEWPORT, vp);
            int prevProgram = GL32C.glGetInteger(GL32C.GL_CURRENT_PROGRAM);
            int prevVao = GL32C.glGetInteger(GL32C.GL_VERTEX_ARRAY_BINDING);
            int prevActive = GL32C.glGetInteger(GL32C.GL_ACTIVE_TEXTURE);
            // Unit 0 is made active before reading the binding, so prevTex is the binding of the
            // unit the shader samples from.
            GL13C.glActiveTexture(GL32C.GL_TEXTURE0);
            int prevTex = GL32C.glGetInteger(GL32C.GL_TEXTURE_BINDING_2D);
            int prevPack = GL32C.glGetInteger(GL32C.GL_PIXEL_PACK_BUFFER_BINDING);
            boolean depthTest = GL32C.glIsEnabled(GL32C.GL_DEPTH_TEST);
            boolean blend = GL32C.glIsEnabled(GL32C.GL_BLEND);
            boolean cull = GL32C.glIsEnabled(GL32C.GL_CULL_FACE);
            boolean scissor = GL32C.glIsEnabled(GL32C.GL_SCISSOR_TEST);
            boolean stencil = GL32C.glIsEnabled(GL32C.GL_STENCIL_TEST);
            ByteBuffer cmask = stack.malloc(4);
            GL32C.glGetBooleanv(GL32C.GL_COLOR_WRITEMASK, cmask);
            boolean depthMask = GL32C.glGetBoolean(GL32C.GL_DEPTH_WRITEMASK);
            try {
                // Resizing inside the try means a framebuffer failure disables the pyramid instead
                // of escaping.
                if (w != srcW || h != srcH) {
                    resize(w, h);
                }
                GL32C.glDisable(GL32C.GL_DEPTH_TEST);
                GL32C.glDisable(GL32C.GL_BLEND);
                GL32C.glDisable(GL32C.GL_CULL_FACE);
                GL32C.glDisable(GL32C.GL_SCISSOR_TEST);
                GL32C.glDisable(GL32C.GL_STENCIL_TEST);
                // Color writes are forced on so both channels of each level are written, and depth
                // writes are turned off.
                GL32C.glColorMask(true, true, true, true);
                GL32C.glDepthMask(false);
                GL32C.glUseProgram(program);
                GL32C.glUniform1i(uSrc, 0);
                GL32C.glBindVertexArray(vao);

                // A compare mode set on the depth texture is switched off for the passes so the
                // plain sampler reads raw depth values, then restored afterwards.
                GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, depthTex);
                int prevCompare = GL32C.glGetTexParameteri(GL32C.GL_TEXTURE_2D,
                        GL32C.GL_TEXTURE_COMPARE_MODE);
                if (prevCompare != GL32C.GL_NONE) {
                    GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_COMPARE_MODE,
                            GL32C.GL_NONE);
                }
                int curSrc = depthTex;
                int cw = w, ch = h;
                // Each pass samples the previous level, and cw and ch pass that level's size to
                // the shader for edge clamping.
                for (int i = 0; i < passes; i++) {
                    GL32C.glBindFramebuffer(GL32C.GL_FRAMEBUFFER, fbo[i]);
                    GL32C.glViewport(0, 0, lw[i], lh[i]);
                    GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, curSrc);
                    GL32C.glUniform2i(uSrcSize, cw, ch);
                    GL32C.glUniform1i(uFirst, i == 0 ? 1 : 0);
                    GL32C.glDrawArrays(GL32C.GL_TRIANGLES, 0, 3);
                    curSrc = tex[i];
                    cw = lw[i];
                    ch = lh[i];
                }
                if (prevCompare != GL32C.GL_NONE) {
                    GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, depthTex);
                    GL32C.glTexParameteri(GL32C.GL_TEXTURE_2D, GL32C.GL_TEXTURE_COMPARE_MODE,
                            prevCompare);
                }

                // The read goes into the slot's pixel buffer at offset 0 and completes
                // asynchronously; the fence marks when poll() may map it.
                int last = passes - 1;
                GL32C.glBindFramebuffer(GL32C.GL_READ_FRAMEBUFFER, fbo[last]);
                GL32C.glReadBuffer(GL32C.GL_COLOR_ATTACHMENT0);
                GL32C.glBindBuffer(GL32C.GL_PIXEL_PACK_BUFFER, pbo[slot]);
                GL32C.glReadPixels(0, 0, lw[last], lh[last], GL32C.GL_RG,
                        GL32C.GL_FLOAT, 0L);
                fence[slot] = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);

                DepthData meta = pending[slot] != null ? pending[slot] : new DepthData();
                meta.setCamera(camX, camY, camZ, proj, view);
                meta.screenW = w;
                meta.screenH = h;
                meta.texelPx0 = texelPx0;
                meta.frameIndex = frameIndex;
                pending[slot] = meta;
                // Pre-increment makes the first serial 1, above the initial publishedSerial of -1.
                pendingSerial[slot] = ++serial;
                writeSlot = (slot + 1) % RING;
            } catch (Throwable t) {
                failed = true;
                ShadowLOD.LOG.error("[ShadowLOD] depth pyramid failed, culling disabled", t);
            } finally {
                GL32C.glBindFramebuffer(GL32C.GL_DRAW_FRAMEBUFFER, prevDraw);
                GL32C.glBindFramebuffer(GL32C.GL_READ_FRAMEBUFFER, prevRead);
                GL32C.glViewport(vp.get(0), vp.get(1), vp.get(2), vp.get(3));
                GL32C.glUseProgram(prevProgram);
                GL32C.glBindVertexArray(prevVao);
                GL32C.glBindTexture(GL32C.GL_TEXTURE_2D, prevTex);
                GL13C.glActiveTexture(prevActive);
                GL32C.glBindBuffer(GL32C.GL_PIXEL_PACK_BUFFER, prevPack);
                setCap(GL32C.GL_DEPTH_TEST, depthTest);
                setCap(GL32C.GL_BLEND, blend);
                setCap(GL32C.GL_CULL_FACE, cull);
                setCap(GL32C.GL_SCISSOR_TEST, scissor);
                setCap(GL32C.GL_STENCIL_TEST, stencil);
                GL32C.glColorMask(cmask.get(0) != 0, cmask.get(1) != 0,
                        cmask.get(2) != 0, cmask.get(3) != 0);
                GL32C.glDepthMask(depthMask);
            }
        }
    }

    private static void setCap(int cap, boolean on) {
        if (on) {
            GL32C.glEnable(cap);
        } else {
            GL32C.glDisable(cap);
        }
    }

    /**
     * Clears published data even before setup, and drops in-flight slots so that no readback taken
     * before this call is published later; serials keep increasing, so publishedSerial needs no
     * reset.
     */
    public void invalidate() {
        published = null;
        spare = null;
        if (program == 0 || failed) {
            return;
        }
        for (int i = 0; i < RING; i++) {
            dropSlot(i);
        }
    }
}
