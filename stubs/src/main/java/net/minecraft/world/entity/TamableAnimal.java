// Stand-in for net.minecraft.world.entity.TamableAnimal (written from the mod's calls): a mob a player can tame.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    @Nullable private UUID owner;
    private boolean tame;
    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Nullable @Override public UUID m_21805_() { return owner; } // getOwnerUUID
    public boolean m_21824_() { return tame; } // isTame

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128379_("Sitting", orderedToSit);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            owner = tag.m_128342_("Owner");
            tame = true;
        }
        // Vanilla also puts the mob in its sitting pose from this flag; this stub only stores the
        // flag.
        orderedToSit = tag.m_128471_("Sitting");
    }
}
