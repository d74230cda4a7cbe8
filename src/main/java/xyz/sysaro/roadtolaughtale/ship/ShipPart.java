package xyz.sysaro.roadtolaughtale.ship;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * One hittable piece of a {@link ShipEntity}: either a fixed hull part or a decor slot. It forwards
 * damage, interaction, pick results and equality checks to its parent ship.
 */
public class ShipPart extends PartEntity<ShipEntity> {
    /** Size of a decor part. */
    private static final float DECOR_SIZE = 0.8f;
    private static final float DECOR_HEIGHT = 0.85f;

    private final float forward;
    private final float side;
    /**
     * Always 0 for hull parts. Decor parts take the slot's y.
     */
    private final float bottom;
    /** Decor slot index this part represents, or -1 for a fixed hull part. */
    private final int slot;
    private final EntityDimensions size;

    /** A fixed hull part built from a hull piece. */
    public ShipPart(ShipEntity parent, ShipType.Part part) {
        super(parent);
        this.forward = part.f();
        this.side = part.s();
        this.bottom = 0f;
        this.slot = -1;
        this.size = EntityDimensions.m_20395_(part.width(), part.height());
        // m_6972_ returns size, so size must be assigned before this call.
        this.m_6210_();
    }

    /** A decor part backed by decor {@code slot}. */
    public ShipPart(ShipEntity parent, int slot, ShipType.Slot s) {
        super(parent);
        this.forward = s.f();
        this.side = s.s();
        this.bottom = s.y();
        this.slot = slot;
        this.size = EntityDimensions.m_20395_(DECOR_SIZE, DECOR_HEIGHT);
        // Same ordering as above: size is set first.
        this.m_6210_();
    }

    public float forward() { return forward; }

    public float side() { return side; }

    /** Height offset of this part's base. */
    public float bottom() { return bottom; }

    public int slot() { return slot; }

    public boolean isHull() { return slot < 0; }

    /** Fixed hull parts always exist; a decor part exists only while its slot holds a decor. */
    private boolean present() {
        // Asks the parent on every call, so a decor part follows its slot with no update of its
        // own.
        return slot < 0 || this.getParent().getDecor(slot) != null;
    }

    /**
     * Left empty: a part keeps no state beyond what its constructor takes from the ship.
     */
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    /**
     * Not pickable once the ship is removed, for an empty decor slot, or on the client while the
     * local player rides the ship.
     */
    @Override
    public boolean m_6087_() {
        ShipEntity ship = this.getParent();
        return !ship.m_213877_() && present() && !(this.m_9236_().f_46443_ && ship.hasLocalPassenger());
    }

    /** Solid unless the ship is sinking or the decor slot is empty. */
    @Override
    public boolean m_5829_() {
        return !this.getParent().isSinking() && present();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A source rejected by m_6673_ is dropped before the decor or ship is touched.
        if (this.m_6673_(source)) return false;
        // A player hitting a decor part directly breaks the decor; anything else damages the ship.
        if (this.slot >= 0 && source.m_7640_() instanceof Player player && source.m_7639_() == player) {
            return getParent().breakDecor(player, this.slot);
        }
        return this.getParent().m_6469_(source, amount);
    }

    @Override
    public InteractionResult m_7111_(Player player, Vec3 hitPos, InteractionHand hand) {
        ShipEntity ship = this.getParent();
        // Decor parts handle their own interaction; hull parts pass it to the ship, with the hit
        // position made relative to the ship.
        if (slot >= 0) return ship.interactDecor(player, hand, slot);
        return ship.m_7111_(player, hitPos.m_82549_(this.m_20182_()).m_82546_(ship.m_20182_()), hand);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return this.getParent().m_6096_(player, hand);
    }

    @Override
    public boolean m_7306_(Entity other) {
        // Also equal to its parent, so checks comparing against the ship accept any of its parts.
        return this == other || this.getParent() == other;
    }

    @Override
    public ItemStack m_142340_() {
        // A decor part gives a copy of its decor's item; otherwise the ship's own result.
        if (slot >= 0) {
            ShipDecor decor = getParent().getDecor(slot);
            // An empty slot falls through to the ship's result.
            if (decor != null) return decor.item.m_41777_();
        }
        return this.getParent().m_142340_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return size;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
