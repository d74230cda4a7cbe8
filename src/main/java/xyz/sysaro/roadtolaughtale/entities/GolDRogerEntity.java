/*
 * Runs a boss mob that moves through three phases as its health ratio falls, fires a ranged slash
 * on a cooldown, and summons allied crew when it crosses into a new phase. Each server tick
 * refreshes the boss bar, checks the phase and advances the haki ring. It then runs either the
 * awakening cinematic or the slash windup and cooldown. A slash locks its direction when the
 * windup starts, and on release it walks that line to find victims. Incoming hits are clipped to a
 * percentage of max health set by a game rule. Defeat, removal and a periodic check tie the boss
 * to an expedition record in saved data, and that expedition id is persisted together with the
 * phase.
 */
package xyz.sysaro.roadtolaughtale.entities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.handlers.RogerFightHandler;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.Techniques;

/**
 * Gol D. Roger boss. Three phases by remaining health, each faster and
 * stronger than the last; a ranged haki slash on a cooldown; his crew is
 * called in at phases 2 and 3 (if the game rule allows it), and incoming
 * damage per hit is capped by the RTL Roger Damage Cap game rule (default 8%).
 * Entities on Roger's side are never targeted.
 */
public class GolDRogerEntity extends Monster implements GeoEntity {
	/**
	 * Ticks between slashes in phase 1; the tick shortens the reset by 22 for each later phase.
	 */
	private static final int SLASH_COOLDOWN = 90;
	/**
	 * Slash length in blocks; the release walks it in 0.5-block steps, giving 36 sample points,
	 * and puts a missed slash's impact at this distance.
	 */
	private static final double SLASH_RANGE = 18.0;
	/** Windup ticks before the ranged slash is released. */
	private static final int RANGED_RELEASE_TICKS = 11;
	/**
	 * Length of the awakening cinematic; while it runs, the tick skips slash, taunt, ambient
	 * particles and expedition tracking.
	 */
	private static final int AWAKEN_TICKS = 42;
	/**
	 * Lifetime of one expanding ring; tickHaki grows it over t = 0 to 9.
	 */
	private static final int HAKI_TICKS = 10;
	/**
	 * The death sequence spawns particles every 4 ticks until this count, then removes the entity.
	 */
	private static final int DEATH_TICKS = 40;

	/**
	 * Dust takes an RGB vector in 0..1 and a size; these two are public so other classes can reuse
	 * them.
	 */
	public static final DustParticleOptions HAKI_RED = new DustParticleOptions(new Vector3f(0.55f, 0f, 0.05f), 1.6f);
	public static final DustParticleOptions HAKI_BLACK = new DustParticleOptions(new Vector3f(0.05f, 0.02f, 0.02f), 1.8f);
	private static final DustParticleOptions WAVE_RED = new DustParticleOptions(new Vector3f(0.6f, 0.02f, 0.06f), 0.9f);
	private static final DustParticleOptions WAVE_BLACK = new DustParticleOptions(new Vector3f(0.06f, 0.02f, 0.03f), 1.0f);
	private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1f, 0.8f, 0.15f), 1.4f);

	/**
	 * The boss bar joins and leaves players as they start and stop tracking him; its progress is
	 * set every server tick from the health ratio.
	 */
	private final ServerBossEvent bossEvent = new ServerBossEvent(Component.m_237115_("entity.roadtolaughtale.gol_d_roger"),
			BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6);

	/**
	 * Only ever rises, because updatePhase ignores a lower wanted phase, so healing never steps
	 * him back; it is saved and restored with the entity.
	 */
	private int phase = 1;
	/**
	 * Starts full, so the first slash waits 90 ticks of having a target.
	 */
	private int slashTimer = SLASH_COOLDOWN;
	/**
	 * The first taunt comes after 400 ticks with a target; later ones come after 500 to 799.
	 */
	private int tauntTimer = 400;
	/**
	 * Links him to an expedition in saved world data; when null, findExpedition returns null and
	 * tracking does nothing.
	 */
	@Nullable
	private UUID expeditionId;

	/**
	 * Remaining awakening ticks; set by startAwakening and zeroed by onDefeated.
	 */
	private int awakenTicks;
	/**
	 * Remaining ring ticks; hakiStrong picks the wider ring with a second ring.
	 */
	private int hakiTicks;
	private boolean hakiStrong;
	/**
	 * Zero means no slash is charging.
	 */
	private int windupTicks;
	/**
	 * Unit direction fixed when a windup starts; a near-zero vector makes the release return
	 * without effect.
	 */
	private Vec3 windupDir = Vec3.f_82478_;
	/**
	 * Makes onDefeated run its effects at most once.
	 */
	private boolean defeatHandled;

	public GolDRogerEntity(EntityType<? extends GolDRogerEntity> type, Level level) {
		super(type, level);
		m_21530_();
		this.f_21364_ = 500;
		bossEvent.m_7003_(true);
		bossEvent.m_7005_(false);
	}

	/**
	 * The 0.33 and 22.0 entries are the same two attributes that onPhaseChange rebuilds as 0.33 +
	 * 0.045 and 22 + 7 per phase above 1, so changing one side means changing the other.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return Monster.m_33035_()
				.m_22268_(Attributes.f_22276_, 600.0)
				.m_22268_(Attributes.f_22281_, 22.0)
				.m_22268_(Attributes.f_22282_, 2.0)
				.m_22268_(Attributes.f_22279_, 0.33)
				.m_22268_(Attributes.f_22284_, 14.0)
				.m_22268_(Attributes.f_22285_, 8.0)
				.m_22268_(Attributes.f_22278_, 1.0)
				.m_22268_(Attributes.f_22277_, 64.0);
	}

	/**
	 * Lower priority numbers win. The hurt-by-target goal is given the crew class, so damage from
	 * a crewmate does not make him retaliate.
	 */
	@Override
	protected void m_8099_() {
		this.f_21345_.m_25352_(0, new FloatGoal(this));
		this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0, false));
		this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
		this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
		this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, RogerCrewEntity.class));
		this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
	}

	public void setExpedition(@Nullable UUID id) {
		this.expeditionId = id;
	}

	@Nullable
	public UUID getExpeditionId() {
		return expeditionId;
	}

	public int getPhase() {
		return phase;
	}

	/** Roger himself and his crew are on the same side. */
	public static boolean isRogerSide(@Nullable Entity entity) {
		// instanceof is false for null, so a null entity is never on his side.
		return entity instanceof GolDRogerEntity || entity instanceof RogerCrewEntity;
	}

	/**
	 * His side counts as allied first; anything else falls back to the inherited team check.
	 */
	@Override
	public boolean m_7307_(Entity other) {
		return isRogerSide(other) || super.m_7307_(other);
	}

	/**
	 * Any attempt to target his own side clears the target instead, so a goal or caller picking a
	 * crewmate leaves him with none.
	 */
	@Override
	public void m_6710_(@Nullable LivingEntity target) {
		if (isRogerSide(target)) {
			super.m_6710_(null);
			return;
		}
		super.m_6710_(target);
	}

	@Override
	public MobType m_6336_() {
		return MobType.f_21640_;
	}

	/** Never despawns when far from players. */
	@Override
	public boolean m_6785_(double distance) {
		return false;
	}

	/**
	 * Other entities cannot push him.
	 */
	@Override
	public boolean m_6094_() {
		return false;
	}

	/**
	 * The two listed effects are refused outright; any other effect follows the inherited rule.
	 */
	@Override
	public boolean m_7301_(MobEffectInstance effect) {
		if (effect.m_19544_() == MobEffects.f_19615_ || effect.m_19544_() == MobEffects.f_19614_) {
			return false;
		}
		return super.m_7301_(effect);
	}

	// ---------------------------------------------------------------- boss bar

	@Override
	public void m_6457_(ServerPlayer player) {
		super.m_6457_(player);
		bossEvent.m_6543_(player);
	}

	@Override
	public void m_6452_(ServerPlayer player) {
		super.m_6452_(player);
		bossEvent.m_6539_(player);
	}

	/**
	 * He also counts as immobile during the awakening, which together with stopping navigation
	 * there keeps him in place.
	 */
	@Override
	protected boolean m_6107_() {
		return super.m_6107_() || awakenTicks > 0;
	}

	// ---------------------------------------------------------------- phases

	@Override
	public void m_8119_() {
		// The attack animation countdown runs on both sides, because clients set it from the
		// entity event.
		super.m_8119_();
		tickAttackAnimation();
		if (!(m_9236_() instanceof ServerLevel server)) {
			return;
		}
		// The bar updates before the death check, so it still drops to the final health on the
		// tick he dies.
		bossEvent.m_142711_(m_21223_() / m_21233_());
		if (m_21224_()) {
			return;
		}

		// The phase is checked before the haki ring, so a ring started by a phase change draws its
		// first frame in the same tick.
		updatePhase();
		tickHaki(server);

		if (awakenTicks > 0) {
			tickAwakening(server);
			return;
		}
		if (windupTicks > 0) {
			tickWindup(server);
		} else if (m_5448_() != null && --slashTimer <= 0) {
			slashTimer = SLASH_COOLDOWN - (phase - 1) * 22; // 90 / 68 / 46 ticks by phase
			startDivineDeparture();
		}

		// The Pirate King amuses himself mid-melee.
		if (m_5448_() != null && --tauntTimer <= 0) {
			tauntTimer = 500 + f_19796_.m_188503_(300);
			Voices.playAround(this, VoiceLine.ROGER_TAUNT, 32.0);
		}
		// Ambient aura every 4 ticks; phase 3 adds red dust and a low layer near his feet.
		if (f_19797_ % 4 == 0) {
			server.m_8767_(ParticleTypes.f_123797_, m_20185_(), m_20186_() + 1.2, m_20189_(), 2, 0.4, 0.6, 0.4, 0.02);
			if (phase >= 3) {
				server.m_8767_(WAVE_RED, m_20185_(), m_20186_() + 1.0, m_20189_(), 2, 0.5, 0.8, 0.5, 0);
				server.m_8767_(ParticleTypes.f_123762_, m_20185_(), m_20186_() + 0.3, m_20189_(), 1, 0.4, 0.1, 0.4, 0.01);
			}
		}
		// Every 40 ticks he re-registers with his expedition, so tracking resumes after a reload.
		if (f_19797_ % 40 == 0) {
			trackInExpedition();
		}
	}

	// ---------------------------------------------------------------- animation

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.gol_d_roger.idle");
	private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.gol_d_roger.walk");
	private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.gol_d_roger.attack");
	private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.gol_d_roger.death");
	private static final RawAnimation ROAR = RawAnimation.begin().thenPlay("animation.gol_d_roger.roar");
	private static final RawAnimation RANGED = RawAnimation.begin().thenPlay("animation.gol_d_roger.ranged");
	private static final RawAnimation AWAKEN = RawAnimation.begin().thenPlay("animation.gol_d_roger.awaken");
	private static final RawAnimation HAKI = RawAnimation.begin().thenPlay("animation.gol_d_roger.haki");

	/**
	 * Entity event id broadcast so clients start the attack animation; handled in the entity event
	 * override below.
	 */
	private static final byte ATTACK_EVENT = 4;
	/** Ticks the attack animation stays active after a swing. */
	private static final int ATTACK_ANIMATION_TICKS = 13;

	private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
	private int attackAnimTicks;

	/**
	 * The action controller returns STOP by default and plays only what triggerAnim fires by name,
	 * so the names here must match those calls.
	 */
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Movement, melee attack, and triggerable actions.
		controllers.add(new AnimationController<>(this, "move", 4, this::moveAnimation));
		controllers.add(new AnimationController<>(this, "attack", 0, this::attackAnimation));
		controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
				.triggerableAnim("roar", ROAR)
				.triggerableAnim("ranged", RANGED)
				.triggerableAnim("awaken", AWAKEN)
				.triggerableAnim("haki", HAKI));
	}

	/**
	 * Death overrides movement and holds the last frame.
	 */
	private PlayState moveAnimation(AnimationState<GolDRogerEntity> state) {
		if (m_21224_()) {
			return state.setAndContinue(DEATH);
		}
		return state.setAndContinue(state.isMoving() ? WALK : IDLE);
	}

	/**
	 * Once the countdown ends the controller is reset, so the next swing plays from the first
	 * frame.
	 */
	private PlayState attackAnimation(AnimationState<GolDRogerEntity> state) {
		if (attackAnimTicks > 0 && !m_21224_()) {
			return state.setAndContinue(ATTACK);
		}
		state.getController().forceAnimationReset();
		return PlayState.STOP;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return geoCache;
	}

	/**
	 * Sets the local counter, and on the server also broadcasts the event so clients set theirs.
	 */
	protected void triggerAttackAnimation() {
		attackAnimTicks = ATTACK_ANIMATION_TICKS;
		if (!m_9236_().f_46443_) {
			m_9236_().m_7605_(this, ATTACK_EVENT);
		}
	}

	@Override
	public void m_7822_(byte id) {
		if (id == ATTACK_EVENT) {
			attackAnimTicks = ATTACK_ANIMATION_TICKS;
		} else {
			super.m_7822_(id);
		}
	}

	protected void tickAttackAnimation() {
		if (attackAnimTicks > 0) {
			attackAnimTicks--;
		}
	}

	/**
	 * The animation and sweep particle come before the inherited attack, so they show even if the
	 * hit fails.
	 */
	@Override
	public boolean m_7327_(Entity target) {
		triggerAttackAnimation();
		if (m_9236_() instanceof ServerLevel server) {
			// a sweep just in front of him
			Vec3 front = m_20182_().m_82549_(m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(1.6));
			server.m_8767_(ParticleTypes.f_123766_, front.f_82479_, m_20186_() + 1.2, front.f_82481_, 1, 0.1, 0.1, 0.1, 0);
		}
		return super.m_7327_(target);
	}

	// ---------------------------------------------------------------- 覇王色覇気

	/** Starts the awakening cinematic. */
	public void startAwakening() {
		// Calling this mid-cinematic restarts it from t = 0.
		awakenTicks = AWAKEN_TICKS;
	}

	private void tickAwakening(ServerLevel server) {
		// t counts up from 0 to 41 as awakenTicks counts down; the awaken animation fires at t = 2
		// and the plain haki ring at t = 16.
		int t = AWAKEN_TICKS - awakenTicks;
		awakenTicks--;
		// Navigation is stopped every tick so he stays put for the whole cinematic.
		m_21573_().m_26573_();
		if (t == 2) {
			triggerAnim("action", "awaken");
		}
		if (t == 16) { // the Monarch's presence detonates
			startHaki(false);
			triggerAnim("action", "haki");
			m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 1.5f, 0.6f);
		}
		if (t % 3 == 0) {
			server.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 0.2, m_20189_(), 4, 0.6, 0.1, 0.6, 0.02);
			server.m_8767_(ParticleTypes.f_123745_, m_20185_(), m_20186_() + 1.0, m_20189_(), 3, 0.4, 0.9, 0.4, 0.02);
		}
	}

	/** Starts the expanding haki ring; a strong one adds a second ring and extra particles. */
	private void startHaki(boolean strong) {
		hakiTicks = HAKI_TICKS;
		hakiStrong = strong;
	}

	private void tickHaki(ServerLevel server) {
		if (hakiTicks <= 0) {
			return;
		}
		// Example: a strong ring at t = 4 has radius 1.5 + 4 × 1.6 = 7.9 and points min(32, 12 +
		// 9) = 21, centered 0.49 above his feet; its inner ring has radius about 4.35 and max(12,
		// 10) = 12 points.
		int t = HAKI_TICKS - hakiTicks;
		hakiTicks--;
		Vec3 center = m_20182_().m_82520_(0, 0.25 + t * 0.06, 0);
		double radius = 1.5 + t * (hakiStrong ? 1.6 : 1.3);
		int points = Math.min(32, 12 + (int) (radius * 1.2));
		hakiRing(server, center, radius, points);
		if (hakiStrong) {
			hakiRing(server, center.m_82520_(0, 0.8, 0), radius * 0.55, Math.max(12, points / 2));
			// extra particles scattered along the ring
			for (int i = 0; i < 3; i++) {
				double a = f_19796_.m_188500_() * Math.PI * 2;
				server.m_8767_(ParticleTypes.f_175830_, center.f_82479_ + Math.cos(a) * radius,
						center.f_82480_ + 0.5 + f_19796_.m_188500_(), center.f_82481_ + Math.sin(a) * radius, 4, 0.3, 0.4, 0.3, 0.2);
			}
		}
	}

	/** The 覇気 ring: alternating red and black particles pushed outward and up. */
	public static void hakiRing(ServerLevel server, Vec3 center, double radius, int points) {
		// Half the requested points, but at least 8; 21 gives 10. A random start angle keeps
		// successive rings from lining up.
		int n = Math.max(8, points / 2);
		double phase = server.m_213780_().m_188500_() * Math.PI * 2;
		for (int i = 0; i < n; i++) {
			double a = phase + (Math.PI * 2 * i) / n;
			double cx = Math.cos(a), cy = Math.sin(a);
			DustParticleOptions dust = i % 2 == 0 ? WAVE_RED : WAVE_BLACK;
			// With a count of 0 the three offsets act as a motion vector, so each particle moves
			// 0.6 outward along its angle and 1.0 up, scaled by speed 1.
			server.m_8767_(dust, center.f_82479_ + cx * radius, center.f_82480_, center.f_82481_ + cy * radius, 0,
					cx * 0.6, 1.0, cy * 0.6, 1);
		}
	}

	private void updatePhase() {
		float ratio = m_21223_() / m_21233_();
		// Above 0.66 of max health is phase 1, above 0.33 is phase 2, otherwise phase 3; 390/600 =
		// 0.65 gives phase 2. A large hit can go straight from 1 to 3, which runs onPhaseChange
		// once, with phase 3, so the phase 2 wave is skipped.
		int wanted = ratio > 0.66f ? 1 : ratio > 0.33f ? 2 : 3;
		if (wanted <= phase) {
			return;
		}
		phase = wanted;
		onPhaseChange();
	}

	private void onPhaseChange() {
		if (!(m_9236_() instanceof ServerLevel server)) {
			return;
		}
		// Clearing the windup cancels a charging slash, so any slash that is released uses the
		// phase in effect when it began.
		windupTicks = 0;
		triggerAnim("action", "roar");
		// the awakening: a burst plus a haki surge
		server.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_() + 1.0, m_20189_(), 4, 1.5, 1.0, 1.5, 0);
		server.m_8767_(ParticleTypes.f_235902_, m_20185_(), m_20186_() + 1.2, m_20189_(), 1, 0, 0, 0, 0);
		m_9236_().m_5594_(null, m_20183_(), RTLSounds.ROGER_STEP.get(), SoundSource.HOSTILE, 2.0f, 0.7f);
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 2.0f, 0.8f);
		startHaki(true);
		// haki detonation: knock everything around him away, hurt them
		for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(8),
				e -> e != this && !isRogerSide(e))) {
			// Anything within 8 blocks that is not on his side takes 6 × phase damage: 12 at phase
			// 2 and 18 at phase 3.
			e.m_6469_(m_269291_().m_269333_(this), 6f * phase);
			// Push away from him along the normalized offset, scaled to 1.2, plus 0.55 upward.
			Vec3 kb = e.m_20182_().m_82546_(m_20182_()).m_82541_().m_82490_(1.2).m_82520_(0, 0.55, 0);
			e.m_5997_(kb.f_82479_, kb.f_82480_, kb.f_82481_);
		}
		for (ServerPlayer p : server.m_45976_(ServerPlayer.class, m_20191_().m_82400_(16))) {
			// Spectators and creative players are exempt from the two short effects.
			if (!p.m_5833_() && !p.m_7500_()) {
				p.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, false, false), this);
				p.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 1, false, false), this);
			}
		}
		// These overwrite base values rather than add modifiers; phase 3 gives 0.42 and 36.
		m_21051_(Attributes.f_22279_).m_22100_(0.33 + 0.045 * (phase - 1));
		m_21051_(Attributes.f_22281_).m_22100_(22.0 + 7.0 * (phase - 1));
		// Heals 20 on each phase change.
		m_5634_(20f); // the second wind of the old Monarch
		callCrew(server);
		VoiceLine taunt = phase == 2 ? VoiceLine.ROGER_PHASE_2 : VoiceLine.ROGER_PHASE_3;
		Voices.playAround(this, taunt, 40.0);
	}

	/** Phase 2 calls Rayleigh; phase 3 calls Gabán and two crewmates. */
	private void callCrew(ServerLevel server) {
		// Nothing spawns when the crew game rule is off. Members are spaced evenly around a
		// 4-block circle offset by his yaw, so three members sit a third of a turn apart.
		if (!RTLGameRules.bool(server, RTLGameRules.ROGER_CREW)) {
			return;
		}
		RogerCrewEntity.Variant[] wave = phase == 2
				? new RogerCrewEntity.Variant[]{RogerCrewEntity.Variant.RAYLEIGH}
				: new RogerCrewEntity.Variant[]{
						RogerCrewEntity.Variant.GABAN,
						RogerCrewEntity.Variant.CREWMATE,
						RogerCrewEntity.Variant.CREWMATE};
		for (int i = 0; i < wave.length; i++) {
			RogerCrewEntity crew = RTLEntities.ROGER_CREW.get().m_20615_(server);
			// A failed creation skips that slot; the others keep their positions.
			if (crew == null) {
				continue;
			}
			double angle = Math.PI * 2 * i / wave.length + m_146908_();
			double x = m_20185_() + Math.cos(angle) * 4.0;
			double z = m_20189_() + Math.sin(angle) * 4.0;
			crew.m_7678_(x, m_20186_(), z, m_146908_(), 0);
			// The member is finalized, then given its variant, master, expedition and his current
			// target, and only then added to the level.
			crew.m_6518_(server, server.m_6436_(crew.m_20183_()), MobSpawnType.EVENT, null, null);
			crew.setVariant(wave[i]);
			// dismissCrew later finds members by this master UUID.
			crew.setMaster(m_20148_());
			crew.setExpedition(expeditionId);
			crew.m_6710_(m_5448_());
			server.m_7967_(crew);
			server.m_8767_(ParticleTypes.f_123745_, x, m_20186_() + 1.0, z, 40, 0.4, 0.8, 0.4, 0.05);
		}
	}

	private void dismissCrew() {
		if (!(m_9236_() instanceof ServerLevel server)) {
			return;
		}
		UUID self = m_20148_();
		// Every crew entity the level returns whose master matches is removed through vanish.
		for (RogerCrewEntity crew : server.m_143280_(RTLEntities.ROGER_CREW.get(),
				c -> self.equals(c.getMaster()))) {
			crew.vanish(server);
		}
	}

	// ---------------------------------------------------------------- divine departure

	private void startDivineDeparture() {
		// The caller has already reset slashTimer, so a missing or dead target still costs a full
		// cooldown.
		LivingEntity target = m_5448_();
		if (target == null || !target.m_6084_()) {
			return;
		}
		// aim point at his target; locks in now
		Vec3 dir = target.m_20182_().m_82546_(m_20182_());
		// If the target stands on his exact position, his look vector is used instead, so the
		// locked direction is never near-zero.
		if (dir.m_82556_() < 1.0E-4) {
			dir = m_20154_();
		}
		windupDir = dir.m_82541_();
		windupTicks = RANGED_RELEASE_TICKS;
		triggerAnim("action", "ranged");
		if (m_9236_() instanceof ServerLevel server) {
			Techniques.kamusariCharge(server, this, RANGED_RELEASE_TICKS);
		}
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11887_, SoundSource.HOSTILE, 1.5f, 0.6f);
	}

	private void tickWindup(ServerLevel server) {
		// The decrement comes first, so with 11 windup ticks the release happens on the 11th tick
		// after starting.
		windupTicks--;
		// keeps facing the locked direction the slash will travel along
		Vec3 look = m_20182_().m_82549_(windupDir.m_82490_(4.0)).m_82520_(0, m_20192_(), 0);
		m_21563_().m_24946_(look.f_82479_, look.f_82480_, look.f_82481_);
		// the sword and the whirl gathering behind it
		double yaw = Math.toRadians(f_20883_);
		double bx = m_20185_() - Math.cos(yaw) * 0.6, bz = m_20189_() - Math.sin(yaw) * 0.6;
		server.m_8767_(ParticleTypes.f_123808_, bx, m_20186_() + 1.9, bz, 4, 0.2, 0.3, 0.2, 0.05);
		server.m_8767_(ParticleTypes.f_123797_, bx, m_20186_() + 1.9, bz, 1, 0.1, 0.2, 0.1, 0.02);
		if (windupTicks <= 0) {
			releaseDivineDeparture(server);
		}
	}

	private void releaseDivineDeparture(ServerLevel server) {
		Vec3 dir = windupDir;
		if (dir.m_82556_() < 1.0E-4) {
			return;
		}
		// the swing plays the melee attack animation with the release sounds
		triggerAttackAnimation();
		m_9236_().m_5594_(null, m_20183_(), RTLSounds.ROGER_STEP.get(), SoundSource.HOSTILE, 1.6f, 1.4f);
		m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 2.0f, 0.6f);
		// The phase cannot change mid-windup without cancelling it, so this uses the phase from
		// when the charge began.
		float damage = 10f + 6f * phase; // 16 / 22 / 28
		// the visible slash flies along the locked direction (hits are checked by the walk below)
		Vec3 origin = m_20182_().m_82520_(0, 1.0, 0);
		Techniques.kamusari(server, this, origin.m_82520_(0, 0.6, 0), dir, SLASH_RANGE, 1.3f);
		Set<LivingEntity> struck = new HashSet<>();
		Vec3 impact = null;

		// Particles appear at every 0.5-block step, but hit boxes are checked only on even steps,
		// once per block; each box is 2.8 wide and 3.2 tall. The struck set keeps overlapping
		// boxes from hitting one target twice.
		int steps = (int) (SLASH_RANGE * 2);
		for (int i = 1; i <= steps; i++) {
			Vec3 point = origin.m_82549_(dir.m_82490_(i * 0.5));
			server.m_8767_(i % 2 == 0 ? HAKI_RED : HAKI_BLACK, point.f_82479_, point.f_82480_, point.f_82481_, 2, 0.15, 0.15, 0.15, 0);
			if (i % 2 == 0) {
				AABB box = new AABB(point.m_82520_(-1.4, -1.6, -1.4), point.m_82520_(1.4, 1.6, 1.4));
				for (LivingEntity target : m_9236_().m_6443_(LivingEntity.class, box,
						e -> e != this && !isRogerSide(e) && !struck.contains(e))) {
					struck.add(target);
					target.m_6469_(m_269291_().m_269333_(this), damage);
					target.m_5997_(dir.f_82479_ * 0.6, 0.35, dir.f_82481_ * 0.6);
					// The impact point is the first target struck, one block above its feet.
					if (impact == null) {
						impact = target.m_20182_().m_82520_(0, 1.0, 0);
					}
				}
			}
		}
		// nobody in the way: the impact lands at full range
		if (impact == null) {
			impact = origin.m_82549_(dir.m_82490_(SLASH_RANGE));
		}
		server.m_8767_(ParticleTypes.f_123813_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 2, 0.3, 0.3, 0.3, 0);
		m_9236_().m_6263_(null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0f, 1.2f);

		ScreenFx.impact(server, impact, 7.0f, 1.6f);
	}

	// ---------------------------------------------------------------- gameplay

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (source.m_269533_(DamageTypeTags.f_268738_)) {
			return super.m_6469_(source, amount); // damage with this tag skips the cap
		}
		// With the default 8 and 600 max health, any hit above 48 becomes 48. A rule value of 0 or
		// less turns the cap off, and values above 100 act as 100.
		int capPercent = RTLGameRules.intValue(m_9236_(), RTLGameRules.ROGER_DAMAGE_CAP, 8);
		if (capPercent <= 0) {
			return super.m_6469_(source, amount);
		}
		float capped = Math.min(amount, m_21233_() * Math.min(100, capPercent) / 100f);
		return super.m_6469_(source, capped);
	}

	/**
	 * Runs once when Roger is defeated: stops his slash, haki and awakening,
	 * dismisses his crew and plays the defeat line. Returns false if it has
	 * already run.
	 */
	public boolean onDefeated() {
		if (defeatHandled) {
			return false;
		}
		defeatHandled = true;
		windupTicks = 0;
		hakiTicks = 0;
		awakenTicks = 0;
		dismissCrew();
		Voices.playAround(this, VoiceLine.ROGER_DEFEAT, 48.0);
		if (m_9236_() instanceof ServerLevel server) {
			server.m_8767_(GOLD, m_20185_(), m_20186_() + 1.2, m_20189_(), 40, 1.2, 1.2, 1.2, 0);
		}
		return true;
	}

	@Override
	protected void m_6153_() {
		// Replaces the inherited dying sequence. The counter advances on both sides, but effects
		// and removal happen only on the server and only while he is not yet removed.
		f_20919_++;
		if (!(m_9236_() instanceof ServerLevel server) || m_213877_()) {
			return;
		}
		if (f_20919_ % 4 == 0 && f_20919_ < DEATH_TICKS) {
			server.m_8767_(ParticleTypes.f_123767_, m_20185_(), m_20186_() + 0.8, m_20189_(), 14, 0.3, 0.4, 0.3, 0.45);
			server.m_8767_(GOLD, m_20185_(), m_20186_() + 1.0, m_20189_(), 4, 0.6, 0.8, 0.6, 0);
		}
		// At 40 ticks he plays the finale and removes himself as killed, which also dismisses the
		// crew.
		if (f_20919_ >= DEATH_TICKS) {
			ScreenFx.triumph(server, m_20182_().m_82520_(0, 0.2, 0), 16.0f);
			server.m_8767_(ParticleTypes.f_123747_, m_20185_(), m_20186_() + 1.2, m_20189_(), 1, 0, 0, 0, 0);
			server.m_8767_(ParticleTypes.f_123815_, m_20185_(), m_20186_() + 1.2, m_20189_(), 60, 0.2, 0.2, 0.2, 0.35);
			server.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 1.2, m_20189_(), 40, 0.5, 0.8, 0.5, 0.2);
			m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11930_, SoundSource.HOSTILE, 2.0f, 1.0f);
			m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_11934_, SoundSource.HOSTILE, 2.0f, 1.0f);
			// status byte 60: death particles on clients
			m_9236_().m_7605_(this, (byte) 60);
			m_142687_(RemovalReason.KILLED);
		}
	}

	@Override
	public void m_142687_(RemovalReason reason) {
		// Only on the server: a kill or a discard dismisses the crew. Only a discard clears the
		// expedition's record of him; a kill leaves it untouched here.
		if (!m_9236_().f_46443_ && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED)) {
			dismissCrew();
			if (reason == RemovalReason.DISCARDED) {
				forgetInExpedition(); // despawned: forget him in the expedition
			}
		}
		super.m_142687_(reason);
	}

	private void trackInExpedition() {
		LaughTaleData.Expedition exp = findExpedition();
		// Skipped once the expedition records his defeat, or when no server is reachable.
		if (exp != null && !exp.rogerDefeated && m_20194_() != null) {
			// only track as the expedition's own King — a random one must not be claimed
			if (exp.rogerId == null || exp.rogerId.equals(m_20148_())) {
				RogerFightHandler.trackBoss(LaughTaleData.get(m_20194_()), exp, this);
			}
		}
	}

	private void forgetInExpedition() {
		LaughTaleData.Expedition exp = findExpedition();
		// Clears only when the expedition's recorded id is this entity's UUID; equals on his UUID
		// also handles a null recorded id.
		if (exp != null && m_20194_() != null && !exp.rogerDefeated && m_20148_().equals(exp.rogerId)) {
			LaughTaleData.get(m_20194_()).clearRoger(exp);
		}
	}

	@Override
	protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
		// After the inherited drops, a fixed set drops regardless of looting or whether a player
		// hit him.
		super.m_7472_(source, looting, recentlyHit);
		m_19983_(new ItemStack(RTLItems.ROGER_SWORD.get()));
		m_19983_(new ItemStack(RTLItems.STRAW_HAT.get()));
		m_19983_(new ItemStack(RTLItems.PIRATE_KING_COAT.get()));
		m_19983_(new ItemStack(RTLItems.KINGS_CROWN.get()));
		m_19983_(new ItemStack(RTLItems.ANCIENT_GOBLET.get(), 3));
		m_19983_(new ItemStack(RTLItems.ROGERS_COIN.get(), 16));
		m_19983_(new ItemStack(Items.f_41912_, 12));
	}

	@Override
	protected SoundEvent m_7975_(DamageSource source) {
		return RTLSounds.ROGER_HURT.get();
	}

	@Nullable
	@Override
	protected SoundEvent m_5592_() {
		return RTLSounds.ROGER_DEATH.get();
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		// The phase is stored so a reloaded boss does not replay phase changes; the expedition is
		// written only when set.
		tag.m_128405_("Phase", phase);
		if (expeditionId != null) {
			tag.m_128362_("Expedition", expeditionId);
		}
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// A missing Phase reads as 0 and is raised to 1. When he has a custom name, the boss bar
		// shows it.
		phase = Math.max(1, tag.m_128451_("Phase"));
		expeditionId = tag.m_128403_("Expedition") ? tag.m_128342_("Expedition") : null;
		if (m_8077_()) {
			bossEvent.m_6456_(m_5446_());
		}
	}

	@Nullable
	public LaughTaleData.Expedition findExpedition() {
		// Returns null without an id or a server; otherwise returns whatever the saved data's byId
		// gives for the id.
		if (expeditionId == null || m_20194_() == null) {
			return null;
		}
		return LaughTaleData.get(m_20194_()).byId(expeditionId);
	}

}
