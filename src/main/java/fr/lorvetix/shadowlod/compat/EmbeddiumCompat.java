package fr.lorvetix.shadowlod.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;

import net.minecraftforge.fml.loading.LoadingModList;

/**
 * Embeddium access. The direct link to Embeddium classes sits in
 * {@link Impl}, which is only used once the mod is known to be loaded.
 */
public final class EmbeddiumCompat {

    /**
     * Boxed, so null means not checked yet. The first answer is kept for the rest of the run.
     */
    private static Boolean loaded;

    public static boolean isLoaded() {
        if (loaded == null) {
            LoadingModList mods = LoadingModList.get();
            // If the loading mod list is unavailable, the mod counts as not loaded, and that false
            // is cached too.
            loaded = mods != null && mods.getModFileById("embeddium") != null;
        }
        return loaded;
    }

    /** Asks Embeddium for a terrain update, if it is loaded. */
    public static void scheduleTerrainUpdate() {
        // Impl is reached only after isLoaded(), so its Embeddium references are not resolved when
        // the mod is absent.
        if (isLoaded()) Impl.schedule();
    }

    private static MethodHandle sortable;
    private static boolean sortableInit;

    private static void initSortable() {
        // Set before the lookup, so a failed lookup is not retried on every call.
        sortableInit = true;
        try {
            Class<?> rs = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.RenderSection");
            // Translucent geometry sorting, looked up under either of two
            // names. If neither exists, isSortable treats everything as
            // sortable.
            for (String name : new String[]{"containsSortableGeometry", "isNeedsDynamicTranslucencySorting"}) {
                try {
                    // An access failure on the first name is not a NoSuchMethodException. It
                    // reaches the outer catch, so the second name is never tried.
                    sortable = MethodHandles.publicLookup().findVirtual(rs, name, MethodType.methodType(boolean.class));
                    return;
                } catch (NoSuchMethodException ignored) {
                }
            }
            sortable = null;
        } catch (Throwable t) {
            sortable = null;
        }
    }

    /** Does this render section hold sortable geometry? True when that cannot be determined. */
    public static boolean isSortable(Object renderSection) {
        if (!sortableInit) initSortable();
        if (sortable == null) return true;
        // Any failure during the call also counts as sortable.
        try { return (boolean) sortable.invoke(renderSection); } catch (Throwable t) { return true; }
    }

    /** True when Embeddium is loaded, the sortable check is available and translucency sorting applies. */
    public static boolean canSplitShadowRebuild() {
        if (!isLoaded()) return false;
        if (!sortableInit) initSortable();
        return sortable != null && Impl.sorting();
    }

    // -- the only direct link to Embeddium classes ------------------------------
    private static final class Impl {
        static boolean sorting() {
            try {
                Class<?> smod = Class.forName("me.jellysquid.mods.sodium.client.SodiumClientMod");
                // Any failure, including a missing method, counts as no sorting.
                // canSplitShadowRebuild is then false.
                return (Boolean) smod.getMethod("canApplyTranslucencySorting").invoke(null);
            } catch (Throwable t) {
                return false;
            }
        }

        static void schedule() {
            // A null renderer drops the request silently.
            SodiumWorldRenderer renderer = SodiumWorldRenderer.instanceNullable();
            if (renderer != null) renderer.scheduleTerrainUpdate();
        }
    }

    private EmbeddiumCompat() {
    }
}
