// Stand-in for net.minecraft.world.entity.vehicle.Boat (written from the mod's calls): a rideable boat (two seats). It
// floats at the water surface, moves by its motion with water drag, and a player's hit breaks it.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public enum Type {
        OAK("oak"), SPRUCE("spruce"), BIRCH("birch"), JUNGLE("jungle"), ACACIA("acacia"), CHERRY("cherry"),
        DARK_OAK("dark_oak"), MANGROVE("mangrove"), BAMBOO("bamboo");

        private final String name;

        Type(String name) { this.name = name; }

        public String m_38429_() { return name; } // getName

        public static Type m_38432_(String name) { // byName
            for (Type t : values()) if (t.name.equals(name)) return t;
            return OAK;
        }
    }

    private Type variant = Type.OAK;

    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
    }

    public void m_28464_(Type type) { this.variant = type; } // setVariant

    @Override public boolean m_5829_() { return true; } // canBeCollidedWith
    @Override public boolean m_6094_() { return true; } // isPushable
    @Override public boolean m_6087_() { return !m_213877_(); } // isPickable
    @Override protected boolean m_7310_(Entity passenger) { return m_20197_().size() < 2; } // canAddPassenger
    @Override public double m_6048_() { return -0.1; } // getPassengersRidingOffset

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) { // interact: the player boards
        // On the client this stub returns PASS, where the game returns SUCCESS.
        if (player.m_6144_() || m_9236_().f_46443_) return InteractionResult.PASS;
        return player.m_20329_(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt: a player's hit breaks it
        if (m_6673_(source) || m_9236_().f_46443_ || m_213877_()) return false;
        // Here only a player's hit counts, and it removes the boat at once with no drop; the game
        // adds up damage from any source and breaks the boat past a limit, or at once for a
        // creative player.
        if (source.m_7639_() instanceof Player) {
            m_146870_();
            return true;
        }
        return false;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        boolean water = m_9236_().m_6425_(net.minecraft.core.BlockPos.m_274561_(m_20185_(), m_20186_() + 0.3, m_20189_())).m_205070_(FluidTags.f_13131_);
        var m = m_20184_();
        double vy = water ? Math.min(m.f_82480_ + 0.04, 0.1) : m_20068_() ? m.f_82480_ : m.f_82480_ - 0.04;
        m_20334_(m.f_82479_, vy, m.f_82481_);
        m_6478_(MoverType.SELF, m_20184_());
        double drag = water ? 0.9 : m_20096_() ? 0.5 : 0.95;
        m = m_20184_();
        m_20334_(m.f_82479_ * drag, water ? m.f_82480_ * 0.5 : m.f_82480_, m.f_82481_ * drag);
    }

    @Override protected void m_8097_() { }
    @Override protected void m_7380_(CompoundTag tag) { tag.m_128359_("Type", variant.m_38429_()); }
    @Override protected void m_7378_(CompoundTag tag) { if (tag.m_128441_("Type")) variant = Type.m_38432_(tag.m_128461_("Type")); }
}
