/*
 * Declares the mod's Forge configuration schema in one static initializer, which builds a single
 * ForgeConfigSpec from a Builder. The initializer opens a named section with push, defines each
 * setting with its help text, default and allowed range, then closes the section with pop, so
 * every key sits under one section path such as culling.occlusion. Each define call returns a
 * value handle kept in a public static final field, and settings are read through these handles.
 * SPEC is built only after every handle exists. All members are static and the constructor is
 * private, so the class is never instantiated.
 */
package fr.lorvetix.shadowlod;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * All the settings.
 */
public final class LodConfig {

    /**
     * The finished spec, assigned by build() as the last step of the static block; the handles
     * below are backed by whatever file this spec is registered and loaded with.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Boolean toggles for the general and culling sections; the section each key lives in is set
     * by the push call in effect when it is defined, not by the order of these declarations.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue OCCLUSION;
    public static final ForgeConfigSpec.BooleanValue CULL_TERRAIN;
    public static final ForgeConfigSpec.BooleanValue CULL_ENTITIES;
    public static final ForgeConfigSpec.BooleanValue CULL_PLAYERS;
    public static final ForgeConfigSpec.BooleanValue CULL_BLOCK_ENTITIES;
    public static final ForgeConfigSpec.BooleanValue DEFER_OCCLUDED_REBUILDS;
    public static final ForgeConfigSpec.BooleanValue DISABLE_WITH_SHADERS;
    /**
     * Numeric culling limits; each one is read from a defineInRange, so a file value outside its
     * declared bounds fails the spec's range check when the config is loaded.
     */
    public static final ForgeConfigSpec.DoubleValue  SAFE_DISTANCE;
    public static final ForgeConfigSpec.IntValue     SAFE_SECTION_RADIUS;
    public static final ForgeConfigSpec.DoubleValue  MAX_CAMERA_SHIFT;
    public static final ForgeConfigSpec.DoubleValue  DEPTH_BIAS;
    public static final ForgeConfigSpec.BooleanValue DEBUG_INFO;
    public static final ForgeConfigSpec.BooleanValue PRUNE_TRAVERSAL;
    public static final ForgeConfigSpec.BooleanValue DEFER_INITIAL_BUILDS;
    public static final ForgeConfigSpec.BooleanValue PARALLAX_COMPENSATION;
    public static final ForgeConfigSpec.BooleanValue CULL_PARTICLES;
    public static final ForgeConfigSpec.BooleanValue IGNORE_NO_CULLING;

    /**
     * Shadow and distance settings; the distance values in this block all accept 0, which their
     * help texts treat as no limit or as falling back to the shader pack.
     */
    public static final ForgeConfigSpec.BooleanValue SHADOW_OPTIMIZATIONS;
    public static final ForgeConfigSpec.DoubleValue  SHADOW_TERRAIN_DISTANCE;
    public static final ForgeConfigSpec.IntValue     SHADOW_TERRAIN_PERCENT;
    public static final ForgeConfigSpec.DoubleValue  SHADOW_ENTITY_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue  SHADOW_BLOCK_ENTITY_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue  SHADOW_CAST_LENGTH;
    public static final ForgeConfigSpec.DoubleValue  SHADOW_VIEW_MARGIN;
    public static final ForgeConfigSpec.DoubleValue  MAX_ENTITY_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue  MAX_BLOCK_ENTITY_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue  MAX_PARTICLE_DISTANCE;
    public static final ForgeConfigSpec.IntValue     SHADOW_UPDATE_INTERVAL;
    public static final ForgeConfigSpec.DoubleValue  SHADOW_SKIP_MAX_MOVE;

    /**
     * Frame-smoothing settings for the spikeGovernor feature, all defined in the frameSmoothing
     * section.
     */
    public static final ForgeConfigSpec.BooleanValue SPIKE_GOVERNOR;
    public static final ForgeConfigSpec.IntValue     MAX_UPLOADS_PER_FRAME;
    public static final ForgeConfigSpec.IntValue     SPIKE_UPLOADS_PER_FRAME;
    public static final ForgeConfigSpec.IntValue     SPIKE_SCHEDULING_BUDGET;
    public static final ForgeConfigSpec.DoubleValue  SPIKE_FACTOR;
    public static final ForgeConfigSpec.DoubleValue  SPIKE_MIN_MS;
    public static final ForgeConfigSpec.IntValue     SPIKE_COOLDOWN_FRAMES;

    /**
     * Shader-pack, thread and cache settings; the two list-typed values are defined with
     * defineList and hold strings.
     */
    public static final ForgeConfigSpec.BooleanValue THREAD_GOVERNOR;
    public static final ForgeConfigSpec.BooleanValue AUTO_SHADER_PROFILE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SHADER_PROFILE_OVERRIDES;
    public static final ForgeConfigSpec.BooleanValue SHADOW_CACHE;
    public static final ForgeConfigSpec.IntValue     SHADOW_CACHE_MAX_AGE;
    public static final ForgeConfigSpec.DoubleValue  SUN_STEP_DEGREES;

    /**
     * Animation settings, the thread-name list and the shadow-cache tuning values; despite being
     * declared here, they are defined across the animations, threads and shadowCache sections.
     */
    public static final ForgeConfigSpec.BooleanValue EMF_VILLAGER_LOD;
    public static final ForgeConfigSpec.IntValue     EMF_LOD_DISTANCE;
    public static final ForgeConfigSpec.BooleanValue EMF_TUNE_CONFIG;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> LOW_PRIORITY_THREADS;
    public static final ForgeConfigSpec.IntValue     SHADOW_GRID_SIZE;
    public static final ForgeConfigSpec.IntValue     SHADOW_REBUILD_FRAMES;
    public static final ForgeConfigSpec.BooleanValue SHADOW_CACHE_VIEW_CULLING;
    /**
     * Three handles declared in one statement; all three are assigned in the shadowCache section
     * below.
     */
    public static final ForgeConfigSpec.DoubleValue  SHADOW_CACHE_MAX_ROTATION, SHADOW_CACHE_MAX_MOVE, SHADOW_CACHE_VIEW_MARGIN;

    /**
     * Auto-tune settings, plus the translucent sort distance, which is defined in the distances
     * section.
     */
    public static final ForgeConfigSpec.BooleanValue AUTO_TUNE;
    public static final ForgeConfigSpec.IntValue     TARGET_FPS;
    public static final ForgeConfigSpec.DoubleValue  AUTO_TUNE_MIN_SCALE;
    public static final ForgeConfigSpec.DoubleValue  TRANSLUCENT_SORT_DISTANCE;

    /**
     * Settings for drawing distant mobs as pictures, all defined in the distantMobs section.
     */
    public static final ForgeConfigSpec.BooleanValue IMPOSTORS;
    public static final ForgeConfigSpec.DoubleValue  IMPOSTOR_DISTANCE;
    public static final ForgeConfigSpec.IntValue     IMPOSTOR_RESOLUTION;
    public static final ForgeConfigSpec.DoubleValue  IMPOSTOR_REFRESH_SECONDS;
    public static final ForgeConfigSpec.DoubleValue  IMPOSTOR_MAX_ANGLE;
    public static final ForgeConfigSpec.IntValue     IMPOSTOR_CAPTURES_PER_FRAME;
    public static final ForgeConfigSpec.DoubleValue  IMPOSTOR_BRIGHTNESS;

    static {
        // Because every field is static final, Java requires this block to assign each one exactly
        // once, so a new field compiles only once a define call here assigns it.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Every push below is paired with a pop before the next section opens; leaving one open
        // would nest the following section's keys under it.
        b.push("general");
        // The text given to comment() becomes the help text of the define call chained right after
        // it.
        ENABLED = b.comment("Turns the mod on or off.").define("enabled", true);
        DEBUG_INFO = b.comment("Show stats on the F3 screen.").define("debugInfo", true);
        // Defaults to false, so the mod keeps running with a shader pack unless the user turns
        // this on.
        DISABLE_WITH_SHADERS = b.comment(
            "Turn the mod off while a shader pack is on.").define("disableWithShaders", false);
        b.pop();

        b.push("culling");
        // Defaults to false, while the cull flags after it default to true.
        OCCLUSION = b.comment(
            "Hide things behind terrain using the depth buffer. Experimental: can cause pop-in when moving.")
            .define("occlusion", false);
        CULL_TERRAIN = b.comment("Hide chunks behind terrain. Needs Embeddium.").define("cullTerrain", true);
        CULL_ENTITIES = b.comment("Hide mobs behind terrain.").define("cullEntities", true);
        CULL_PLAYERS = b.comment("Hide other players behind terrain.").define("cullPlayers", true);
        CULL_BLOCK_ENTITIES = b.comment("Hide chests, signs and other block entities behind terrain.").define("cullBlockEntities", true);
        CULL_PARTICLES = b.comment("Hide particles behind terrain.").define("cullParticles", true);
        IGNORE_NO_CULLING = b.comment("Also hide entities that ask to never be hidden.").define("ignoreNoCulling", true);
        DEFER_OCCLUDED_REBUILDS = b.comment("Wait before rebuilding hidden chunks.").define("deferOccludedRebuilds", true);
        DEFER_INITIAL_BUILDS = b.comment(
            "Also wait before building hidden chunks for the first time. Can cause pop-in.")
            .define("deferInitialBuilds", false);
        PRUNE_TRAVERSAL = b.comment("Stop searching for visible chunks behind hidden ones.").define("pruneTraversal", false);
        // Bounded to 0.0 through 64.0 blocks with a default of 4.0; a file value such as 100 fails
        // the range check on load.
        SAFE_DISTANCE = b.comment("Nothing closer than this (blocks) is hidden.").defineInRange("safeDistance", 4.0, 0.0, 64.0);
        // Integer range 0 through 8, default 1.
        SAFE_SECTION_RADIUS = b.comment("Chunks this close to you (in chunks) are never hidden.").defineInRange("safeSectionRadius", 1, 0, 8);
        // Default 1.0 block, bounded to 0.0 through 64.0.
        MAX_CAMERA_SHIFT = b.comment("Stop hiding things if the camera moved more than this (blocks) in one update.").defineInRange("maxCameraShift", 1.0, 0.0, 64.0);
        // A unitless margin from 0.0 to 0.5 with a default of 0.02; per its help text, raising it
        // hides less.
        DEPTH_BIAS = b.comment("Safety margin. Higher hides less.").defineInRange("depthBias", 0.02, 0.0, 0.5);
        PARALLAX_COMPENSATION = b.comment(
            "Account for camera movement. Safer, hides less.").define("parallaxCompensation", true);
        b.pop();

        b.push("distances");
        // Each lower bound here is 0.0, so the "0 = no limit" value the help text offers passes
        // the range check.
        MAX_ENTITY_DISTANCE = b.comment("Mobs farther than this (blocks) are not drawn. 0 = no limit.").defineInRange("maxEntityDistance", 128.0, 0.0, 1024.0);
        MAX_BLOCK_ENTITY_DISTANCE = b.comment("Block entities farther than this (blocks) are not drawn. 0 = no limit.").defineInRange("maxBlockEntityDistance", 32.0, 0.0, 1024.0);
        MAX_PARTICLE_DISTANCE = b.comment("Particles farther than this (blocks) are not drawn. 0 = no limit.").defineInRange("maxParticleDistance", 40.0, 0.0, 1024.0);
        TRANSLUCENT_SORT_DISTANCE = b.comment(
            "Water and glass are only re-sorted within this distance (blocks). 0 = no limit.")
            .defineInRange("translucentSortDistance", 48.0, 0.0, 1024.0);
        b.pop();

        b.push("distantMobs");
        IMPOSTORS = b.comment("Draw distant mobs as flat pictures.").define("impostors", true);
        // The lower bound is 8.0, so the distance cannot be set to 0; the impostors flag is the
        // only switch that turns the feature off.
        IMPOSTOR_DISTANCE = b.comment("Mobs farther than this (blocks) become pictures.").defineInRange("impostorDistance", 32.0, 8.0, 512.0);
        // The range check admits any integer from 32 to 512, for example 100, not only the sizes
        // listed in the help text.
        IMPOSTOR_RESOLUTION = b.comment("Picture size in pixels: 32, 64, 128, 256 or 512.")
            .defineInRange("impostorResolution", 128, 32, 512);
        // Bounded to 0.1 through 30.0 seconds, so the refresh interval can never be zero.
        IMPOSTOR_REFRESH_SECONDS = b.comment("Seconds between picture updates.").defineInRange("impostorRefreshSeconds", 1.0, 0.1, 30.0);
        IMPOSTOR_MAX_ANGLE = b.comment("Update the picture when the view turns more than this (degrees).").defineInRange("impostorMaxAngle", 20.0, 1.0, 90.0);
        IMPOSTOR_CAPTURES_PER_FRAME = b.comment("Max pictures taken per frame.").defineInRange("impostorCapturesPerFrame", 6, 1, 64);
        // The minimum equals the default of 1.0, so the value can only leave brightness unchanged
        // or raise it, up to 2.0.
        IMPOSTOR_BRIGHTNESS = b.comment("Picture brightness. 1.0 = unchanged.").defineInRange("impostorBrightness", 1.0, 1.0, 2.0);
        b.pop();

        b.push("animations");
        EMF_VILLAGER_LOD = b.comment(
            "Lower the animation rate of distant villagers and horses (Entity Model Features).")
            .define("emfVillagerLod", true);
        // Bounded to 1 through 64 blocks, so the step distance is never zero.
        EMF_LOD_DISTANCE = b.comment("Distance (blocks) between each animation step down.")
            .defineInRange("emfLodDistance", 12, 1, 64);
        EMF_TUNE_CONFIG = b.comment("Adjust Entity Model Features settings at startup.").define("emfTuneConfig", true);
        b.pop();

        b.push("shadows");
        SHADOW_OPTIMIZATIONS = b.comment("Only draw shadows that can be seen. Needs Oculus.").define("shadowOptimizations", true);
        // The default of 0.0 means the shader pack value is used; going by the help texts, a pack
        // distance of 160 blocks at the 50 percent setting below would keep 80.
        SHADOW_TERRAIN_DISTANCE = b.comment("Terrain shadow distance (blocks). 0 = use the shader pack value.").defineInRange("shadowTerrainDistance", 0.0, 0.0, 1024.0);
        // Bounded to 25 through 100 percent, so at most three quarters of the pack distance can be
        // cut.
        SHADOW_TERRAIN_PERCENT = b.comment("Percent of the shader pack shadow distance to keep when the value above is 0.").defineInRange("shadowTerrainPercent", 100, 25, 100);
        SHADOW_ENTITY_DISTANCE = b.comment("Mob shadow distance (blocks). 0 = no limit.").defineInRange("shadowEntityDistance", 16.0, 0.0, 512.0);
        SHADOW_BLOCK_ENTITY_DISTANCE = b.comment("Block entity shadow distance (blocks). 0 = no limit.").defineInRange("shadowBlockEntityDistance", 12.0, 0.0, 512.0);
        SHADOW_CAST_LENGTH = b.comment("Expected shadow length (blocks). Lower can cut long shadows.").defineInRange("shadowCastLength", 32.0, 4.0, 512.0);
        SHADOW_VIEW_MARGIN = b.comment("Extra screen margin for shadows. Higher means less pop-in when turning.").defineInRange("shadowViewMargin", 0.1, 0.0, 2.0);
        // Bounded to 1 through 8 frames; the default of 1 means every frame.
        SHADOW_UPDATE_INTERVAL = b.comment("Update shadows every N frames. 1 = every frame.").defineInRange("shadowUpdateInterval", 1, 1, 8);
        // Bounded to 0.0 through 16.0 blocks, default 0.5.
        SHADOW_SKIP_MAX_MOVE = b.comment("Update shadows right away if you moved more than this (blocks).").defineInRange("shadowSkipMaxMove", 0.5, 0.0, 16.0);
        b.pop();

        b.push("shadowCache");
        SHADOW_CACHE = b.comment("Reuse the terrain shadow until something changes.").define("shadowCache", true);
        // Defaults to 600 frames and accepts from 1 up to 100000.
        SHADOW_CACHE_MAX_AGE = b.comment("Redraw the shadow at least every N frames.").defineInRange("shadowCacheMaxAge", 600, 1, 100000);
        // Bounded to 0.0 through 5.0 degrees; 0 selects smooth movement per the help text.
        SUN_STEP_DEGREES = b.comment(
            "The sun moves in steps of this size (degrees). 0 = smooth.")
            .defineInRange("sunStepDegrees", 0.25, 0.0, 5.0);
        // Accepts 0 through 64 blocks, where 0 hands the choice back to the shader pack.
        SHADOW_GRID_SIZE = b.comment(
            "Shadow grid size (blocks). Bigger means fewer redraws while walking. 0 = use the shader pack value.")
            .defineInRange("shadowGridSize", 16, 0, 64);
        // Bounded to 1 through 16 frames, default 4.
        SHADOW_REBUILD_FRAMES = b.comment("Spread shadow redraws over this many frames. 1 = all at once.").defineInRange("shadowRebuildFrames", 4, 1, 16);
        SHADOW_CACHE_VIEW_CULLING = b.comment(
            "Leave out shadows you cannot see. Redraws when you turn or move." )
            .define("shadowCacheViewCulling", true);
        // The three cache limits that follow use the handles declared together in one statement
        // above.
        SHADOW_CACHE_MAX_ROTATION = b.comment("Redraw after turning this much (degrees).").defineInRange("shadowCacheMaxRotation", 10.0, 1.0, 90.0);
        SHADOW_CACHE_MAX_MOVE = b.comment("Redraw after moving this far (blocks).").defineInRange("shadowCacheMaxMove", 2.0, 0.25, 32.0);
        SHADOW_CACHE_VIEW_MARGIN = b.comment("Extra screen margin kept in the cache.").defineInRange("shadowCacheViewMargin", 0.6, 0.0, 3.0);
        b.pop();

        b.push("shaderPacks");
        AUTO_SHADER_PROFILE = b.comment(
            "Detect shader packs that need safer shadow settings.").define("autoShaderProfile", true);
        // The validator only checks that each element is a String; the "name=mode" format is not
        // checked here. The default is an empty list.
        SHADER_PROFILE_OVERRIDES = b.comment(
            "Force a mode per pack: \"name=full\", \"name=safe\" or \"name=off\". Example: \"photon=safe\".")
            .defineList("shaderProfileOverrides", List.of(), o -> o instanceof String);
        b.pop();

        b.push("autoTune");
        AUTO_TUNE = b.comment(
            "Lower some distances when the frame rate drops below the target.").define("autoTune", true);
        // Bounded to 10 through 500 frames per second, default 60.
        TARGET_FPS = b.comment("Target frame rate.").defineInRange("targetFps", 60, 10, 500);
        // A factor from 0.1 to 1.0; at 1.0, by its help text, distances are never lowered.
        AUTO_TUNE_MIN_SCALE = b.comment("How far distances can go down (0.5 = half).")
            .defineInRange("autoTuneMinScale", 0.5, 0.1, 1.0);
        b.pop();

        b.push("frameSmoothing");
        SPIKE_GOVERNOR = b.comment(
            "Spread chunk loading over frames and slow it down after a lag spike.").define("spikeGovernor", true);
        // Defaults to 24 uploads; 0 means no limit per the help text.
        MAX_UPLOADS_PER_FRAME = b.comment("Max chunks sent to the GPU per frame. 0 = no limit.").defineInRange("maxUploadsPerFrame", 24, 0, 4096);
        // Also accepts 0, but its help text gives no meaning for that value.
        SPIKE_UPLOADS_PER_FRAME = b.comment("Max chunks sent to the GPU per frame after a spike.").defineInRange("spikeUploadsPerFrame", 4, 0, 4096);
        SPIKE_SCHEDULING_BUDGET = b.comment("Max new chunk builds per frame after a spike.").defineInRange("spikeSchedulingBudget", 1, 0, 256);
        // The minimum of 1.05 keeps the factor above 1; by the help text, with a 10 ms average and
        // a factor of 1.5, a frame slower than 15 ms counts as a spike.
        SPIKE_FACTOR = b.comment("A frame this many times slower than average is a spike.")
            .defineInRange("spikeFactor", 1.5, 1.05, 10.0);
        // Bounded to 0.0 through 200.0 ms, default 12.0.
        SPIKE_MIN_MS = b.comment("A spike lasts at least this long (ms).").defineInRange("spikeMinMs", 12.0, 0.0, 200.0);
        // Bounded to 1 through 600 frames, so a detected spike always keeps the slowdown for at
        // least one frame.
        SPIKE_COOLDOWN_FRAMES = b.comment("Frames to stay slowed down after a spike.").defineInRange("spikeCooldownFrames", 20, 1, 600);
        b.pop();

        b.push("threads");
        THREAD_GOVERNOR = b.comment(
            "Give the render thread top priority and background threads low priority.").define("threadGovernor", true);
        // By the help text, a thread matches when its name contains any listed entry; the default
        // list comes from List.of, and the validator admits only strings.
        LOW_PRIORITY_THREADS = b.comment("Threads whose name contains one of these get low priority.")
            .defineList("lowPriorityThreads", List.of(
                "chunk render task executor", "dh-", "distant", "lod",
                "worker-main", "c2me", "worldgen", "noisium", "chunky"),
                o -> o instanceof String);
        b.pop();

        // Runs after every define call, so the built spec contains every section and key above.
        SPEC = b.build();
    }

    /**
     * A private constructor with an empty body; the class only holds static settings.
     */
    private LodConfig() {}
}
