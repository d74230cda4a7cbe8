// Stand-in for net.minecraftforge.event.level.LevelEvent (written from the mod's calls): events about a level.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class LevelEvent extends Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() { return level; }

    /** A level was loaded (the server fires it for each dimension it creates). */
    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) { super(level); }
    }
}
