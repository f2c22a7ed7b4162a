package fr.lorvetix.shadowlod.mixin.embeddium;

import fr.lorvetix.shadowlod.compat.EmbeddiumCompat;
import fr.lorvetix.shadowlod.compat.ShadowCulling;
import fr.lorvetix.shadowlod.core.RenderManager;
import fr.lorvetix.shadowlod.core.Settings;

import me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.lists.VisibleChunkCollector;
import me.jellysquid.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import me.jellysquid.mods.sodium.client.render.viewport.Viewport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Embeddium/Sodium occlusion hooks.
 *
 * <ul>
 *   <li>{@code findVisible} @ HEAD: {@link RenderManager#beginTerrainPass()}.</li>
 *   <li>{@code processQueue}: redirect {@code isSectionVisible(...)}; for frustum-visible sections,
 *       ask {@link RenderManager#classifySection} for a verdict. HIDE_PRUNE reports the section as
 *       not visible; any verdict but KEEP is stashed so the following {@code visitor.visit(...)}
 *       redirect passes {@code false} as visibility, or skips the visit when rebuilds are
 *       deferred.</li>
 * </ul>
 *
 * <p>{@code remap = false} because these are Embeddium/Sodium classes.
 */
@Mixin(value = OcclusionCuller.class, remap = false)
public abstract class OcclusionCullerMixin {

    /**
     * Hands the classify verdict from the visibility redirect to the next visit redirect. It is
     * one static field, so it assumes processQueue calls the two strictly in turn for one section
     * at a time.
     */
    @Unique
    private static boolean shadowlod$lastOccluded;

    @Shadow
    private static boolean isSectionVisible(RenderSection section, Viewport viewport, float maxDistance) {
        // Mixin binds this to the real method, so this body never runs.
        throw new AssertionError();
    }

    @Inject(method = "findVisible", at = @At("HEAD"), require = 0)
    private void shadowlod$begin(OcclusionCuller.Visitor visitor, Viewport viewport, float searchDistance,
                                 boolean useOcclusionCulling, int frame, CallbackInfo ci) {
        // Runs at the start of every visibility search, before any section of that search is
        // classified.
        RenderManager.beginTerrainPass();
    }

    @Redirect(method = "processQueue",
              require = 0,
              at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/occlusion/OcclusionCuller;isSectionVisible(Lme/jellysquid/mods/sodium/client/render/chunk/RenderSection;Lme/jellysquid/mods/sodium/client/render/viewport/Viewport;F)Z"))
    private static boolean shadowlod$isVisible(RenderSection section, Viewport viewport, float maxDistance) {
        boolean visible = isSectionVisible(section, viewport, maxDistance);
        if (!visible) {
            // Cleared so a verdict stashed for an earlier section cannot apply to this section's
            // visit.
            shadowlod$lastOccluded = false;
            return false;
        }
        // Only frustum-visible sections are classified. KEEP leaves the section untouched.
        int r = RenderManager.classifySection(
                section.getChunkX(), section.getChunkY(), section.getChunkZ(),
                EmbeddiumCompat.isSortable(section));
        shadowlod$lastOccluded = r != ShadowCulling.KEEP;
        // HIDE_PRUNE hides the section. HIDE still reports it visible here, but its visit gets
        // false.
        return r != ShadowCulling.HIDE_PRUNE;
    }

    @Redirect(method = "processQueue",
              require = 0,
              at = @At(value = "INVOKE", target = "Lme/jellysquid/mods/sodium/client/render/chunk/occlusion/OcclusionCuller$Visitor;visit(Lme/jellysquid/mods/sodium/client/render/chunk/RenderSection;Z)V"))
    private static void shadowlod$visit(OcclusionCuller.Visitor visitor, RenderSection section, boolean visible) {
        if (!shadowlod$lastOccluded) {
            visitor.visit(section, visible);
            return;
        }
        // Consumed so the verdict affects exactly one visit.
        shadowlod$lastOccluded = false;
        // Only VisibleChunkCollector visits can be skipped. Other visitors always get the call
        // with false.
        if (Settings.deferRebuilds && visitor instanceof VisibleChunkCollector) {
            // Important updates are always forwarded; INITIAL_BUILD is forwarded unless
            // deferInitialBuilds is set. Everything else is deferred.
            ChunkUpdateType t = section.getPendingUpdate();
            boolean important = t == ChunkUpdateType.IMPORTANT_REBUILD || t == ChunkUpdateType.IMPORTANT_SORT;
            boolean initial   = t == ChunkUpdateType.INITIAL_BUILD;
            // Important updates always pass. INITIAL_BUILD passes unless deferInitialBuilds is
            // set. Any other pending type, including none, skips the visit entirely.
            if (!important && (!initial || Settings.deferInitialBuilds)) return;
        }
        visitor.visit(section, false);
    }
}
