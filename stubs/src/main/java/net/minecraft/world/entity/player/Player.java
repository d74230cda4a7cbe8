// Stand-in for net.minecraft.world.entity.player.Player (written from the mod's calls): a living entity with an
// inventory, abilities, cooldowns, hunger, experience and a profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    /** Forge: key of the persistent-data compound kept across deaths. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    final Inventory f_36093_ = new Inventory(this); // inventory
    protected PlayerEnderChestContainer f_36094_ = new PlayerEnderChestContainer(); // enderChestInventory
    public final InventoryMenu f_36095_; // inventoryMenu
    public AbstractContainerMenu f_36096_; // containerMenu
    protected FoodData f_36097_ = new FoodData(); // foodData
    private final Abilities f_36077_ = new Abilities(); // abilities
    public int f_36078_; // experienceLevel
    public int f_36079_; // totalExperience
    public float f_36080_; // experienceProgress
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(f_36093_);
        this.f_36096_ = f_36095_;
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    // ---- identity ----

    public GameProfile m_36316_() { return gameProfile; } // getGameProfile
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); } // getName
    public Component getName() { return m_7755_(); }
    public Component m_5446_() { return m_7755_(); } // getDisplayName

    public abstract boolean m_5833_(); // isSpectator
    public abstract boolean m_7500_(); // isCreative
    public boolean isSpectator() { return m_5833_(); }
    public boolean m_7578_() { return false; } // isLocalPlayer
    public boolean m_36341_() { return m_6144_(); } // isSecondaryUseActive: sneaking

    /** isInvulnerableTo: invulnerable abilities (creative, spectator) also shield from all but bypassing damage. */
    @Override public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        return super.m_6673_(source) || f_36077_.f_35934_ && !source.hasTag("bypasses_invulnerability");
    }

    // ---- inventory and equipment ----

    public Inventory m_150109_() { return f_36093_; } // getInventory
    public PlayerEnderChestContainer m_36327_() { return f_36094_; } // getEnderChestInventory
    public Abilities m_150110_() { return f_36077_; } // getAbilities
    public ItemCooldowns m_36335_() { return cooldowns; } // getCooldowns
    public FoodData m_36324_() { return f_36097_; } // getFoodData

    public ItemStack m_6844_(EquipmentSlot slot) { // getItemBySlot
        return switch (slot) {
            case MAINHAND -> f_36093_.m_36056_();
            case OFFHAND -> f_36093_.f_35976_.get(0);
            case FEET -> f_36093_.f_35975_.get(0);
            case LEGS -> f_36093_.f_35975_.get(1);
            case CHEST -> f_36093_.f_35975_.get(2);
            case HEAD -> f_36093_.f_35975_.get(3);
            default -> ItemStack.EMPTY;
        };
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { // setItemSlot
        switch (slot) {
            case MAINHAND -> f_36093_.f_35974_.set(f_36093_.f_35977_, stack);
            case OFFHAND -> f_36093_.f_35976_.set(0, stack);
            case FEET -> f_36093_.f_35975_.set(0, stack);
            case LEGS -> f_36093_.f_35975_.set(1, stack);
            case CHEST -> f_36093_.f_35975_.set(2, stack);
            case HEAD -> f_36093_.f_35975_.set(3, stack);
            default -> { }
        }
    }

    public ItemStack m_21120_(InteractionHand hand) { // getItemInHand
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) { // setItemInHand
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); } // getMainHandItem
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); } // getOffhandItem

    /** Throws the stack out as an item entity in front of the player. */
    @Nullable public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) { // drop
        return m_7197_(stack, false, includeThrowerName);
    }

    @Nullable public ItemEntity m_7197_(ItemStack stack, boolean dropAround, boolean includeThrowerName) { // drop
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.32, m_20189_(), stack.m_41777_());
        m_9236_().m_7967_(item);
        return item;
    }

    // ---- menus ----

    /** Closes the open menu and returns to the player's own. */
    public void m_6915_() { // closeContainer
        if (f_36096_ != f_36095_) f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    // ---- melee ----

    /** attack: a melee hit with the attack damage (the main-hand sword's added), dealt as this player's attack. */
    public void m_5706_(net.minecraft.world.entity.Entity target) { // attack
        if (target == this || !target.m_6097_()) return;
        ItemStack weapon = m_21205_();
        float damage = (float) m_21133_(Attributes.f_22281_) + (weapon.m_41720_() instanceof SwordItem sword ? sword.m_43299_() : 0.0F);
        m_6674_(InteractionHand.MAIN_HAND);
        if (target.m_6469_(m_269291_().m_269075_(this), damage)) m_21335_(target);
    }

    // ---- messages (kept by ServerPlayer) ----

    public void m_5661_(Component message, boolean actionBar) { } // displayClientMessage

    /** A sound only this player hears (nothing is played here). */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { } // playNotifySound

    // ---- experience ----

    // ---- ticking and saving ----

    /** Ticks cooldowns and the inventory (item inventoryTick and armour ticks), then the living entity. */
    public void m_8119_() { // tick
        cooldowns.m_41518_();
        if (!m_9236_().f_46443_) f_36093_.m_36068_();
        super.m_8119_();
    }

    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.put("Inventory", f_36093_.m_36026_(new ListTag()));
        tag.putInt("SelectedItemSlot", f_36093_.f_35977_);
        tag.put("EnderItems", f_36094_.m_7927_());
        f_36077_.m_35945_(tag);
        f_36097_.m_38719_(tag);
        tag.putInt("XpLevel", f_36078_);
        tag.putInt("XpTotal", f_36079_);
        tag.putFloat("XpP", f_36080_);
    }

    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        f_36093_.m_36035_(tag.getList("Inventory", 10));
        f_36093_.f_35977_ = tag.getInt("SelectedItemSlot");
        f_36094_.m_7797_(tag.getList("EnderItems", 10));
        f_36077_.m_35950_(tag);
        if (tag.contains("foodLevel")) f_36097_.m_38715_(tag);
        f_36078_ = tag.getInt("XpLevel");
        f_36079_ = tag.getInt("XpTotal");
        f_36080_ = tag.getFloat("XpP");
    }
}
