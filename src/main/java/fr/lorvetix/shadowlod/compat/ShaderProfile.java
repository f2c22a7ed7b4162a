package fr.lorvetix.shadowlod.compat;

import fr.lorvetix.shadowlod.ShadowLOD;
import fr.lorvetix.shadowlod.core.Settings;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * How far the shadow optimizations may go for the current shader pack, taken
 * from a per-pack override in the config or from the flags Iris recorded on
 * its shadow renderer. Until a shadow renderer has been seen, {@link #get()}
 * returns FULL.
 */
public final class ShaderProfile {

    public enum Profile { FULL, SAFE, OFF }

    private static Profile current = Profile.FULL;
    private static String reason = "no shader pack";
    private static String packName = "";
    private static Object lastRenderer;

    /** A different shadow renderer drops the shadow cache and detects the profile again. */
    public static void onShadowRenderer(Object renderer) {
        // Compared by identity. Only a new renderer object invalidates the cache and logs, even
        // when the detected profile stays the same.
        if (renderer == lastRenderer) return;
        lastRenderer = renderer;
        ShadowCache.invalidate();
        detect(renderer);
        ShadowLOD.LOG.info("[ShadowLOD] shader pack '{}', profile {} ({})", packName, current, reason);
    }

    private static void detect(Object r) {
        packName = currentPackName();

        // A config override for the pack wins; an unknown profile name in it is
        // ignored.
        String override = findOverride(packName);
        if (override != null) {
            try {
                // Matched case-insensitively, so "safe" gives SAFE.
                current = Profile.valueOf(override.toUpperCase(Locale.ROOT));
                reason = "forced by config";
                return;
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!Settings.autoShaderProfile) {
            current = Profile.FULL;
            reason = "auto detection off";
            return;
        }
        // Missing or unreadable fields fall back to false and "", which leads to FULL.
        boolean voxel = readBoolean(r, "packHasVoxelization", false);
        String cull = readEnumName(r, "packCullingState");

        // Voxelization is checked first, so its reason wins when both conditions hold.
        if (voxel) {
            current = Profile.SAFE;
            reason = "voxelization or images in the shadow pass";
        } else if ("REVERSED".equals(cull)) {
            current = Profile.SAFE;
            reason = "reversed shadow culling";
        } else {
            current = Profile.FULL;
            reason = "standard pack";
        }
    }

    private static String findOverride(String pack) {
        String p = pack.toLowerCase(Locale.ROOT);
        for (String entry : Settings.shaderProfileOverrides) {
            // Split at the last '=', so a key may itself contain '='. For "complementary=safe",
            // the key is "complementary" and the value is "safe". Entries with no '=' or a leading
            // '=' are skipped.
            int eq = entry.lastIndexOf('=');
            if (eq <= 0) continue;
            String key = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            // This is a substring match on the lowercased pack name. The first matching entry
            // wins, so list order matters.
            if (!key.isEmpty() && p.contains(key)) return entry.substring(eq + 1).trim();
        }
        return null;
    }

    private static String currentPackName() {
        try {
            Object o = Class.forName("net.irisshaders.iris.Iris").getMethod("getCurrentPackName").invoke(null);
            // A null name becomes "", which no key can match because keys are non-empty. A failure
            // gives "?".
            return o == null ? "" : o.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /** Field of that name, searching up the class hierarchy. */
    private static Field field(Object o, String name) throws NoSuchFieldException {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                // Failures from setAccessible propagate to read(), which turns them into null.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a possibly private field; null on any failure. Also used by IrisCompat. */
    static Object read(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean readBoolean(Object o, String name, boolean def) {
        Object v = read(o, name);
        return v instanceof Boolean b ? b : def;
    }

    private static String readEnumName(Object o, String name) {
        Object v = read(o, name);
        return v instanceof Enum<?> e ? e.name() : "";
    }

    // -- API for the rest of the mod ------------------------------------------

    public static Profile get() {
        // Before any renderer has been seen, FULL is returned whatever current holds.
        return lastRenderer == null ? Profile.FULL : current;
    }

    public static boolean fullShadowOpts() { return get() == Profile.FULL; }
    /**
     * Detection never produces OFF, so this is false only through a config override.
     */
    public static boolean anyShadowOpts() { return get() != Profile.OFF; }

    /** Diagnostic: name, profile and why (F3). */
    public static String describe() {
        if (lastRenderer == null) return "no shadow pass";
        return packName + ", " + current + " (" + reason + ")";
    }

    /** The last shadow renderer seen, or null. */
    public static Object renderer() {
        return lastRenderer;
    }

    private ShaderProfile() {
    }
}
