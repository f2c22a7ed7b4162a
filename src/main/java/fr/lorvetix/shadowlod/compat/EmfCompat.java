package fr.lorvetix.shadowlod.compat;

import fr.lorvetix.shadowlod.ShadowLOD;
import fr.lorvetix.shadowlod.core.RenderManager;
import fr.lorvetix.shadowlod.core.Settings;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.npc.AbstractVillager;

/**
 * Entity Model Features, through reflection: its state and config classes are
 * not on our compile path. Villagers and horses animated by EMF skip animation
 * frames, more often the farther they are from the camera.
 */
public final class EmfCompat {

    private static MethodHandle emfEntity;
    private static boolean initialized;

    private static void init() {
        // Set before the lookup, so a failed lookup is not retried.
        initialized = true;
        try {
            Class<?> state = Class.forName("traben.entity_model_features.models.animation.state.EMFState");
            emfEntity = MethodHandles.publicLookup().unreflect(state.getMethod("emfEntity"));
        } catch (Throwable t) {
            emfEntity = null;
        }
    }

    // Per entity and model: the decision made for the current frame, packed as
    // [frame 56 bits | decision 8 bits].
    private static final Object2LongOpenHashMap<String> state = new Object2LongOpenHashMap<>();

    /** -1: not handled here (left to EMF), 0: animate, 1: skip the frame. */
    public static int skipFrame(String modelId) {
        if (!RenderManager.isRunning() || !Settings.emfVillagerLod) return -1;
        if (!initialized) init();
        if (emfEntity == null) return -1;
        Object e;
        try {
            // The handle is invoked with no arguments. Any failure leaves the model to EMF.
            e = emfEntity.invoke();
        } catch (Throwable t) {
            return -1;
        }
        if (!(e instanceof Entity en)
                || !(en instanceof AbstractVillager || en instanceof AbstractHorse)) return -1;
        var mc = Minecraft.m_91087_();
        // Without a player, or for the mob the player rides, always animate.
        if (mc.f_91074_ == null || (en.m_20160_() && en.m_20363_(mc.f_91074_))) return 0;
        long frame = RenderManager.frameIndex();
        // The key joins m_19879_() and the model id, so each model of one mob keeps its own
        // decision.
        String key = en.m_19879_() + ":" + modelId;
        long prev = state.getOrDefault(key, -1L);
        // The frame sits in the upper bits. A second call in the same frame returns the stored
        // decision, so all calls within a frame agree.
        if (prev != -1L && prev >>> 8 == frame) return (int) (prev & 0xFF);
        double d = Math.sqrt(en.m_20238_(mc.f_91063_.m_109153_().m_90583_()));
        // The divisor is floored at 1 to avoid division by zero. At 50 blocks with emfLodDistance
        // 16, scale is 3.
        int scale = (int) (d / Math.max(1, Settings.emfLodDistance));
        if (scale > 4) scale = 4;
        // Scale 0 always animates. Otherwise one frame in scale+1 animates, e.g. one in 4 at scale
        // 3 and at most one in 5. The (id & 3) offset staggers mobs across frames.
        int v = scale <= 0 ? 0 : ((frame + (en.m_19879_() & 3)) % (scale + 1) == 0 ? 0 : 1);
        // Shifting by 8 drops the top 8 bits of frame, so only 56 bits of it are kept.
        state.put(key, (frame << 8) | v);
        // The whole map is cleared past 4096 entries to bound its size. Decisions are simply
        // recomputed afterwards.
        if (state.size() > 4096) state.clear();
        return v;
    }

    private static boolean tuned;

    /**
     * Once: turns off EMF's detail retention, turns on its frame skip in the
     * shadow pass and caps its animation LOD distance at ours.
     */
    public static void tuneOnce() {
        if (tuned || !Settings.emfTuneConfig) return;
        // Set before trying, so a failed adjustment is not repeated.
        tuned = true;
        try {
            // Without EMF, the ClassNotFoundException is ignored without logging. Other failures
            // are logged as a warning.
            Class<?> emf = Class.forName("traben.entity_model_features.EMF");
            Object handler = emf.getMethod("config").invoke(null);
            Object cfg = handler.getClass().getMethod("getConfig").invoke(handler);
            set(cfg, "retainDetailOnLowFps", false);
            set(cfg, "retainDetailOnLargerMobs", false);
            set(cfg, "animationFrameSkipDuringIrisShadowPass", true);
            // Lower the distance to ours, also when EMF has it at 0.
            Field lod = cfg.getClass().getField("animationLODDistance");
            int cur = lod.getInt(cfg);
            if (cur == 0 || cur > Settings.emfLodDistance)
                lod.setInt(cfg, Settings.emfLodDistance);
            ShadowLOD.LOG.info("[ShadowLOD] EMF options adjusted (LOD distance {})", Settings.emfLodDistance);
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
            ShadowLOD.LOG.warn("[ShadowLOD] could not adjust EMF: {}", t.toString());
        }
    }

    /**
     * A missing or non-boolean field is ignored, so each option is set independently of the
     * others.
     */
    private static void set(Object cfg, String name, boolean v) {
        try {
            cfg.getClass().getField(name).setBoolean(cfg, v);
        } catch (Throwable ignored) {
        }
    }

    private EmfCompat() {
    }
}
