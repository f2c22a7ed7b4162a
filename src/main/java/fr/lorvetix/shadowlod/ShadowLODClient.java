/*
 * Registers the mod's two keybinds and, on each client tick, flips the runtime flags in Settings
 * when those keys report presses, showing the new state to the player. It also appends ShadowLOD
 * status lines to the left column of the F3 debug screen. These lines read the per-frame counters
 * that RenderManager, FrameGovernor, ShadowThrottle, Impostors, AutoTune, ShadowCulling and
 * ShadowCache publish as static fields. init must run with the mod event bus: key registration
 * goes on that bus, while the tick and overlay listeners go on the Forge game bus.
 */
package fr.lorvetix.shadowlod;

import com.mojang.blaze3d.platform.InputConstants;

import fr.lorvetix.shadowlod.compat.EmbeddiumCompat;
import fr.lorvetix.shadowlod.compat.IrisCompat;
import fr.lorvetix.shadowlod.compat.ShaderProfile;
import fr.lorvetix.shadowlod.compat.ShadowCache;
import fr.lorvetix.shadowlod.compat.ShadowCulling;
import fr.lorvetix.shadowlod.core.AutoTune;
import fr.lorvetix.shadowlod.core.DepthData;
import fr.lorvetix.shadowlod.core.FrameGovernor;
import fr.lorvetix.shadowlod.core.Impostors;
import fr.lorvetix.shadowlod.core.RenderManager;
import fr.lorvetix.shadowlod.core.Settings;
import fr.lorvetix.shadowlod.core.ShadowThrottle;

import java.util.ArrayList;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

import org.lwjgl.glfw.GLFW;

/**
 * Client only wiring: the two toggle keybinds plus the F3 debug lines. The
 * debug lines only show with {@link Settings#debugInfo} on and the F3 screen
 * open.
 */
public final class ShadowLODClient {

    /**
     * Defaults to keypad divide and flips Settings.runtimeToggle; both keys share one category
     * string, so they are listed together.
     */
    private static final KeyMapping TOGGLE =
            new KeyMapping("key.shadowlod.toggle", InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_KP_DIVIDE, "key.categories.shadowlod");

    /**
     * Defaults to keypad multiply and flips Settings.shadowRuntimeToggle.
     */
    private static final KeyMapping TOGGLE_SHADOW =
            new KeyMapping("key.shadowlod.toggle_shadow", InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_KP_MULTIPLY, "key.categories.shadowlod");

    static void init(IEventBus modBus) {
        modBus.addListener(EventPriority.NORMAL, false, RegisterKeyMappingsEvent.class, e -> {
            e.register(TOGGLE);
            e.register(TOGGLE_SHADOW);
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, ShadowLODClient::onTick);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CustomizeGuiOverlayEvent.DebugText.class, ShadowLODClient::onDebugText);
    }

    private static void onTick(TickEvent.ClientTickEvent e) {
        // ClientTickEvent fires in both START and END phases, so filtering on END handles the keys
        // once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        // Each true result flips the flag once, so an even number of results within one tick
        // leaves it unchanged. Only this toggle calls ShadowCache.invalidate, and it does so
        // before RenderManager.onToggled.
        while (TOGGLE_SHADOW.m_90859_()) {
            Settings.shadowRuntimeToggle = !Settings.shadowRuntimeToggle;
            ShadowCache.invalidate();
            RenderManager.onToggled();
            var mc = Minecraft.m_91087_();
            // The flag still flips when this field is null; only the message is skipped.
            if (mc.f_91074_ != null)
                mc.f_91074_.m_5661_(Component.m_237113_("ShadowLOD shadows: "
                        + (Settings.shadowRuntimeToggle ? "ON" : "OFF")), true);
        }
        while (TOGGLE.m_90859_()) {
            Settings.runtimeToggle = !Settings.runtimeToggle;
            RenderManager.onToggled();
            var mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null)
                mc.f_91074_.m_5661_(Component.m_237113_("ShadowLOD: "
                        + (Settings.runtimeToggle ? "ON" : "OFF")), true);
        }
    }

    private static void onDebugText(CustomizeGuiOverlayEvent.DebugText e) {
        // Adds nothing unless debugInfo and the f_92063_ option flag are both true.
        if (!Settings.debugInfo || !Minecraft.m_91087_().f_91066_.f_92063_) return;
        ArrayList<String> left = e.getLeft();
        left.add("");
        // When the pyramid has failed, the error line is the only line added after the blank
        // separator.
        if (RenderManager.PYRAMID.isFailed()) {
            left.add("[ShadowLOD] GL error, disabled (see latest.log)");
            return;
        }
        // OFF wins over the shader check. For example, with enabled and runtimeToggle on,
        // disableWithShaders true and a pack in use, the state reads "OFF (shaders)".
        String state = !Settings.enabled || !Settings.runtimeToggle ? "OFF"
                : (Settings.disableWithShaders && IrisCompat.isShaderPackInUse()) ? "OFF (shaders)" : "ON";
        // A negative lastDataAge prints "-", while 2 prints "2 f".
        left.add("[ShadowLOD] " + state + "  latency: "
                + (RenderManager.lastDataAge < 0 ? "-" : RenderManager.lastDataAge + " f")
                + (EmbeddiumCompat.isLoaded() ? "" : "  (no Embeddium: terrain not culled)"));
        DepthData depth = RenderManager.PYRAMID.latest();
        // With occlusion on but no depth data yet, no depth line is written.
        if (!Settings.occlusion) {
            left.add("[ShadowLOD] occlusion: off");
        } else if (depth != null) {
            float cd = depth.centerDistance();
            // An infinite center distance prints "far", otherwise one decimal is shown. A sky
            // fraction of 0.25 prints "25%".
            left.add(String.format("[ShadowLOD] depth: center %s, sky %.0f%%  (main %d, oculus %d, used %d)",
                    Float.isInfinite(cd) ? "far" : String.format("%.1f blocks", cd), depth.skyFraction() * 100,
                    RenderManager.lastMainDepth, IrisCompat.lastPipelineDepth, RenderManager.lastUsedDepth));
        }
        // Each pair is culled/tested for the last frame.
        left.add("[ShadowLOD] terrain " + RenderManager.lastTerrainCulled + "/" + RenderManager.lastTerrainTested
                + "  entities " + RenderManager.lastEntitiesCulled + "/" + RenderManager.lastEntitiesTested
                + "  BE " + RenderManager.lastBeCulled + "/" + RenderManager.lastBeTested
                + "  part " + RenderManager.lastPartCulled + "/" + RenderManager.lastPartTested);
        // The shadow rate is rendered out of rendered plus skipped. For example, 12 rendered and
        // 48 skipped prints "12/60 per s".
        left.add(String.format("[ShadowLOD] frame %.1f ms (avg %.1f)  spikes %d%s  shadow updates %d/%d per s",
                FrameGovernor.lastFrameMs, FrameGovernor.averageMs(),
                FrameGovernor.spikes,
                FrameGovernor.inSpike() ? " [slowed down]" : "",
                ShadowThrottle.lastRendered,
                ShadowThrottle.lastRendered + ShadowThrottle.lastSkipped));
        left.add("[ShadowLOD] distant mobs: " + Impostors.lastDrawn + " pictures, "
                + Impostors.lastCaptured + " updated");
        // Shows the target such as "60 fps" only while autoTune is on; the scale is always printed
        // with two decimals.
        left.add(String.format("[ShadowLOD] auto tune: %s  scale %.2f",
                Settings.autoTune ? Settings.targetFps + " fps" : "off", AutoTune.scale));
        if (ShadowCulling.isShadowPassAvailable()) {
            left.add("[ShadowLOD] shadow optimizations: " + (Settings.shadowRuntimeToggle ? "ON" : "OFF"));
            double eff = ShadowCulling.effectiveTerrainDistance();
            // A distance of 0 or less reads "unlimited", otherwise it is truncated to whole
            // blocks. A setting of 0 or less marks the distance as auto and shows the pack's
            // shadow distance, also truncated.
            left.add("[ShadowLOD] shadow terrain distance: " + (eff <= 0 ? "unlimited" : (int) eff + " blocks")
                    + (Settings.shadowTerrainDistance <= 0
                            ? " (auto, pack " + (int) ShadowCulling.packShadowDistance() + ")" : " (manual)"));
            left.add("[ShadowLOD] shader: " + ShaderProfile.describe());
            left.add("[ShadowLOD] shadow cache " + ShadowCache.status
                    + " : " + ShadowCache.lastHits + " reused / "
                    + ShadowCache.lastMisses + " redrawn / "
                    + ShadowCache.lastBuilds + " split rebuild per s");
        }
        // Repeats the pass check and also requires Settings.shadowOptimizations, so this line can
        // be absent while the lines above show.
        if (Settings.shadowOptimizations && ShadowCulling.isShadowPassAvailable()) {
            left.add("[ShadowLOD] shadow: terrain " + ShadowCulling.lastTerrainCulled
                    + "/" + ShadowCulling.lastTerrainTested
                    + "  entities " + ShadowCulling.lastEntitiesCulled
                    + "/" + ShadowCulling.lastEntitiesTested
                    + "  BE " + ShadowCulling.lastBeCulled
                    + "/" + ShadowCulling.lastBeTested);
        }
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private ShadowLODClient() {
    }
}
