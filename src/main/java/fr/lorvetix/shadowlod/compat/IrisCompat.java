package fr.lorvetix.shadowlod.compat;

import fr.lorvetix.shadowlod.ShadowLOD;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Oculus integration through reflection (no compile-time link): its public
 * API plus the active pipeline's depth texture.
 */
public final class IrisCompat {

    private static MethodHandle shadowPass;
    private static MethodHandle packInUse;
    private static boolean initialized;

    private static void init() {
        // Set first, so a failed lookup is not retried. Both handles then stay null and both
        // queries return false.
        initialized = true;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // Bound to the API instance so the handle takes no arguments. invokeExact below needs
            // the ()boolean type, which the (boolean) cast supplies.
            shadowPass = lookup.findVirtual(api, "isRenderingShadowPass", MethodType.methodType(boolean.class)).bindTo(instance);
            packInUse = lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class)).bindTo(instance);
            ShadowLOD.LOG.info("[ShadowLOD] Oculus API found");
        } catch (Throwable t) {
            shadowPass = null;
            packInUse = null;
        }
    }

    /** True while Oculus renders the shadow pass. */
    public static boolean isShadowPass() {
        if (!initialized) init();
        if (shadowPass == null) return false;
        try {
            return (boolean) shadowPass.invokeExact();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isShaderPackInUse() {
        if (!initialized) init();
        if (packInUse == null) return false;
        try {
            return (boolean) packInUse.invokeExact();
        } catch (Throwable t) {
            return false;
        }
    }

    /** The last result of {@link #pipelineDepthTexture()}, -1 when there was none. */
    public static int lastPipelineDepth = -1;

    /** The depth texture id of the active pipeline's render targets, or -1. */
    public static int pipelineDepthTexture() {
        // Unlike the API handles, this chain is looked up by reflection on every call.
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object manager = iris.getMethod("getPipelineManager").invoke(null);
            Object pipeline = manager.getClass().getMethod("getPipelineNullable").invoke(manager);
            // Every early exit resets lastPipelineDepth, so it never keeps a stale id.
            if (pipeline == null) { lastPipelineDepth = -1; return -1; }
            // read() also searches the superclasses for the field.
            Object t = ShaderProfile.read(pipeline, "renderTargets");
            if (t == null) { lastPipelineDepth = -1; return -1; }
            // Either the id itself or an object exposing getTextureId().
            Object d = t.getClass().getMethod("getDepthTexture").invoke(t);
            // Any failure, including a non-Integer result from getTextureId, ends at -1 below.
            if (d instanceof Integer i) return lastPipelineDepth = i;
            if (d != null) return lastPipelineDepth = (Integer) d.getClass().getMethod("getTextureId").invoke(d);
        } catch (Throwable ignored) {
        }
        lastPipelineDepth = -1;
        return -1;
    }

    private IrisCompat() {
    }
}
