// Stand-in for net.minecraftforge.event.level.ExplosionEvent (written from the mod's calls): an explosion starts
// (cancelable) and, before it takes effect, names the blocks and entities it will hit (lists handlers may shorten).
package net.minecraftforge.event.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() { return level; }
    public Explosion getExplosion() { return explosion; }

    @Cancelable
    public static class Start extends ExplosionEvent {
        public Start(Level level, Explosion explosion) { super(level, explosion); }
    }

    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;
        private final List<Entity> entityList;

        /** {@code blocks} is the explosion's own list of blocks to destroy: what handlers remove is spared. */
        public Detonate(Level level, Explosion explosion, List<Entity> entityList, List<BlockPos> blocks) {
            super(level, explosion);
            this.entityList = entityList;
            this.blocks = blocks;
        }

        /** Forge's form: the blocks are the explosion's getToBlow() list (m_46081_). */
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) {
            this(level, explosion, entityList, toBlow(explosion));
        }

        @SuppressWarnings("unchecked")
        private static List<BlockPos> toBlow(Explosion explosion) {
            for (String name : new String[] {"m_46081_", "getToBlow"}) {
                try {
                    return (List<BlockPos>) explosion.getClass().getMethod(name).invoke(explosion);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    // try the other name
                }
            }
            return new ArrayList<>();
        }

        public List<BlockPos> getAffectedBlocks() { return blocks; }
        public List<Entity> getAffectedEntities() { return entityList; }
    }
}
