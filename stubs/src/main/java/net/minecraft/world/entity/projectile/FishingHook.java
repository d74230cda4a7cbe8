// Stand-in for net.minecraft.world.entity.projectile.FishingHook (written from the mod's calls): a fishing bobber; it
// falls, floats on water, and goes away when its owner is gone.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public FishingHook(Player owner, Level level, int luck, int lureSpeed) {
        this(EntityType.FISHING_BOBBER, level);
        m_5602_(owner);
        m_7678_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_(), owner.m_146908_(), owner.m_146909_());
        m_37251_(owner, owner.m_146909_(), owner.m_146908_(), 0.0F, 0.6F, 1.0F);
    }

    @Nullable public Player m_37168_() { return m_19749_() instanceof Player p ? p : null; } // getPlayerOwner

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Here the bobber goes only when its owner is missing or dead; the game also removes it
        // when no fishing rod is held or the owner is over 32 blocks away.
        if (m_9236_() != null && !m_9236_().f_46443_ && (m_37168_() == null || !m_37168_().m_6084_())) {
            m_146870_();
            return;
        }
        var m = m_20184_();
        m_20334_(m.f_82479_ * 0.92, m_20069_() ? Math.min(0.0, m.f_82480_ + 0.05) : m.f_82480_ - 0.03, m.f_82481_ * 0.92);
        m_6478_(MoverType.SELF, m_20184_());
    }

    @Override protected void m_8097_() { }
}
