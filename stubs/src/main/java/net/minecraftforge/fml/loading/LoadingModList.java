// Stand-in for Forge 1.20.1's FML (net.minecraftforge.fml.loading.LoadingModList), not Forge's code:
// the mods the host lists as present.
package net.minecraftforge.fml.loading;

import java.util.Set;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {

    private static LoadingModList instance;

    private final Set<String> modIds;

    private LoadingModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    /** Set by the host once it knows which mods are present, as FML does after discovery. */
    public static LoadingModList of(String... modIds) {
        instance = new LoadingModList(Set.of(modIds));
        return instance;
    }

    public static LoadingModList get() {
        return instance;
    }

    public ModFileInfo getModFileById(String modId) {
        return modIds.contains(modId) ? new ModFileInfo() : null;
    }

    /** True when a mod with this id is present. */
    public static boolean isLoaded(String modId) {
        return instance != null && instance.getModFileById(modId) != null;
    }
}
