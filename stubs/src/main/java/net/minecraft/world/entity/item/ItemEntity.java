// Stand-in for net.minecraft.world.entity.item.ItemEntity (written from the mod's calls): an item stack lying in the
// world. It falls, ages (gone after 6000 ticks) and, once its pick-up delay is over, goes into the inventory of a
// player who touches it.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * An item stack lying in the world that falls, ages and gets picked up; unlike Minecraft, stacks
 * here never merge with nearby item entities.
 */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    @Nullable private UUID thrower;
    @Nullable private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, 0.0, 0.2, 0.0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        m_146922_(level.f_46441_.m_188501_() * 360.0F);
        this.item = stack;
    }

    public ItemStack m_32055_() { return item; } // getItem
    public int m_32059_() { return age; } // getAge
    public void m_32010_(int delay) { pickupDelay = delay; } // setPickUpDelay
    public void m_266426_(@Nullable UUID target) { this.target = target; } // setTarget: only this player may pick it up

    @Override
    public void m_8119_() {
        if (item.m_41619_()) { m_146870_(); return; }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0, m_20069_() ? 0.005 : -0.04, 0));
        m_6478_(MoverType.SELF, m_20184_());
        double drag = m_20096_() ? 0.98 * 0.6 : 0.98;
        m_20256_(m_20184_().m_82542_(drag, 0.98, drag));
        if (age != -32768) age++;
        if (m_9236_() != null && !m_9236_().f_46443_) {
            if (age >= 6000) { m_146870_(); return; }
            // Here the item finds touching players itself, with its box grown 1 block every way;
            // in Minecraft the player's own tick finds items in its box grown 1 across and 0.5 up
            // and down.
            for (Player p : m_9236_().m_6907_()) if (p.m_20191_().m_82381_(m_20191_().m_82400_(1.0))) m_6123_(p);
        }
    }

    /** playerTouch: the stack goes into the player's inventory (what does not fit stays here). */
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0 || m_213877_() || !player.m_6084_()) return;
        if (target != null && !target.equals(player.m_20148_())) return;
        player.m_150109_().m_36054_(item);
        if (item.m_41619_()) m_146870_();
    }

    @Override protected void m_8097_() { }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (target != null) tag.m_128362_("Owner", target);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        if (tag.m_128403_("Owner")) target = tag.m_128342_("Owner");
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) m_146870_();
    }
}
