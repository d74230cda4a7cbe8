/*
 * Acts as a one-shot server-side trigger with no data of its own. On ticks that are multiples of
 * 20 it looks for the nearest player within 40 blocks that matches EntitySelector.f_20406_. If
 * that player is a ServerPlayer, it passes its block position and that player to
 * ProtectorHandler.guardLoreStoneNear and then discards itself. Its three boolean overrides all
 * return false.
 */
package xyz.sysaro.roadtolaughtale.entities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.handlers.ProtectorHandler;

/**
 * Invisible marker beside a Lore Stone. Once a player comes within activation range,
 * it hands its position to {@link ProtectorHandler} to guard the stone and removes itself.
 */
public class ProtectorMarkerEntity extends Entity {
    private static final double ACTIVATION = 40.0;

    public ProtectorMarkerEntity(EntityType<? extends ProtectorMarkerEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
        this.m_6842_(true);
    }

    @Override
    public void m_8119_() {
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;
        // Checks once every 20 ticks rather than every tick.
        if (this.f_19797_ % 20 != 0) return;
        Player player = serverLevel.m_5788_(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                ACTIVATION, EntitySelector.f_20406_);
        if (player instanceof ServerPlayer serverPlayer) {
            ProtectorHandler.guardLoreStoneNear(serverLevel, this.m_20183_(), serverPlayer);
            // Removed right after the hand-off, so each marker triggers the guard call at most
            // once.
            this.m_146870_();
        }
    }

    @Override
    protected void m_8097_() {}

    /**
     * Nothing is saved or loaded, so only base entity data such as position survives a reload.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return !this.m_213877_();
    }
}
