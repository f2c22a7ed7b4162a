package fr.lorvetix.shadowlod.mixin.embeddium;

import fr.lorvetix.shadowlod.compat.ShadowCache;
import fr.lorvetix.shadowlod.core.FrameGovernor;
import fr.lorvetix.shadowlod.core.RenderManager;
import fr.lorvetix.shadowlod.core.Settings;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

import me.jellysquid.mods.sodium.client.render.chunk.RenderSection;
import me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager;
import me.jellysquid.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import me.jellysquid.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks on Sodium/Embeddium's section manager:
 *
 * <ul>
 *   <li><b>uploadChunks</b> &rarr; FrameGovernor's upload budget.</li>
 *   <li><b>onSectionRemoved</b> &rarr; marks the shadow cache dirty.</li>
 *   <li><b>createSortTask</b> &rarr; returns {@code null} for sections beyond
 *       {@code translucentSortDistance}, dropping their translucency sort task.</li>
 *   <li><b>updateChunks</b> &rarr; FrameGovernor's scheduling budget.</li>
 * </ul>
 *
 * <p>{@code remap = false} because these are Embeddium/Sodium classes.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
public abstract class RenderSectionManagerMixin {

    /**
     * The same queue collectChunkBuildResults would drain. Results not taken here stay in it.
     */
    @Final
    @Shadow
    private ConcurrentLinkedDeque<ChunkJobResult<ChunkBuildOutput>> buildResults;

    /**
     * Collect at most {@link FrameGovernor#uploadBudget()} finished builds instead of the whole
     * {@code collectChunkBuildResults()} batch, bounding the per-frame upload cost. The rest stay
     * queued for later frames.
     */
    @Redirect(method = "uploadChunks",
              require = 0,
              at = @At(value = "INVOKE",
                       target = "Lme/jellysquid/mods/sodium/client/render/chunk/RenderSectionManager;collectChunkBuildResults()Ljava/util/ArrayList;"))
    private ArrayList<ChunkBuildOutput> shadowlod$limitedCollect(RenderSectionManager self) {
        // A budget of 0 or less collects nothing this frame and leaves every result queued.
        int budget = FrameGovernor.uploadBudget();
        ArrayList<ChunkBuildOutput> results = new ArrayList<>();
        ChunkJobResult<ChunkBuildOutput> result;
        // The size check comes before poll, so no result is removed from the queue once the budget
        // is reached.
        while (results.size() < budget && (result = buildResults.poll()) != null) {
            ChunkBuildOutput out = result.unwrap();
            // A rebuilt section changes the geometry the shadow cache was taken from.
            if (out.info != null) ShadowCache.markDirty();
            results.add(out);
        }
        return results;
    }

    @Inject(method = "onSectionRemoved", at = @At("HEAD"), require = 0)
    private void shadowlod$sectionRemoved(int x, int y, int z, CallbackInfo ci) {
        // Removing a section also changes the geometry the shadow cache was taken from.
        ShadowCache.markDirty();
    }

    // Drops the translucency sort task for sections further than translucentSortDistance from the
    // camera. translucentSortDistance <= 0 means unlimited.
    @Inject(method = "createSortTask", at = @At("HEAD"), cancellable = true, require = 0)
    private void shadowlod$sortDistance(RenderSection section, int frame, CallbackInfoReturnable<?> cir) {
        // translucentSortDistance is re-read per call, so changes apply live.
        if (!RenderManager.isRunning() || Settings.translucentSortDistance <= 0.0) return;
        // << 4 turns a section coordinate into blocks, and + 8 moves to the section centre.
        // Section x 3 gives 48 + 8 = 56.
        double dx = (section.getChunkX() << 4) + 8 - RenderManager.camX();
        double dy = (section.getChunkY() << 4) + 8 - RenderManager.camY();
        double dz = (section.getChunkZ() << 4) + 8 - RenderManager.camZ();
        double d = Settings.translucentSortDistance;
        // Squared comparison avoids a sqrt. A distance of 64 gives a threshold of 4096. A null
        // return means this section gets no sort task.
        if (dx * dx + dy * dy + dz * dz > d * d) cir.setReturnValue(null);
    }

    /** Lets FrameGovernor adjust how many chunk builds Embeddium schedules this frame. */
    @Redirect(method = "updateChunks",
              require = 0,
              at = @At(value = "INVOKE",
                       target = "Lme/jellysquid/mods/sodium/client/render/chunk/compile/executor/ChunkBuilder;getSchedulingBudget()I"))
    private int shadowlod$schedulingBudget(ChunkBuilder builder) {
        // Embeddium's own budget is passed in, and the governor's result replaces it for this
        // frame.
        return FrameGovernor.schedulingBudget(builder.getSchedulingBudget());
    }
}
