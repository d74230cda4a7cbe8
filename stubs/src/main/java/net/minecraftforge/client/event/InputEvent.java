// Stand-in for net.minecraftforge.client.event.InputEvent (written from the mod's calls): input events.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /** The attack, use or pick-block key fired; cancel to stop the action, setSwingHand(false) to stop the swing. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean handSwing = true;

        /** button: 0 attack, 1 use, 2 pick block. */
        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        public boolean isAttack() {
            return button == 0;
        }

        /**
         * No getter reads this flag here; Forge exposes it as shouldSwingHand.
         */
        public void setSwingHand(boolean swing) {
            this.handSwing = swing;
        }
    }
}
