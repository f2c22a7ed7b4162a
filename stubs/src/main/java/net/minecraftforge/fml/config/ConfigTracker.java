// Stand-in for Forge 1.20.1's FML (net.minecraftforge.fml.config.ConfigTracker), not Forge's code:
// reads each tracked config's TOML file with night-config and hands it to its spec.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class ConfigTracker {

    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();

    public void track(ModConfig config) {
        configs.add(config);
    }

    /** Loads every config of this type from its file in the folder; a missing file reads as empty. */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig c : configs) {
            if (c.getType() != type) continue;
            Path file = configDir.resolve(c.getFileName());
            c.getSpec().acceptConfig(new TomlParser().parse(file, FileNotFoundAction.READ_NOTHING));
        }
    }

    public List<ModConfig> configs() {
        return configs;
    }
}
