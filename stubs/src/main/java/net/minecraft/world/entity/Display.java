// Stand-in for net.minecraft.world.entity.Display (written from the mod's calls): a display entity (no physics). Its
// display settings (transformation, interpolation, view range, size, brightness, block_state...) are kept as the NBT
// they were loaded with and written back on save, so what the mod sets is what it reads.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private static final String[] KEYS = { "transformation", "interpolation_duration", "start_interpolation", "billboard",
            "brightness", "view_range", "shadow_radius", "shadow_strength", "width", "height", "glow_color_override" };

    protected final CompoundTag settings = new CompoundTag();

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
    }

    @Override protected void m_8097_() { }

    protected String[] keys() { return KEYS; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        for (String k : keys()) if (tag.m_128441_(k)) settings.m_128365_(k, tag.m_128423_(k).m_6426_());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        for (String k : settings.m_128431_()) tag.m_128365_(k, settings.m_128423_(k).m_6426_());
    }

    /** A display showing a block state. */
    public static class BlockDisplay extends Display {
        private static final String[] KEYS;

        static {
            KEYS = java.util.Arrays.copyOf(Display.KEYS, Display.KEYS.length + 1);
            KEYS[KEYS.length - 1] = "block_state";
        }

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override protected String[] keys() { return KEYS; }
    }
}
