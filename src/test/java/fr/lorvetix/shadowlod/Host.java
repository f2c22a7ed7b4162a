package fr.lorvetix.shadowlod;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.shaderpack.properties.ShadowCullState;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.LoadingModList;

/**
 * The host's part for the tests, as Forge and the game do it: the mod loaded on the stand-ins with
 * its config, a level, and the player at (0.5, 64, 0.5) looking north (+Z). Spikes and auto tune are
 * kept out of the way unless a test sets them.
 */
public final class Host {

    private static final String[] QUIET = {
        "autoTune.autoTune = false", "frameSmoothing.spikeMinMs = 200.0", "frameSmoothing.spikeFactor = 10.0",
        "frameSmoothing.spikeCooldownFrames = 1"};

    public final Minecraft mc;
    public final ClientLevel level = new ClientLevel();
    public final LocalPlayer player;
    public final LevelRenderer renderer;
    private final Path configDir = Files.createTempDirectory("config");

    private Host(String... mods) throws IOException {
        LoadingModList.of(mods);
        mc = new Minecraft(320, 240);
        renderer = mc.levelRenderer;
        level.dayTime = 6000;
        mc.f_91073_ = level;
        player = new LocalPlayer(level);
        mc.f_91074_ = player;
        add(player, 0.5, 64, 0.5);
    }

    /** The game with the mod loaded and these settings ("section.key = value"); all mods present. */
    public static Host start(String... settings) throws Exception {
        return startWith(new String[]{"shadowlod", "embeddium", "oculus", "entity_model_features"}, settings);
    }

    public static Host startWith(String[] mods, String... settings) throws Exception {
        Host h = unloaded(mods);
        h.config(settings);
        return h;
    }

    /** The mod constructed and its keys registered, its config not loaded yet. */
    public static Host unloaded(String... mods) throws Exception {
        Host h = new Host(mods);
        FMLModContainer mod = new FMLModContainer(ShadowLOD.class);
        mod.getEventBus().post(new RegisterKeyMappingsEvent(h.mc.f_91066_));
        return h;
    }

    /** Rewrites config/shadowlod-client.toml with these settings and reloads it. */
    public void config(String... settings) throws IOException {
        Map<String, Map<String, String>> tables = new TreeMap<>();
        Map<String, String> all = new LinkedHashMap<>();
        for (String[] group : new String[][]{QUIET, settings}) {
            for (String s : group) all.put(s.substring(0, s.indexOf('=')).trim(), s.substring(s.indexOf('=') + 1).trim());
        }
        all.forEach((k, v) -> tables.computeIfAbsent(k.substring(0, k.indexOf('.')), t -> new LinkedHashMap<>())
                .put(k.substring(k.indexOf('.') + 1), v));
        StringBuilder toml = new StringBuilder();
        tables.forEach((t, kv) -> {
            toml.append('[').append(t).append("]\n");
            kv.forEach((k, v) -> toml.append(k).append(" = ").append(v).append('\n'));
        });
        Files.writeString(configDir.resolve("shadowlod-client.toml"), toml);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, configDir);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) mc.runTick();
    }

    /** A key press, as GLFW's key callback hands it to the game. */
    public void press(int key) {
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(key));
    }

    public <E extends Entity> E add(E entity, double x, double y, double z) {
        entity.setPos(x, y, z);
        level.entities.add(entity);
        return entity;
    }

    public LivingEntity mob(double x, double y, double z) {
        return add(new LivingEntity("zombie", level, 0.6f, 1.9f) { }, x, y, z);
    }

    public BlockEntity blockEntity(int x, int y, int z) {
        BlockEntity be = new BlockEntity("chest", level, x, y, z) { };
        level.blockEntities.add(be);
        return be;
    }

    public Particle particle(double x, double y, double z) {
        Particle p = new Particle(level, x, y, z);
        mc.particleEngine.particles.add(p);
        return p;
    }

    /** A wall of terrain across the view, its near face at this z, this many blocks to each side. */
    public void wall(double z, double halfWidth) {
        level.terrain.add(new AABB(0.5 - halfWidth, 0, z, 0.5 + halfWidth, 128, z + 2));
    }

    public RenderSectionManager sections() {
        return SodiumWorldRenderer.instanceNullable().getRenderSectionManager();
    }

    /** Sections with blocks over these ranges. */
    public void sections(int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) sections().onSectionAdded(x, y, z);
            }
        }
    }

    /**
     * A shader pack over sections around the player, run until its shadow map comes from the cache.
     * Start the host with sunStepDegrees = 5, so the sun holds still meanwhile.
     */
    public ShadowRenderer cachedShadowPass() {
        sections(-1, 1, 3, 4, -1, 2);
        ShadowRenderer shadows = shaderPack("Pack", false, ShadowCullState.DEFAULT);
        frames(30);
        return shadows;
    }

    /** An Oculus shader pack: a shadow distance of 8 chunks, 256² targets with two colour textures. */
    public ShadowRenderer shaderPack(String name, boolean voxelization, ShadowCullState culling) {
        ShadowRenderer shadows = new ShadowRenderer(voxelization, culling, 0f, 2f, 8, 256, 2);
        Iris.setShaderPack(name, new IrisRenderingPipeline(shadows));
        return shadows;
    }
}
