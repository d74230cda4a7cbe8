// Stand-in for net.minecraft.world.entity.Mob (written from the mod's calls): a living entity with AI: goal and target
// selectors (registerGoals is called from the constructor, as Minecraft does), a target (setTarget posts Forge's
// LivingChangeTargetEvent), navigation, move/look/jump controls, home restriction, persistence and despawning.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * A mob whose selectors, navigation and controls run in serverAiStep, with Forge's target event,
 * despawning and home restriction; several of Minecraft's rules are simpler here.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_; // goalSelector
    public final GoalSelector f_21346_; // targetSelector
    protected LookControl f_21365_; // lookControl
    protected MoveControl f_21342_; // moveControl
    protected JumpControl f_21343_; // jumpControl
    protected PathNavigation f_21344_; // navigation
    private final Sensing sensing;
    public int f_21363_; // ambientSoundTime
    protected int f_21364_; // xpReward
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;
    private final java.util.Map<BlockPathTypes, Float> pathfindingMalus = new java.util.EnumMap<>(BlockPathTypes.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.f_21346_ = new GoalSelector();
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = m_6037_(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() { // createMobAttributes
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() { } // registerGoals
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); } // createNavigation

    public PathNavigation m_21573_() { return f_21344_; } // getNavigation
    public LookControl m_21563_() { return f_21365_; } // getLookControl
    public LookControl getLookControl() { return m_21563_(); }
    public MoveControl m_21566_() { return f_21342_; } // getMoveControl
    public JumpControl m_21569_() { return f_21343_; } // getJumpControl
    public JumpControl getJumpControl() { return m_21569_(); }
    public Sensing m_21574_() { return sensing; } // getSensing

    // ---- target ----

    @Nullable public LivingEntity m_5448_() { return target; } // getTarget

    /** setTarget: Forge's LivingChangeTargetEvent may change the new target or cancel the change. */
    public void m_6710_(@Nullable LivingEntity newTarget) {
        if (newTarget == target) return;
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        target = event.getNewTarget();
    }

    /** doHurtTarget: hits for the attack damage attribute with a mob-attack source, knocking back by attack knockback. */
    @Override
    public boolean m_7327_(Entity target) {
        // No enchantment damage or knockback bonus, fire aspect or shield disabling is applied
        // here, unlike Minecraft.
        float damage = (float) m_21133_(Attributes.f_22281_);
        float knock = (float) m_21133_(Attributes.f_22282_);
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hit) {
            if (knock > 0 && target instanceof LivingEntity living) {
                double yaw = Math.toRadians(m_146908_());
                living.m_147240_(knock * 0.5, Math.sin(yaw), -Math.cos(yaw));
                m_20256_(m_20184_().m_82542_(0.6, 1.0, 0.6));
            }
            m_21335_(target);
        }
        return hit;
    }

    // ---- AI ----

    public boolean m_21525_() { return noAi; } // isNoAi
    public void m_21557_(boolean noAi) { this.noAi = noAi; } // setNoAi

    /** serverAiStep: sensing, target goals, goals, navigation, customServerAiStep, then move/look/jump controls. */
    @Override
    protected void m_6140_() {
        f_20891_++;
        if (noAi) return;
        sensing.m_26789_();
        // Both selectors tick fully every tick here, while Minecraft alternates full ticks with
        // ticks that only update running goals.
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        m_8024_();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        f_21343_.m_8124_();
        f_20883_ = m_146908_();
    }

    protected void m_8024_() { } // customServerAiStep

    @Override
    public void m_8119_() {
        if (m_9236_() != null && !m_9236_().f_46443_) m_6043_();
        if (m_213877_()) return;
        super.m_8119_();
        if (m_9236_() != null && !m_9236_().f_46443_ && m_6084_() && f_19796_.m_188503_(1000) < f_21363_++) {
            f_21363_ = -m_8100_();
            m_8032_();
        }
    }

    public int m_8100_() { return 80; } // getAmbientSoundInterval
    public void m_8032_() { SoundEvent s = m_7515_(); if (s != null) m_5496_(s, m_6121_(), m_6100_()); } // playAmbientSound
    @Nullable protected SoundEvent m_7515_() { return null; } // getAmbientSound
    public int m_8085_() { return 40; } // getMaxHeadXRot
    public int m_21529_() { return 10; } // getHeadRotSpeed

    // ---- persistence and despawning ----

    public void m_21530_() { persistenceRequired = true; } // setPersistenceRequired
    public boolean m_8023_() { return m_20159_(); } // requiresCustomPersistence
    public boolean m_6785_(double distSqr) { return true; } // removeWhenFarAway
    protected boolean m_8028_() { return false; } // shouldDespawnInPeaceful

    /**
     * checkDespawn: in peaceful, mobs that should go do; otherwise a mob no one needs (not persistent, not of a
     * persistent category) goes once no player is within 128 blocks and removeWhenFarAway agrees.
     */
    public void m_6043_() {
        if (!(m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46791_() == net.minecraft.world.Difficulty.PEACEFUL && m_8028_()) { m_146870_(); return; }
        if (persistenceRequired || m_8023_() || m_6095_() == null || m_6095_().m_20674_().m_21610_()) return;
        double nearest = Double.MAX_VALUE;
        for (Player p : level.m_6907_()) if (!p.m_5833_()) nearest = Math.min(nearest, p.m_20280_(this));
        if (nearest == Double.MAX_VALUE) return;
        // The 128 and 32 block limits are fixed here, where Minecraft takes them from the mob's
        // category; this stub also skips Minecraft's random despawn of idle far mobs and Forge's
        // despawn event.
        if (nearest > 128.0 * 128.0 && m_6785_(nearest)) m_146870_();
        else if (nearest < 32.0 * 32.0) f_20891_ = 0;
    }

    // ---- home restriction ----

    public void m_21446_(BlockPos center, int radius) { restrictCenter = center; restrictRadius = radius; } // restrictTo
    public BlockPos m_21534_() { return restrictCenter; } // getRestrictCenter
    public float m_21535_() { return restrictRadius; } // getRestrictRadius
    public boolean m_21536_() { return restrictRadius != -1.0F; } // hasRestriction
    public void m_147271_() { restrictRadius = -1.0F; } // clearRestriction
    public boolean m_21533_() { return m_21444_(m_20183_()); } // isWithinRestriction

    public boolean m_21444_(BlockPos pos) { // isWithinRestriction
        if (restrictRadius == -1.0F) return true;
        double dx = pos.m_123341_() - restrictCenter.m_123341_(), dy = pos.m_123342_() - restrictCenter.m_123342_(), dz = pos.m_123343_() - restrictCenter.m_123343_();
        return dx * dx + dy * dy + dz * dz < restrictRadius * restrictRadius;
    }

    // ---- spawning, interaction, leash ----

    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) { // finalizeSpawn
        // Returns data unchanged, whereas Minecraft also adds a random follow-range bonus and may
        // make the mob left-handed.
        return data;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) { // interact
        // Leads and spawn eggs are not handled before mobInteract, unlike Minecraft.
        if (!m_6084_()) return InteractionResult.PASS;
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; } // mobInteract
    /**
     * Always false, so no mob can be leashed, while Minecraft allows it for unleashed mobs that
     * are not enemies.
     */
    public boolean m_6573_(Player player) { return false; } // canBeLeashed
    @Nullable public Entity m_21524_() { return null; } // getLeashHolder (no leads here)
    public void m_21455_(boolean broadcast, boolean dropLead) { } // dropLeash

    /** setPathfindingMalus: kept per node type (the plain path search does not weigh them). */
    public void m_21441_(BlockPathTypes type, float malus) { pathfindingMalus.put(type, malus); }

    // ---- save / load ----

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only these two flags are saved; Minecraft also saves equipment, drop chances, loot
        // pickup, handedness and leash.
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
