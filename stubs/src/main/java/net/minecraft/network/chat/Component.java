// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.Component), not Mojang's code.
package net.minecraft.network.chat;

public interface Component {

    /** literal */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
