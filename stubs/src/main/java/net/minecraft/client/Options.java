// Stand-in for Minecraft 1.20.1 (net.minecraft.client.Options), not Mojang's code.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {

    public boolean f_92063_; // renderDebug: the F3 screen is open
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    /** In chunks. */
    public int renderDistance = 12;
}
