// Stand-in for Embeddium 0.3.x (me.jellysquid.mods.sodium.client.SodiumClientMod), not Embeddium's code.
package me.jellysquid.mods.sodium.client;

public final class SodiumClientMod {

    /** Embeddium's video setting for sorting translucent geometry. */
    public static boolean translucencySorting = true;

    public static boolean canApplyTranslucencySorting() {
        return translucencySorting;
    }

    private SodiumClientMod() {
    }
}
