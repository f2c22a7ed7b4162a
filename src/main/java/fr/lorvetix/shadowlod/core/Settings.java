/*
 * Keeps static copies of the LodConfig values that the rest of the code reads each frame; refresh
 * reloads them and is called at each outermost RenderManager.beginFrame. Distances are kept
 * squared for comparison against squared distances, and refresh scales some of them by
 * AutoTune.scale. The two list settings are reloaded on only one refresh call in 300. The runtime
 * toggles are never read from the config, so they keep whatever value other code assigns.
 */
package fr.lorvetix.shadowlod.core;

import fr.lorvetix.shadowlod.LodConfig;

import java.util.Locale;

public final class Settings {

    public static boolean enabled = true;
    public static boolean runtimeToggle = true;
    /**
     * refresh ANDs this into shadowOptimizations, so setting it false turns shadow optimizations
     * off even when the config enables them.
     */
    public static boolean shadowRuntimeToggle = true;

    public static boolean impostors = true;
    /**
     * Squared distance: 1024 is 32 blocks.
     */
    public static double impostorDistanceSq = 1024.0;
    public static double impostorRefreshSeconds = 1.0;
    public static int impostorResolution = 128;
    public static int impostorCapturesPerFrame = 6;
    public static float impostorMaxAngle = 20.0f;
    public static float impostorBrightness = 1.0f;

    /**
     * Defaults hold only until the first refresh that gets past each assignment.
     */
    public static boolean occlusion = false;
    public static boolean cullTerrain = true;
    public static boolean cullEntities = true;
    public static boolean cullPlayers = false;
    public static boolean cullBlockEntities = true;
    public static boolean deferRebuilds = true;
    public static boolean disableWithShaders = false;

    /**
     * 16 is 4 blocks squared; refresh squares the configured distance.
     */
    public static double safeDistanceSq = 16.0;
    public static int safeSectionRadius = 1;
    public static double maxCameraShift = 1.0;
    public static float depthBias = 0.02f;
    public static boolean debugInfo = true;

    public static boolean pruneTraversal = false;
    public static boolean deferInitialBuilds = false;
    public static boolean parallax = true;
    public static boolean cullParticles = true;
    public static boolean ignoreNoCulling = true;

    public static boolean shadowOptimizations = true;
    public static double shadowTerrainDistance = 0;
    public static double shadowEntityDistance = 24;
    public static double shadowBlockEntityDistance = 16;
    public static double shadowCastLength = 48;
    public static float shadowViewMargin = 0.1f;

    public static int shadowTerrainPercent = 100;

    /**
     * Int product, e.g. 128 * 128 = 16384, widened to double.
     */
    public static double maxEntityDistanceSq = 128 * 128;
    public static double maxBlockEntityDistanceSq = 32 * 32;
    public static double maxParticleDistanceSq = 40 * 40;

    public static int shadowUpdateInterval = 1;
    public static double shadowSkipMaxMove = 0.5;

    public static boolean spikeGovernor = true;
    public static int maxUploadsPerFrame = 24;
    public static int spikeUploadsPerFrame = 4;
    public static int spikeSchedulingBudget = 1;
    public static int spikeCooldownFrames = 20;
    public static double spikeFactor = 1.5;
    public static double spikeMinMs = 12.0;

    /**
     * volatile makes writes from refresh visible to other threads that read these two fields.
     */
    public static volatile boolean threadGovernor = true;
    /**
     * Entries are kept in lowercase: refresh lowercases them with Locale.ROOT, and the defaults
     * already are.
     */
    public static volatile String[] lowPriorityThreads = {"chunk render task executor", "dh-", "distant", "lod", "worker-main", "c2me", "worldgen", "noisium", "chunky"};
    /**
     * Counts refresh calls; it starts at 0, so the first call loads the list settings.
     */
    private static long refreshCount;

    public static boolean autoShaderProfile = true;
    public static boolean shadowCache = true;
    public static boolean emfVillagerLod = true;
    public static boolean emfTuneConfig = true;
    public static String[] shaderProfileOverrides = new String[0];

    public static int shadowCacheMaxAge = 600;
    public static int emfLodDistance = 12;
    public static float sunStepDegrees = 0.25f;
    public static int shadowGridSize = 16;
    public static int shadowRebuildFrames = 4;
    public static int targetFps = 60;

    public static boolean shadowCacheViewCulling = true;
    public static boolean autoTune = true;
    public static float shadowCacheMaxRotation = 10.0f;
    public static float shadowCacheViewMargin = 0.6f;
    public static double shadowCacheMaxMove = 2.0;
    public static double autoTuneMinScale = 0.5;
    public static double translucentSortDistance = 48.0;

    public static void refresh() {
        try {
            enabled = LodConfig.ENABLED.get();
            occlusion = LodConfig.OCCLUSION.get();
            cullTerrain = LodConfig.CULL_TERRAIN.get();
            cullEntities = LodConfig.CULL_ENTITIES.get();
            cullPlayers = LodConfig.CULL_PLAYERS.get();
            cullBlockEntities = LodConfig.CULL_BLOCK_ENTITIES.get();
            deferRebuilds = LodConfig.DEFER_OCCLUDED_REBUILDS.get();
            disableWithShaders = LodConfig.DISABLE_WITH_SHADERS.get();
            double s = LodConfig.SAFE_DISTANCE.get();
            // Stored squared, e.g. a safe distance of 4 gives 16.
            safeDistanceSq = s * s;
            safeSectionRadius = LodConfig.SAFE_SECTION_RADIUS.get();
            maxCameraShift = LodConfig.MAX_CAMERA_SHIFT.get();
            depthBias = LodConfig.DEPTH_BIAS.get().floatValue();
            debugInfo = LodConfig.DEBUG_INFO.get();
            pruneTraversal = LodConfig.PRUNE_TRAVERSAL.get();
            deferInitialBuilds = LodConfig.DEFER_INITIAL_BUILDS.get();
            parallax = LodConfig.PARALLAX_COMPENSATION.get();
            cullParticles = LodConfig.CULL_PARTICLES.get();
            ignoreNoCulling = LodConfig.IGNORE_NO_CULLING.get();
            shadowOptimizations = LodConfig.SHADOW_OPTIMIZATIONS.get() && shadowRuntimeToggle;
            shadowTerrainDistance = LodConfig.SHADOW_TERRAIN_DISTANCE.get();
            shadowTerrainPercent = LodConfig.SHADOW_TERRAIN_PERCENT.get();
            shadowEntityDistance = LodConfig.SHADOW_ENTITY_DISTANCE.get();
            shadowBlockEntityDistance = LodConfig.SHADOW_BLOCK_ENTITY_DISTANCE.get();
            shadowCastLength = LodConfig.SHADOW_CAST_LENGTH.get();
            shadowViewMargin = LodConfig.SHADOW_VIEW_MARGIN.get().floatValue();
            // AutoTune.scale shrinks the shadow entity, shadow block-entity, block-entity and
            // particle distances, but not the entity distance, e.g. scale 0.5 with a block-entity
            // distance of 32 gives 16 and so 256.
            double tune = AutoTune.scale;
            shadowEntityDistance *= tune;
            shadowBlockEntityDistance *= tune;
            double me = LodConfig.MAX_ENTITY_DISTANCE.get();
            double mb = LodConfig.MAX_BLOCK_ENTITY_DISTANCE.get() * tune;
            maxEntityDistanceSq = me * me;
            maxBlockEntityDistanceSq = mb * mb;
            double mp = LodConfig.MAX_PARTICLE_DISTANCE.get() * tune;
            maxParticleDistanceSq = mp * mp;
            shadowUpdateInterval = LodConfig.SHADOW_UPDATE_INTERVAL.get();
            shadowSkipMaxMove = LodConfig.SHADOW_SKIP_MAX_MOVE.get();
            spikeGovernor = LodConfig.SPIKE_GOVERNOR.get();
            maxUploadsPerFrame = LodConfig.MAX_UPLOADS_PER_FRAME.get();
            spikeUploadsPerFrame = LodConfig.SPIKE_UPLOADS_PER_FRAME.get();
            spikeSchedulingBudget = LodConfig.SPIKE_SCHEDULING_BUDGET.get();
            spikeFactor = LodConfig.SPIKE_FACTOR.get();
            spikeMinMs = LodConfig.SPIKE_MIN_MS.get();
            spikeCooldownFrames = LodConfig.SPIKE_COOLDOWN_FRAMES.get();
            threadGovernor = LodConfig.THREAD_GOVERNOR.get();
            autoShaderProfile = LodConfig.AUTO_SHADER_PROFILE.get();
            shadowCache = LodConfig.SHADOW_CACHE.get();
            shadowCacheMaxAge = LodConfig.SHADOW_CACHE_MAX_AGE.get();
            sunStepDegrees = LodConfig.SUN_STEP_DEGREES.get().floatValue();
            emfVillagerLod = LodConfig.EMF_VILLAGER_LOD.get();
            emfLodDistance = LodConfig.EMF_LOD_DISTANCE.get();
            emfTuneConfig = LodConfig.EMF_TUNE_CONFIG.get();
            shadowGridSize = LodConfig.SHADOW_GRID_SIZE.get();
            shadowRebuildFrames = LodConfig.SHADOW_REBUILD_FRAMES.get();
            shadowCacheViewCulling = LodConfig.SHADOW_CACHE_VIEW_CULLING.get();
            shadowCacheMaxRotation = LodConfig.SHADOW_CACHE_MAX_ROTATION.get().floatValue();
            shadowCacheMaxMove = LodConfig.SHADOW_CACHE_MAX_MOVE.get();
            shadowCacheViewMargin = LodConfig.SHADOW_CACHE_VIEW_MARGIN.get().floatValue();
            autoTune = LodConfig.AUTO_TUNE.get();
            targetFps = LodConfig.TARGET_FPS.get();
            autoTuneMinScale = LodConfig.AUTO_TUNE_MIN_SCALE.get();
            translucentSortDistance = LodConfig.TRANSLUCENT_SORT_DISTANCE.get();
            impostors = LodConfig.IMPOSTORS.get();
            double id = LodConfig.IMPOSTOR_DISTANCE.get();
            impostorDistanceSq = id * id;
            // highestOneBit rounds down to a power of two before the clamp, e.g. 200 gives 128,
            // 1000 gives 512 and 20 gives 16, raised to 32; 0 also ends at 32.
            int res = Integer.highestOneBit(LodConfig.IMPOSTOR_RESOLUTION.get());
            impostorResolution = Math.max(32, Math.min(512, res));
            impostorRefreshSeconds = LodConfig.IMPOSTOR_REFRESH_SECONDS.get();
            impostorMaxAngle = LodConfig.IMPOSTOR_MAX_ANGLE.get().floatValue();
            impostorCapturesPerFrame = LodConfig.IMPOSTOR_CAPTURES_PER_FRAME.get();
            impostorBrightness = LodConfig.IMPOSTOR_BRIGHTNESS.get().floatValue();
            // List settings are rebuilt only every 300 refreshes
            if (refreshCount++ % 300 == 0) {
                shaderProfileOverrides = LodConfig.SHADER_PROFILE_OVERRIDES.get().toArray(String[]::new);
                lowPriorityThreads = LodConfig.LOW_PRIORITY_THREADS.get().stream()
                        .map(x -> x.toLowerCase(Locale.ROOT)).toArray(String[]::new);
            }
        } catch (IllegalStateException ignored) {
        }
    }

    private Settings() {
    }
}
