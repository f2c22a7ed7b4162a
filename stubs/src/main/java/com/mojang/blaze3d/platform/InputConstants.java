// Stand-in for Minecraft 1.20.1 (com.mojang.blaze3d.platform.InputConstants), not Mojang's code.
package com.mojang.blaze3d.platform;

public final class InputConstants {

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int code) {
            return new Key(this, code);
        }
    }

    /** A physical key, as GLFW's key callback reports it. */
    public record Key(Type type, int value) {
    }

    private InputConstants() {
    }
}
