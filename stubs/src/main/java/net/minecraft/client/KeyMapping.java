// Stand-in for Minecraft 1.20.1 (net.minecraft.client.KeyMapping), not Mojang's code: a key bound to an action,
// counting the presses the keyboard handler routes to it until the game consumes them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {

    private final String name;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = type.getOrCreate(key);
    }

    /** What the key callback does on a press: a click for each registered mapping bound to that key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : Minecraft.m_91087_().f_91066_.keyMappings) {
            if (m.key.equals(key)) m.clickCount++;
        }
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }
}
