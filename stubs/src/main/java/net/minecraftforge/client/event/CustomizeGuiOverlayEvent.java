// Stand-in for Forge 1.20.1 (net.minecraftforge.client.event.CustomizeGuiOverlayEvent), not Forge's code.
package net.minecraftforge.client.event;

import java.util.ArrayList;

import net.minecraftforge.eventbus.api.Event;

public class CustomizeGuiOverlayEvent extends Event {

    /** Posted while the F3 screen is drawn, with its left text column. */
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final ArrayList<String> left;

        public DebugText(ArrayList<String> left) {
            this.left = left;
        }

        public ArrayList<String> getLeft() {
            return left;
        }
    }
}
