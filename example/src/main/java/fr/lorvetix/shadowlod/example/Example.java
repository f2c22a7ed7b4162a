/*
 * Drives the mod through a scripted session of one hundred frames and prints what each frame drew
 * and skipped. It first posts the key-registration event, writes and loads a client config with
 * occlusion on and a shadow update interval of 2, and builds a level: a wall, a ridden horse,
 * mobs, villagers, block entities, particles, a grid of sections and a shader pack. Each frame
 * then applies that frame's scripted events before mc.runTick. After the tick it prints new
 * action-bar messages, one summary line built by describe, and the debugLeft lines. NAMES labels
 * every placed object so the summaries can name it.
 */
package fr.lorvetix.shadowlod.example;

import com.mojang.blaze3d.platform.InputConstants;

import fr.lorvetix.shadowlod.ShadowLOD;
import fr.lorvetix.shadowlod.core.Impostors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer;
import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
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
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLModContainer;
import net.minecraftforge.fml.loading.LoadingModList;

import org.lwjgl.glfw.GLFW;

/**
 * The host's part, as Forge and the game do it: loads ShadowLOD on the stand-ins, builds a small
 * scene, renders a hundred frames with real OpenGL and prints what each frame drew and skipped.
 */
public final class Example {

    /**
     * Keys compare by identity, so each instance keeps its own label; names() prints null for any
     * object not placed through add, blockEntity or particle.
     */
    private static final Map<Object, String> NAMES = new IdentityHashMap<>();

    public static void main(String[] args) throws Exception {
        // What Forge does: the mods found, the game's window, the mod constructed, its keys and config.
        LoadingModList.of("minecraft", "forge", "shadowlod", "embeddium", "oculus", "entity_model_features");
        Minecraft mc = new Minecraft(854, 480);
        FMLModContainer mod = new FMLModContainer(ShadowLOD.class);
        // Posted on the mod's own bus before any frame runs, so the keypad keys that press()
        // clicks later already have mappings.
        mod.getEventBus().post(new RegisterKeyMappingsEvent(mc.f_91066_));
        Path config = Path.of("config");
        Files.createDirectories(config);
        // Overwrites any existing file under config/ in the working directory, so each run starts
        // from these two settings.
        Files.writeString(config.resolve("shadowlod-client.toml"),
                "[culling]\nocclusion = true\n\n[shadows]\nshadowUpdateInterval = 2\n");
        // Must follow the write, since loadConfigs reads whatever the directory holds at this
        // point.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, config);

        // The scene: the player rides a horse at the origin and looks north (+Z) at a wall 24 blocks away.
        ClientLevel level = new ClientLevel();
        level.dayTime = 6000;
        mc.f_91073_ = level;
        LocalPlayer player = new LocalPlayer(level);
        mc.f_91074_ = player;
        // The wall spans x -10 to 10 and y 56 to 80, with its near face at z 24 and 2 blocks of
        // depth.
        level.terrain.add(new AABB(-10, 56, 24, 10, 80, 26));
        AbstractHorse horse = add(level, "horse (ridden)", new AbstractHorse(level) { }, 0.5, 64, 0.5);
        // The horse is placed first because add returns its entity, which lets the player mount it
        // in the same line.
        add(level, "player", player, 0.5, 64, 0.5).startRiding(horse);
        add(level, "zombie in front", mob(level, "zombie"), 0.5, 64, 12);
        add(level, "skeleton behind the wall", mob(level, "skeleton"), 0.5, 64, 40);
        // This creeper stands about 143 blocks from the player (60.5 across, 129.5 ahead), and the
        // spider on the next line about 49.
        add(level, "creeper beyond maxEntityDistance", mob(level, "creeper"), -60, 64, 130);
        add(level, "spider beyond impostorDistance", mob(level, "spider"), 30, 64, 40);
        add(level, "villager near", new AbstractVillager(level) { }, 3, 64, 6);
        // At x -12 this villager stands just past the wall's west edge at x -10, about 28 blocks
        // away.
        add(level, "villager far", new AbstractVillager(level) { }, -12, 64, 26);
        // blockEntity takes the type from the label's first word, so "chest near" makes a chest.
        blockEntity(level, "chest near", 2, 64, 5);
        blockEntity(level, "sign behind the wall", 0, 64, 30);
        blockEntity(level, "banner far", 25, 64, 30);
        particle(mc, level, "flame near", 1, 65.5, 4);
        particle(mc, level, "smoke behind the wall", 0, 66, 35);
        particle(mc, level, "drip far", -30, 65, 35);
        RenderSectionManager sections = SodiumWorldRenderer.instanceNullable().getRenderSectionManager();
        // Builds 5 × 3 × 6 = 90 sections; the 60 with y 3 or 4 have blocks, the 30 at y 5 are
        // empty, and only (1, 4, 0) is translucent.
        for (int x = -2; x <= 2; x++) {
            for (int y = 3; y <= 5; y++) {
                for (int z = -1; z <= 4; z++) {
                    RenderSection s = sections.onSectionAdded(x, y, z);
                    s.hasBlocks = y < 5;
                    s.translucent = x == 1 && y == 4 && z == 0;
                }
            }
        }
        Iris.setShaderPack("ExamplePack v1.2", new IrisRenderingPipeline(
                new ShadowRenderer(false, ShadowCullState.DEFAULT, 0f, 2f, 8, 1024, 2)));

        // Counts the action-bar messages already printed, so the loop after each tick prints only
        // the new ones.
        int messages = 0;
        for (int frame = 1; frame <= 100; frame++) {
            // Presses land before that frame's tick. Each key is pressed on two frames four apart:
            // keypad divide on 40 and 44, keypad multiply on 60 and 64.
            if (frame == 40 || frame == 44) press(GLFW.GLFW_KEY_KP_DIVIDE);
            if (frame == 60 || frame == 64) press(GLFW.GLFW_KEY_KP_MULTIPLY);
            // Over frames 20 to 29, horse and rider move together by 0.1 per frame, from z 0.6 up
            // to z 1.5.
            if (frame >= 20 && frame < 30) {
                horse.setPos(0.5, 64, 0.5 + (frame - 19) * 0.1);
                player.setPos(0.5, 64, 0.5 + (frame - 19) * 0.1);
            }
            if (frame == 50) {
                // Blocks change behind the wall and next to the player.
                sections.onSectionAdded(0, 4, 3).pendingUpdate = ChunkUpdateType.REBUILD;
                sections.onSectionAdded(0, 4, 0).pendingUpdate = ChunkUpdateType.IMPORTANT_REBUILD;
            }
            if (frame == 70) sections.onSectionRemoved(2, 4, 4);
            // Once set, the yaw of 30 holds for frames 80 to 100.
            if (frame == 80) player.yRot = 30;
            // f_92063_ is true only on frames 25, 50, 75 and 100; debugLeft stays empty when it is
            // off.
            mc.f_91066_.f_92063_ = frame % 25 == 0;

            mc.runTick();

            while (messages < player.actionBar.size()) System.out.println("  action bar: " + player.actionBar.get(messages++));
            System.out.println(describe(frame, mc, level));
            for (String line : mc.debugLeft) System.out.println("  F3 | " + line);
        }
    }

    /**
     * Each skipped list is the level's list minus what the renderer recorded this frame. The
     * player is taken out as well, so it never shows as skipped.
     */
    private static String describe(int frame, Minecraft mc, ClientLevel level) {
        LevelRenderer lr = mc.levelRenderer;
        SodiumWorldRenderer sodium = SodiumWorldRenderer.instanceNullable();
        List<Entity> skipped = new ArrayList<>(level.entities);
        skipped.removeAll(lr.entities);
        skipped.remove(mc.f_91074_);
        List<BlockEntity> beSkipped = new ArrayList<>(level.blockEntities);
        beSkipped.removeAll(lr.blockEntities);
        List<Particle> partSkipped = new ArrayList<>(mc.particleEngine.particles);
        partSkipped.removeAll(mc.particleEngine.rendered);
        // The count drawn under the impostor atlas render type, divided by 4; a count of 12 reads
        // as 3 pictures.
        int pictures = mc.m_91269_().m_110104_().drawn.getOrDefault(RenderType.m_110458_(Impostors.ATLAS), 0) / 4;
        // A pass count of zero means the shadow pass was cancelled. Passes with zero layers mean
        // the map came from the cache. Otherwise the drawn section count is shown.
        String shadow = lr.shadowPasses == 0 ? "cancelled"
                : lr.shadowLayers == 0 ? "restored from the cache, " + names(lr.shadowEntities) + " drawn"
                : "drawn: " + sodium.shadowDrawn.size() + " sections, " + names(lr.shadowEntities);
        return String.format("frame %3d | drawn: %s | skipped: %s | pictures: %d | block entities drawn: %s, skipped: %s"
                        + " | particles drawn: %s, skipped: %s | sections drawn: %d of %d visited | shadow pass %s"
                        + " | animations skipped: %s",
                frame, names(lr.entities), names(skipped), pictures, names(lr.blockEntities), names(beSkipped),
                names(mc.particleEngine.rendered), names(partSkipped),
                sodium.drawn.size(), sodium.getRenderSectionManager().lastWalk.visited.size(), shadow,
                names(lr.animationSkipped));
    }

    /**
     * An empty list prints "-" so each column of the summary line keeps a value.
     */
    private static String names(List<?> things) {
        return things.isEmpty() ? "-" : things.stream().map(NAMES::get).collect(Collectors.joining(", "));
    }

    /** A key press as GLFW's key callback reports it to the game. */
    private static void press(int key) {
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(key));
    }

    private static LivingEntity mob(ClientLevel level, String type) {
        // The 0.6 and 1.9 arguments are the same size every mob in these files uses.
        return new LivingEntity(type, level, 0.6f, 1.9f) { };
    }

    private static <E extends Entity> E add(ClientLevel level, String name, E entity, double x, double y, double z) {
        // The position is set before the entity joins the level, so it never appears at its
        // default position.
        entity.setPos(x, y, z);
        level.entities.add(entity);
        NAMES.put(entity, name);
        return entity;
    }

    private static void blockEntity(ClientLevel level, String name, int x, int y, int z) {
        BlockEntity be = new BlockEntity(name.split(" ")[0], level, x, y, z) { };
        level.blockEntities.add(be);
        NAMES.put(be, name);
    }

    private static void particle(Minecraft mc, ClientLevel level, String name, double x, double y, double z) {
        Particle p = new Particle(level, x, y, z);
        mc.particleEngine.particles.add(p);
        NAMES.put(p, name);
    }

    private Example() {
    }
}
