// Stand-in for net.minecraft.world.entity.LivingEntity (written from the mod's calls): health, damage and death (with
// Forge's LivingAttack/LivingHurt/LivingDeath events), effects, attributes, equipment, item use, knockback and the
// plain walking physics (travel: input along the body's yaw, gravity, ground and air drag).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private AttributeMap attributes;
    private float health;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    public int f_20916_; // hurtTime
    public int f_20917_; // hurtDuration
    public int f_20919_; // deathTime
    protected boolean f_20890_; // dead
    protected int f_20891_; // noActionTime
    protected float f_20898_; // lastHurt (the amount of the last hit while invulnerable)
    public float f_20883_, f_20884_; // yBodyRot, yBodyRotO
    public float f_20885_, f_20886_; // yHeadRot, yHeadRotO
    public float f_20900_, f_20901_, f_20902_; // xxa, yya, zza (movement input)
    protected boolean f_20899_; // jumping
    private float speed;
    public boolean f_20911_; // swinging
    public InteractionHand f_20912_; // swingingArm
    public int f_20913_; // swingTime
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable protected Player f_20888_; // lastHurtByPlayer
    protected int f_20889_; // lastHurtByPlayerTime
    @Nullable private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack f_20935_ = ItemStack.f_41583_; // useItem
    protected int f_20936_; // useItemRemaining
    @Nullable private InteractionHand usedHand;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
        this.f_20885_ = this.f_20883_ = m_146908_();
    }

    @Override
    protected void m_8097_() { } // defineSynchedData (health is a plain field here)

    public static AttributeSupplier.Builder m_21183_() { // createLivingAttributes
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ---- attributes ----

    @Nullable public AttributeInstance m_21051_(Attribute a) { return attributes.m_22146_(a); } // getAttribute
    public double m_21133_(Attribute a) { return attributes.m_22181_(a); } // getAttributeValue
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); } // getArmorValue

    // ---- health ----

    public float m_21223_() { return health; } // getHealth
    public void m_21153_(float h) { health = Math.max(0.0F, Math.min(h, m_21233_())); } // setHealth
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); } // getMaxHealth
    /**
     * Forge's heal posts LivingHealEvent, whose handlers can cancel the heal or change the amount;
     * this stub adds the amount directly.
     */
    public void m_5634_(float amount) { if (m_21223_() > 0.0F) m_21153_(m_21223_() + amount); } // heal
    public boolean m_21224_() { return m_21223_() <= 0.0F; } // isDeadOrDying
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; } // isAlive
    public MobType m_6336_() { return MobType.f_21640_; } // getMobType
    protected boolean m_6107_() { return m_21224_(); } // isImmobile
    public boolean m_5803_() { return m_217003_(Pose.SLEEPING); } // isSleeping

    // ---- damage ----

    /**
     * hurt: posts LivingAttackEvent (canceled: no damage), then actuallyHurt (LivingHurtEvent may change or cancel the
     * amount; armour and resistance reduce it), remembers the attacker, knocks back, and dies at zero health.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        // Unlike Minecraft, this hurt never lets a raised shield block the hit and never wakes a
        // sleeping entity first.
        if (m_6673_(source) || m_9236_() == null || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (source.hasTag("is_fire") && m_21023_(MobEffects.f_19607_)) return false;
        f_20891_ = 0;
        boolean fresh = true;
        if (f_19802_ > 10 && !source.hasTag("bypasses_cooldown")) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fresh = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.hasTag("no_anger")) m_6703_(living);
            if (attacker instanceof Player player) {
                f_20889_ = 100;
                f_20888_ = player;
            }
        }
        if (fresh) {
            m_5834_();
            Entity direct = source.m_7640_();
            if (direct != null && !source.hasTag("is_explosion") && !source.hasTag("no_knockback")) {
                double dx = direct.m_20185_() - m_20185_(), dz = direct.m_20189_() - m_20189_();
                if (dx * dx + dz * dz < 1.0E-4) dx = (Math.random() - Math.random()) * 0.01;
                m_147240_(0.4, dx, dz);
            }
        }
        lastDamageSource = source;
        lastDamageStamp = m_9236_().m_46467_();
        // Minecraft first lets a held totem of undying cancel the death; this stub calls die
        // whenever health reaches zero.
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** actuallyHurt: LivingHurtEvent, then armour and resistance, then health loss. */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0) return;
        amount = m_21161_(source, amount);
        // Minecraft also wears down the armour, applies protection enchantments, takes the loss
        // from absorption health first and posts Forge's LivingDamageEvent; this stub does none of
        // these.
        amount = m_6515_(source, amount);
        if (amount != 0.0F) m_21153_(m_21223_() - amount);
    }

    protected float m_21161_(DamageSource source, float amount) { // getDamageAfterArmorAbsorb
        if (source.hasTag("bypasses_armor")) return amount;
        float armor = m_21230_(), toughness = (float) m_21133_(Attributes.f_22285_);
        float f = 2.0F + toughness / 4.0F;
        float g = Math.max(0.0F, Math.min(armor - amount / f, 20.0F));
        return amount * (1.0F - Math.max(armor / 5.0F, g) / 25.0F);
    }

    protected float m_6515_(DamageSource source, float amount) { // getDamageAfterMagicAbsorb
        if (source.hasTag("bypasses_effects") || source.hasTag("bypasses_resistance")) return amount;
        MobEffectInstance res = m_21124_(MobEffects.f_19606_);
        if (res != null) amount = Math.max(amount * (25 - (res.m_19564_() + 1) * 5) / 25.0F, 0.0F);
        return amount;
    }

    /**
     * die: posts LivingDeathEvent (canceled: no death), marks dead, drops loot through the overridable
     * dropCustomDeathLoot/dropEquipment, and sets the dying pose; tickDeath removes the body 20 ticks later.
     */
    public void m_6667_(DamageSource source) { // die
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        Entity killer = source.m_7639_();
        LivingEntity credit = m_21232_();
        if (credit != null) credit.m_21335_(this);
        if (m_9236_() != null && !m_9236_().f_46443_) m_6668_(source);
        m_20124_(Pose.DYING);
        if (killer instanceof LivingEntity living) living.m_21335_(this);
    }

    protected void m_6668_(DamageSource source) { // dropAllDeathLoot
        boolean recentlyHit = f_20889_ > 0;
        m_7625_(source, recentlyHit);
        // Looting is always 0 here, whereas Minecraft passes Forge's looting level, collects the
        // drops for LivingDropsEvent and drops experience; this stub does none of that.
        m_7472_(source, 0, recentlyHit);
        m_5907_();
    }

    protected void m_7625_(DamageSource source, boolean recentlyHit) { } // dropFromLootTable (no loot tables here)
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) { } // dropCustomDeathLoot
    protected void m_5907_() { } // dropEquipment

    /** tickDeath: counts the death animation, then the body is removed. */
    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && m_9236_() != null && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { // causeFallDamage
        // Forge posts LivingFallEvent before this, which can cancel the fall damage or change the
        // distance and multiplier; this stub does not.
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        float safe = 3.0F + (jump == null ? 0 : jump.m_19564_() + 1);
        int damage = (int) Math.ceil((distance - safe) * multiplier);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    @Override protected void m_6088_() { m_6469_(m_269291_().m_269341_(), 4.0F); } // onBelowWorld

    /** knockback: pushed away from (x, z) by the strength, less the knockback resistance. */
    public void m_147240_(double strength, double x, double z) {
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0) return;
        f_19812_ = true;
        Vec3 m = m_20184_();
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-7) return;
        double vx = x / len * strength, vz = z / len * strength;
        m_20334_(m.f_82479_ / 2 - vx, m_20096_() ? Math.min(0.4, m.f_82480_ / 2 + strength) : m.f_82480_, m.f_82481_ / 2 - vz);
    }

    public boolean m_7327_(Entity target) { m_21335_(target); return false; } // doHurtTarget

    /** randomTeleport: moves to (x, z) standing on the first block that blocks motion at or below y; false if none. */
    public boolean m_20984_(double x, double y, double z, boolean particles) {
        if (m_9236_() == null) return false;
        // Minecraft scans down to the world's bottom and then tests the whole bounding box for
        // collisions and liquid; this stub scans at most 16 blocks and tests only the feet and
        // head cells.
        for (int by = (int) Math.floor(y); by > (int) Math.floor(y) - 16; by--) {
            BlockPos feet = BlockPos.m_274561_(x, by, z);
            if (m_9236_().m_8055_(feet.m_7495_()).m_280555_()) {
                if (m_9236_().m_8055_(feet).m_280555_() || m_9236_().m_8055_(feet.m_7494_()).m_280555_()) return false;
                m_6021_(x, by, z);
                if (this instanceof Mob mob) mob.m_21573_().m_26573_();
                return true;
            }
        }
        return false;
    }


    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; } // getLastHurtByMob
    public int m_21213_() { return lastHurtByMobTimestamp; } // getLastHurtByMobTimestamp

    public void m_6703_(@Nullable LivingEntity mob) { // setLastHurtByMob
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = f_19797_;
    }

    @Nullable public LivingEntity m_21214_() { return lastHurtMob; } // getLastHurtMob
    public int m_21215_() { return lastHurtMobTimestamp; } // getLastHurtMobTimestamp

    public void m_21335_(Entity target) { // setLastHurtMob
        lastHurtMob = target instanceof LivingEntity l ? l : null;
        lastHurtMobTimestamp = f_19797_;
    }

    @Nullable public Player getLastHurtByPlayer() { return f_20888_; }

    @Nullable
    public LivingEntity m_21232_() { // getKillCredit
        if (f_20888_ != null && f_20889_ > 0) return f_20888_;
        return lastHurtByMob;
    }

    // ---- effects ----

    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); } // addEffect

    /** addEffect: MobEffectEvent.Applicable may deny; MobEffectEvent.Added is posted; same effects merge. */
    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            activeEffects.put(effect.m_19544_(), effect);
            effect.m_19544_().m_6385_(this, attributes, effect.m_19564_());
            return true;
        }
        if (old.m_19558_(effect)) {
            old.m_19544_().m_6386_(this, attributes, old.m_19564_());
            old.m_19544_().m_6385_(this, attributes, old.m_19564_());
            return true;
        }
        return false;
    }

    /** canBeAffected: Forge's MobEffectEvent.Applicable decides when it has a result; undead shrug off regen and poison. */
    public boolean m_7301_(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        return !(m_6336_() == MobType.f_21641_ && (effect.m_19544_() == MobEffects.f_19605_ || effect.m_19544_() == MobEffects.f_19614_));
    }

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); } // hasEffect
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); } // getEffect

    public boolean m_21195_(MobEffect effect) { // removeEffect
        // Forge's removeEffect first posts MobEffectEvent.Remove, which can cancel the removal;
        // this stub removes at once.
        MobEffectInstance inst = activeEffects.remove(effect);
        if (inst == null) return false;
        effect.m_6386_(this, attributes, inst.m_19564_());
        return true;
    }

    public boolean m_21219_() { // removeAllEffects
        boolean any = !activeEffects.isEmpty();
        for (MobEffect e : new ArrayList<>(activeEffects.keySet())) m_21195_(e);
        return any;
    }

    protected void m_21217_() { // tickEffects
        Iterator<Map.Entry<MobEffect, MobEffectInstance>> it = activeEffects.entrySet().iterator();
        List<MobEffectInstance> ended = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance inst = it.next().getValue();
            if (!inst.m_19552_(this, () -> { })) ended.add(inst);
        }
        // Forge posts MobEffectEvent.Expired before an ended effect is removed and removes it only
        // on the server; here it is removed on either side with no event.
        for (MobEffectInstance inst : ended) if (activeEffects.get(inst.m_19544_()) == inst) m_21195_(inst.m_19544_());
    }

    @Override public boolean m_20145_() { return super.m_20145_() || m_21023_(MobEffects.f_19609_); } // isInvisible

    // ---- equipment and item use ----

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); } // getItemBySlot
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); } // setItemSlot

    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); } // getItemInHand
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); } // setItemInHand
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); } // getMainHandItem
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); } // getOffhandItem
    public void m_21190_(InteractionHand hand) { } // broadcastBreakEvent
    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); } // swing

    public void m_21011_(InteractionHand hand, boolean updateSelf) { // swing
        f_20911_ = true;
        f_20913_ = 0;
        f_20912_ = hand;
    }

    /** startUsingItem: the held item starts being used for its use duration (Item.getUseDuration). */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        f_20935_ = stack;
        // Forge posts LivingEntityUseItemEvent.Start here, and Minecraft refuses to start when the
        // duration is not positive; this stub does neither, so a duration of 0 finishes on the
        // next tick.
        f_20936_ = stack.m_41720_().m_8105_(stack);
        usedHand = hand;
    }

    public boolean m_6117_() { return !f_20935_.m_41619_() && usedHand != null; } // isUsingItem
    public InteractionHand m_7655_() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; } // getUsedItemHand

    public void m_5810_() { // stopUsingItem
        f_20935_ = ItemStack.f_41583_;
        f_20936_ = 0;
        usedHand = null;
    }

    public void m_21253_() { // releaseUsingItem
        if (m_6117_()) f_20935_.m_41720_().m_5551_(f_20935_, m_9236_(), this, f_20936_);
        m_5810_();
    }

    protected void m_21329_() { // updatingUsingItem: Item.onUseTick each tick, Item.finishUsingItem at the end
        if (!m_6117_()) return;
        // Minecraft keeps using while the hand holds the same item kind and then refreshes the
        // used stack; this stub stops unless the hand holds the identical stack object, and posts
        // none of Forge's use-item Tick or Finish events.
        if (m_21120_(m_7655_()) != f_20935_) { m_5810_(); return; }
        f_20935_.m_41720_().m_5929_(m_9236_(), this, f_20935_, f_20936_);
        if (--f_20936_ <= 0 && m_6117_()) {
            InteractionHand hand = m_7655_();
            ItemStack result = f_20935_.m_41720_().m_5922_(f_20935_, m_9236_(), this);
            if (result != f_20935_) m_21008_(hand, result);
            m_5810_();
        }
    }

    // ---- rotation, movement input ----

    @Override public float m_6080_() { return f_20885_; } // getYHeadRot
    @Override public void m_5616_(float rot) { f_20885_ = rot; } // setYHeadRot
    @Override public void m_5618_(float rot) { f_20883_ = rot; } // setYBodyRot
    public float m_6113_() { return speed; } // getSpeed
    public void m_7910_(float speed) { this.speed = speed; } // setSpeed
    public void m_21564_(float v) { f_20902_ = v; } // setZza
    public void m_6862_(boolean jumping) { f_20899_ = jumping; } // setJumping
    /**
     * Minecraft adds jump boost and scales by the block's jump factor; this stub ignores both.
     */
    protected float m_6118_() { return 0.42F; } // getJumpPower

    protected void m_6135_() { // jumpFromGround
        Vec3 m = m_20184_();
        m_20334_(m.f_82479_, m_6118_(), m.f_82481_);
        f_19812_ = true;
    }

    public void m_267651_(boolean flying) { } // calculateEntityAnimation (client walk animation)
    protected void m_7355_(BlockPos pos, BlockState state) { } // playStepSound
    protected float m_6121_() { return 1.0F; } // getSoundVolume
    public float m_6100_() { return 1.0F; } // getVoicePitch
    @Nullable protected net.minecraft.sounds.SoundEvent m_7975_(DamageSource source) { return null; } // getHurtSound
    @Nullable protected net.minecraft.sounds.SoundEvent m_5592_() { return null; } // getDeathSound

    /** hasLineOfSight: no block that blocks motion lies on the straight line between the two pairs of eyes. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        double dist = from.m_82554_(to);
        if (dist > 128.0) return false;
        // Minecraft ray-traces block collision shapes from eye to eye; this stub samples four
        // points per block of distance and counts whole blocks that block motion, so thin or
        // partial blocks can be missed or overcounted.
        int steps = (int) Math.ceil(dist * 4);
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.m_165921_(to, i / (double) steps);
            if (m_9236_().m_8055_(BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_)).m_280555_()) return false;
        }
        return true;
    }

    // ---- ticking ----

    /** tick: Forge's LivingTickEvent (canceled: skipped), the base tick, then aiStep. */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        m_21329_();
        m_8107_();
        // Swing length is fixed at 6 ticks here; Minecraft shortens it with haste and lengthens it
        // with mining fatigue.
        if (f_20911_ && ++f_20913_ >= 6) { f_20911_ = false; f_20913_ = 0; }
    }

    @Override
    public void m_6075_() { // baseTick
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.m_6075_();
        if (m_6084_() && m_5842_() && !m_21023_(MobEffects.f_19608_) && !m_21023_(MobEffects.f_19592_)) {
            m_20301_(m_20146_() - 1);
            if (m_20146_() == -20) {
                m_20301_(0);
                m_6469_(m_269291_().m_269063_(), 2.0F);
            }
        } else if (m_20146_() < m_6062_()) {
            m_20301_(Math.min(m_20146_() + 4, m_6062_()));
        }
        if (m_21224_() && m_9236_() != null && !m_9236_().f_46443_) m_6153_();
        if (f_20916_ > 0) f_20916_--;
        if (f_20889_ > 0 && --f_20889_ == 0) f_20888_ = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) m_6703_(null);
        if (lastHurtMob != null && !lastHurtMob.m_6084_()) lastHurtMob = null;
        m_21217_();
    }

    /** aiStep: the server AI (mobs), jumping, then travel with the movement input, then pushing others. */
    public void m_8107_() {
        if (m_6107_()) {
            f_20899_ = false;
            f_20900_ = 0;
            f_20902_ = 0;
        } else if (m_9236_() != null && !m_9236_().f_46443_) {
            m_6140_();
        }
        // Minecraft waits 10 ticks between ground jumps and Forge posts LivingJumpEvent; this stub
        // jumps on every grounded tick while jumping is set, with no event.
        if (f_20899_ && (m_20096_() || m_20069_())) {
            if (m_20069_()) m_20256_(m_20184_().m_82520_(0, 0.04, 0));
            else m_6135_();
        }
        if (m_20159_()) m_20256_(Vec3.f_82478_); // a rider is placed by its vehicle
        else m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        m_6138_();
    }

    protected void m_6140_() { } // serverAiStep (mobs run their goals here)

    /**
     * travel: plain walking physics. The input (strafe, up, forward) turns by the yaw and scales by getSpeed on the
     * ground (0.02 in air or water); then move(), drag (0.546 on ground, 0.91 in air, 0.8 in water) and gravity.
     */
    public void m_7023_(Vec3 input) {
        boolean water = m_20069_();
        double gravity = m_20068_() ? 0.0 : (m_20184_().f_82480_ <= 0 && m_21023_(MobEffects.f_19591_) ? 0.01 : 0.08);
        // Block slipperiness is ignored here, so ice moves like stone, and ladders and lava get no
        // special handling, unlike in Minecraft.
        float accel = water ? 0.02F : m_20096_() ? m_6113_() : 0.02F;
        Vec3 push = relative(input, accel, m_146908_());
        m_20256_(m_20184_().m_82549_(push));
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 m = m_20184_();
        if (water) {
            m_20334_(m.f_82479_ * 0.8, m.f_82480_ * 0.8 - gravity / 16.0, m.f_82481_ * 0.8);
        } else {
            double drag = m_20096_() ? 0.546 : 0.91;
            m_20334_(m.f_82479_ * drag, (m.f_82480_ - gravity) * 0.98, m.f_82481_ * drag);
        }
    }

    private static Vec3 relative(Vec3 input, float speed, float yRot) {
        double len2 = input.m_82556_();
        if (len2 < 1.0E-7) return Vec3.f_82478_;
        Vec3 v = (len2 > 1.0 ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(Math.toRadians(yRot)), cos = Math.cos(Math.toRadians(yRot));
        return new Vec3(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos + v.f_82479_ * sin);
    }

    /** pushEntities: pushes the pushable entities this one overlaps. */
    protected void m_6138_() {
        if (m_9236_() == null || m_9236_().f_46443_) return;
        for (Entity e : m_9236_().m_6249_(this, m_20191_(), e -> e.m_6094_() && !e.m_5833_())) m_7324_(e);
    }

    protected void m_7324_(Entity entity) { entity.m_7334_(this); } // doPush
    @Override public boolean m_6094_() { return m_6084_() && !m_5833_(); } // isPushable
    @Override public boolean m_6087_() { return !m_213877_(); } // isPickable

    // ---- save / load ----

    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128350_("Health", m_21223_());
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
        tag.m_128365_("Attributes", attributes.m_22180_());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.m_19555_(new CompoundTag()));
            tag.m_128365_("active_effects", list);
        }
        ListTag gear = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) gear.add(m_6844_(slot).m_41739_(new CompoundTag()));
        tag.m_128365_("Equipment", gear);
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128425_("Attributes", 9)) attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128425_("active_effects", 9)) {
            ListTag list = tag.m_128437_("active_effects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (e != null) {
                    activeEffects.put(e.m_19544_(), e);
                    e.m_19544_().m_6385_(this, attributes, e.m_19564_());
                }
            }
        }
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
        if (tag.m_128425_("Equipment", 9)) {
            ListTag gear = tag.m_128437_("Equipment", 10);
            EquipmentSlot[] slots = EquipmentSlot.values();
            for (int i = 0; i < gear.size() && i < slots.length; i++) m_8061_(slots[i], ItemStack.m_41712_(gear.m_128728_(i)));
        }
    }
}
