package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.fx.Vfx;

/**
 * <b>Form progression</b> — a captain transforms at set health thresholds: its actions are held while
 * the shift plays out, then it swaps into a bigger or stronger form with its own model, texture,
 * stat bumps and effects.
 */
public final class Forms {
    // Effect flags a form can layer onto its transformation.
    public static final int ROAR = 1, THUNDER = 2, FLAMES = 4, DARK = 8, DRUMS = 16, GIANT = 32;

    /**
     * One form of a captain. {@code scale} sizes the body and {@code below} is the health fraction at
     * which the form triggers; {@code damage/speed/armor} are stat bumps; {@code tint} colours the
     * effects; {@code flags} layer on the effects; {@code model}/{@code texture} are the form's body,
     * or {@code null} when it keeps the base body.
     */
    public record Form(String captain, String id, float scale, float below, float damage, float speed, float armor,
            Vfx.Tint tint, int flags, @Nullable ResourceLocation model, @Nullable ResourceLocation texture) {
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        /** Lang key for the transformation's name. */
        public String key() {
            return "roadtolaughtale.form." + captain + "." + id;
        }
    }

    /**
     * Insertion order is kept, and each captain's list holds its forms in the order they are
     * entered.
     */
    private static final Map<String, List<Form>> FORMS = new LinkedHashMap<>();
    private static final String BUSY = "RoadToLaughTaleMoveUntil";

    static {
        // The flags value is a sum of the effect flags. 5 is ROAR with FLAMES, 33 is ROAR with
        // GIANT, 40 is DARK with GIANT, and 0 means no extra effects.
        add("luffy", "gear4", 1.55, 0.66, 0.35, 0.1, 4.0, Vfx.Tint.HAKI, 5);
        add("luffy", "gear5", 1.2, 0.33, 0.6, 0.25, 4.0, Vfx.Tint.WHITE, 16);
        add("zoro", "asura", 1.1, 0.4, 0.5, 0.1, 2.0, Vfx.Tint.DARK, 8);
        add("sanji", "ifrit", 1.0, 0.5, 0.4, 0.3, 0.0, Vfx.Tint.BLUE_FLAME, 4);
        add("chopper", "monster", 5.0, 0.6, 1.5, -0.1, 6.0, Vfx.Tint.PINK, 33);
        add("robin", "demonio", 2.4, 0.45, 0.5, 0.0, 4.0, Vfx.Tint.DARK, 40);
        add("kaido", "hybrid", 1.12, 0.6, 0.4, 0.15, 4.0, Vfx.Tint.KAIDO, 3);
        add("king", "pteranodon", 1.1, 0.6, 0.3, 0.3, 0.0, Vfx.Tint.FLAME, 5);
        add("queen", "brachio", 1.15, 0.6, 0.3, 0.0, 4.0, Vfx.Tint.STEEL, 1);
        add("jack", "mammoth", 1.2, 0.6, 0.4, 0.0, 6.0, Vfx.Tint.SAND, 33);
        add("ulti", "pachy", 1.25, 0.6, 0.35, 0.15, 2.0, Vfx.Tint.HAKI, 1);
        add("page_one", "spino", 1.3, 0.6, 0.35, 0.1, 2.0, Vfx.Tint.BLOOD, 1);
        add("whos_who", "sabertooth", 1.15, 0.6, 0.35, 0.25, 0.0, Vfx.Tint.GOLD, 1);
        // The only entry without its own body, so it grows but keeps the base model and texture.
        add("smoothie", "giant", 1.5, 0.6, 0.3, 0.0, 2.0, Vfx.Tint.PINK, 32, false);
        add("sengoku", "buddha", 2.4, 0.6, 0.6, -0.1, 8.0, Vfx.Tint.GOLD, 32);
        add("akainu", "magma", 1.05, 0.6, 0.4, 0.0, 4.0, Vfx.Tint.MAGMA, 4);
        add("kizaru", "light", 1.0, 0.6, 0.3, 0.5, 0.0, Vfx.Tint.LIGHT, 0);
        add("aokiji", "ice", 1.0, 0.6, 0.3, 0.0, 8.0, Vfx.Tint.ICE, 0);
        add("smoker", "smoke", 1.0, 0.6, 0.2, 0.3, 4.0, Vfx.Tint.WHITE, 0);
        add("vergo", "armament", 1.0, 0.6, 0.4, 0.0, 10.0, Vfx.Tint.HAKI, 8);
        add("magellan", "venom", 1.3, 0.4, 0.5, 0.0, 2.0, Vfx.Tint.BLOOD, 8);
        add("eneru", "amaru", 2.3, 0.4, 0.6, 0.0, 4.0, Vfx.Tint.THUNDER, 34);
        add("hody_jones", "overdose", 1.3, 0.6, 0.5, 0.2, 2.0, Vfx.Tint.BLOOD, 1);
        add("gecko_moria", "asgard", 1.6, 0.35, 0.6, -0.15, 6.0, Vfx.Tint.DARK, 40);
        add("caesar_clown", "shinokuni", 1.6, 0.4, 0.4, 0.0, 2.0, Vfx.Tint.GRAVITY, 40);
        add("crocodile", "sand", 1.0, 0.6, 0.3, 0.2, 4.0, Vfx.Tint.SAND, 0);
        add("catarina_devon", "kitsune", 1.15, 0.6, 0.35, 0.25, 0.0, Vfx.Tint.BLUE_FLAME, 1);
        add("kid", "punk", 1.1, 0.6, 0.4, 0.0, 4.0, Vfx.Tint.GRAVITY, 0);
        add("mr_3", "champion", 1.5, 0.6, 0.5, 0.0, 8.0, Vfx.Tint.WHITE, 0);
    }

    /** Seeds a form with its own body (model and texture named after the captain and form). */
    private static void add(String captain, String id, double scale, double below, double damage, double speed,
            double armor, Vfx.Tint tint, int flags) {
        add(captain, id, scale, below, damage, speed, armor, tint, flags, true);
    }

    /** Seeds a form; without {@code body} the form keeps the captain's base model and texture. */
    private static void add(String captain, String id, double scale, double below, double damage, double speed,
            double armor, Vfx.Tint tint, int flags, boolean body) {
        // These resolve to paths such as geo/captain/luffy_gear4.geo.json and
        // textures/entity/captain/luffy_gear4.png.
        ResourceLocation model = body ? RoadToLaughTale.id("geo/captain/" + captain + "_" + id + ".geo.json") : null;
        ResourceLocation texture = body ? RoadToLaughTale.id("textures/entity/captain/" + captain + "_" + id + ".png")
                : null;
        FORMS.computeIfAbsent(captain, c -> new ArrayList<>())
                .add(new Form(captain, id, (float) scale, (float) below, (float) damage, (float) speed, (float) armor,
                        tint, flags, model, texture));
    }

    private Forms() {}

    public static List<Form> of(String captain) {
        // Unknown captains get an empty list. Known ones get the stored list itself, not a copy.
        return FORMS.getOrDefault(captain, List.of());
    }

    public static Set<String> captains() {
        return FORMS.keySet();
    }

    /** True while the boss is mid-transformation. */
    public static boolean shifting(LivingEntity boss) {
        return boss instanceof CaptainEntity c && c.shifting();
    }

    @Nullable
    public static Form get(String captain, int index) {
        List<Form> forms = FORMS.get(captain);
        // Indices are 1-based. 0 (the base body), negatives and anything past the list give null.
        return forms == null || index < 1 || index > forms.size() ? null : forms.get(index - 1);
    }

    /** Next form due at current health? Transform once. Call from the boss tick. */
    public static void tick(ServerLevel level, CaptainEntity boss) {
        // A captain with no forms has no entry, so null here means it never transforms.
        List<Form> forms = FORMS.get(boss.getVariant().getId());
        int now = boss.getForm();
        // forms.get(now) is the next form because getForm is 0 for the base body and N after the
        // Nth form, so now >= size means every form is spent.
        if (forms == null || now >= forms.size() || !boss.m_6084_() || BossMoves.busy(boss)) {
            return;
        }
        // A boss only transforms while it has a living target.
        LivingEntity target = boss.m_5448_();
        if (target == null || !target.m_6084_()) {
            return;
        }
        // The form index only advances in burst, build ticks after the charge starts, so this
        // check keeps passing through the whole charge. Only one form is entered per call. With
        // 400 max health and below 0.66, it fires at 264 or less.
        if (boss.m_21223_() <= boss.m_21233_() * forms.get(now).below()) {
            transform(level, boss, now + 1);
        }
    }

    /**
     * Transform now — into {@code form} 1..N — regardless of health: a charge-up, then the burst that
     * applies the form. Returns false if the boss has no such form or is dead.
     */
    public static boolean transform(ServerLevel level, CaptainEntity boss, int form) {
        Form into = get(boss.getVariant().getId(), form);
        if (into == null || !boss.m_6084_()) {
            return false;
        }
        // Drum forms charge for 44 ticks instead of 30 to fit eight beats.
        int build = into.has(DRUMS) ? 44 : 30;
        Vfx.Tint tint = into.tint();

        // === The charge: seal the boss's actions and hold the pose ===
        boss.getPersistentData().m_128356_(BUSY, level.m_46467_() + build + 30L);
        boss.shift(build + 24);
        Techniques.hold(boss, build + 18);
        Techniques.act(boss, CaptainEntity.Act.ROAR);

        Component name = Component.m_237115_(into.key());
        for (ServerPlayer player : level.m_6907_()) {
            double distSq = player.m_20280_(boss);
            // Squared distances avoid a square root: 72 blocks for the title, 48 for the focus,
            // bars and vignette.
            if (distSq < 72 * 72) {
                Vfx.title(player, name, boss.m_5446_(), tint.glow(), build + 60);
            }
            if (distSq < 48 * 48) {
                // Dark forms fade to black, all others to white.
                Vfx.focus(player, into.has(DARK) ? 0 : 0xFFFFFF, 0.9f, build);
                Vfx.bars(player, build + 50);
                ScreenFx.vignette(player, 0.75f, build + 12);
            }
        }
        float s = Techniques.size(boss);
        Vec3 up = new Vec3(0, 1, 0);
        // Aura and bolts swelling up to the burst.
        Vfx.aura(level, boss, 1.5f, 1.1f, 2, tint, build, auraFlags(into));
        Vfx.boltsOn(level, boss, 6, 1.0f, tint, build);
        Techniques.sound(level, boss.m_20182_(), SoundEvents.f_215772_, 4.0f, 0.7f);
        Techniques.sound(level, boss.m_20182_(), SoundEvents.f_11737_, 4.0f, 1.4f);
        // Pulses spread over the charge; drum forms get twice as many, as drum beats with tremor rings.
        int beats = into.has(DRUMS) ? 8 : 4;
        for (int i = 0; i < beats; i++) {
            // The lambda needs an effectively final copy of the loop counter.
            int beat = i;
            // Integer division spreads the beats across the charge. With build 30 and 4 beats they
            // land at 0, 7, 15 and 22; with build 44 and 8 beats at 0, 5, 11, 16, 22, 27, 33 and
            // 38.
            Techniques.after(level, i * build / beats, () -> {
                // The boss can die during the charge, so every delayed effect checks again.
                if (!boss.m_6084_()) {
                    return;
                }
                Vec3 at = Techniques.chest(boss);
                Vfx.ring(level, at, up, 9f * s, 1.0f * s, 0.5f, tint, 7);
                if (into.has(DRUMS)) {
                    // Every fourth drum beat (0 and 4) is pitched lower to mark the bar.
                    Techniques.sound(level, at, SoundEvents.f_12208_.m_203334_(), 5.0f, beat % 4 == 0 ? 0.6f : 0.9f);
                    Vfx.ring(level, boss.m_20182_().m_82520_(0, 0.2, 0), up, 0.5f, 6f + beat, 0.6f, Vfx.Tint.WHITE, 8);
                } else {
                    // Pitch climbs with each beat, from 0.7 up to 1.075 over four beats.
                    Techniques.sound(level, at, SoundEvents.f_215762_, 5.0f, 0.7f + beat * 0.5f / beats);
                }
                Techniques.shake(level, at, 30, 0.8f + beat * 0.15f, 6);
            });
        }
        Techniques.after(level, build / 2, () -> {
            if (boss.m_6084_()) {
                Vfx.crack(level, boss.m_20182_(), 5.5f * s, 9, 0, 360, 0.8f * s, tint, 130);
            }
        });

        // === The burst, then release the boss ===
        Techniques.after(level, build, () -> burst(level, boss, into, form));
        Techniques.after(level, build + 26, () -> Techniques.rest(boss));
        return true;
    }

    /** Aura flags for a form: dark aura for dark forms, the second flag for thunder or flame forms. */
    private static int auraFlags(Form into) {
        // 16 marks the dark aura and 1 the thunder or flame aura. Both can be set together.
        return (into.has(DARK) ? 16 : 0) | (into.has(THUNDER) || into.has(FLAMES) ? 1 : 0);
    }

    // The burst: applies the form (size, stats, heal), plays the detonation effects and shoves nearby targets away.
    private static void burst(ServerLevel level, CaptainEntity boss, Form into, int form) {
        if (!boss.m_6084_()) {
            return;
        }
        // A grown form must fit: look for room around the boss and clamp the size down to what fits.
        // Shrinks never need room.
        float wanted = into.scale();
        float fit = 0;
        // Forms with a scale of 1.0 or below skip the room search and keep fit at 0.
        if (wanted > 1) {
            // Search rings 1..3 around the boss for a walkable spot with more room, and move him to the best one.
            Vec3 here = boss.m_20182_();
            Vec3 best = here;
            float got = room(level, boss, wanted, here);
            for (int ring = 1; ring <= 3 && got < wanted; ring++)
                for (int k = 0; k < 8 && got < wanted; k++) {
                    // Eight directions 45 degrees apart on rings of radius 1, 2 and 3. The search
                    // stops as soon as a spot fits the full size.
                    double a = k * (Math.PI / 4);
                    Vec3 to = here.m_82520_(Math.cos(a) * ring, 0, Math.sin(a) * ring);
                    if (!standable(level, boss, here, to))
                        continue;
                    float there = room(level, boss, wanted, to);
                    // A spot must win by more than 0.05 before the boss is moved, so near-equal
                    // spots leave him where he is.
                    if (there > got + 0.05f) {
                        got = there;
                        best = to;
                    }
                }
            // best is replaced only with a new vector, so a reference check tells whether a better
            // spot was found.
            if (best != here)
                boss.m_6021_(best.f_82479_, best.f_82480_, best.f_82481_);
            // setForm reads 0 as the full size, so a clamped size is passed only when the best
            // spot still falls short.
            fit = got < wanted ? got : 0;
        }
        boss.setForm(form, fit); // `fit` is the clamped size, 0 when the full size fits
        strengthen(boss, into);
        // Entering a form also heals 10% of max health.
        boss.m_5634_(boss.m_21233_() * 0.10f);
        Vfx.Tint tint = into.tint();
        boolean giant = into.has(GIANT);
        float s = Techniques.size(boss);
        // Caps the blast radii so large bodies don't blow the effects up too far.
        float glare = Math.min(s, 1.4f);
        Vec3 origin = boss.m_20182_();
        Vec3 chest = Techniques.chest(boss);
        Vec3 up = new Vec3(0, 1, 0);

        // === Detonation: dome, shockwave, pillar, sparks, impact frame, bolts ===
        Vfx.dome(level, chest, (into.has(GIANT) ? 9.5f : 7.5f) * glare, 6, tint, 14, 96);
        Vfx.burst(level, chest, (into.has(GIANT) ? 7.0f : 5.5f) * glare, 22, tint, 12);
        Vfx.ring(level, origin.m_82520_(0, 0.3, 0), up, 0.6f, (into.has(GIANT) ? 26f : 16f) * s, 1.6f,
                tint, 16); // ground shockwave ring expanding outward at his feet
        Vfx.pillar(level, origin, 1.0f * glare, 54, tint, 30, into.has(THUNDER) ? 1 : 0);
        Vfx.bolts(level, origin, 12f * s, 12, 1, 0.9f, tint, 30);
        Vfx.sparks(level, chest, null, 120, 1.1f, 360, 0.02f, tint, 30);
        Vfx.crack(level, origin, 8f * s, 12, 0, 360, 1.0f * s, tint, 140); // radial cracks out from his feet
        Vfx.impactFrame(level, chest, 48, tint.glow());
        Techniques.shake(level, origin, 56, into.has(GIANT) ? 4.4f : 3.2f, into.has(GIANT) ? 34 : 22);
        Vfx.aura(level, boss, 1.25f, 1.0f, 1, tint, 30, auraFlags(into));
        Vfx.boltsOn(level, boss, 8, 1.1f, tint, 50);
        Techniques.sound(level, boss.m_20182_(), SoundEvents.f_11913_, 5.0f, 0.6f);
        Techniques.sound(level, boss.m_20182_(), SoundEvents.f_215771_, 4.0f, 0.8f);
        if (into.has(THUNDER)) {
            Vfx.bolts(level, origin, 10f, 9, 2, 1.2f, tint, 34);
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_12090_, 6.0f, 0.7f);
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_12089_, 5.0f, 0.8f);
        }
        if (into.has(ROAR)) {
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_11894_, 5.0f, giant ? 0.6f : 0.85f);
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_12363_, 4.0f, giant ? 0.6f : 0.9f);
        }
        if (into.has(DARK)) {
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_12563_, 3.0f, 0.7f);
        }
        if (into.has(FLAMES)) {
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_11705_, 4.0f, 0.6f);
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_11874_, 4.0f, 0.6f);
        }
        if (into.has(DRUMS)) {
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_12208_.m_203334_(), 6.0f, 0.5f);
            Techniques.sound(level, boss.m_20182_(), SoundEvents.f_12496_, 4.0f, 1.2f);
            // two white rings rising above him
            Vfx.ring(level, chest.m_82520_(0, 3, 0), up, 1.0f, 20f, 1.2f, Vfx.Tint.WHITE, 26);
            Techniques.after(level, 6, () -> Vfx.ring(level, chest.m_82520_(0, 6, 0), up, 1.0f, 14f, 1.0f, Vfx.Tint.WHITE, 26));
        }
        // Shockwave: his target and nearby players (not creative or spectator) are shoved straight out and knocked up.
        double reach = (giant ? 13.0 : 9.0) * s;
        for (LivingEntity near : level.m_6443_(LivingEntity.class,
                boss.m_20191_().m_82400_(reach),
                e -> e != boss && e.m_6084_()
                        && (e == boss.m_5448_() || e instanceof Player p
                                && !p.m_7500_() && !p.m_5833_()))) {
            Vec3 d = new Vec3(near.m_20185_() - origin.f_82479_, 0, near.m_20189_() - origin.f_82481_);
            // The floor of 0.6 keeps the division below finite when a target stands on the origin.
            double dist = Math.max(0.6, d.m_82553_());
            // The query box is square, so its corners reach past the radius. This trims them to a
            // circle.
            if (dist > reach)
                continue;
            // Horizontal push falls off with distance. The factor is about 1.5 close in and 1.5 ×
            // (1 − 1/1.4) ≈ 0.43 at the edge of reach.
            Vec3 push = d.m_82490_(1.5 * (1.0 - dist / (reach * 1.4)) / dist);
            near.m_5997_(push.f_82479_, 0.55, push.f_82481_);
            near.f_19864_ = true;
            if (near instanceof ServerPlayer v) {
                Vfx.invert(v, 3);
                ScreenFx.flash(v, tint.glow(), 0.5f, 10);
            }
        }
    }

    /**
     * The largest scale from {@code wanted} down to 1.0, in 20 steps, whose body fits at {@code pos}
     * against the real collision; 1.0 when none does. The probe mirrors the bounding box of the
     * variant-scaled boss grown by that factor.
     */
    private static float room(ServerLevel level, CaptainEntity boss, float wanted, Vec3 pos) {
        EntityDimensions raw = boss.m_6095_().m_20680_().m_20388_(boss.getVariant().scale());
        int steps = 20;
        for (int i = 0; i <= steps; i++) {
            // The scale steps down linearly from wanted to 1.0. For wanted 5.0 that is 5.0, 4.8,
            // 4.6 and so on down to 1.0.
            float k = wanted - (wanted - 1.0f) * i / steps;
            double r = raw.f_20377_ * k * 0.5;
            AABB probe = new AABB(pos.f_82479_ - r, pos.f_82480_, pos.f_82481_ - r,
                    pos.f_82479_ + r, pos.f_82480_ + raw.f_20378_ * k, pos.f_82481_ + r)
                    .m_82406_(1.0E-3); // a hair inside: a box exactly touching a block isn't a collision
            if (!level.m_186434_(boss, probe).iterator().hasNext())
                return k;
        }
        return 1;
    }

    /**
     * Is stepping to {@code to} a sane move — solid floor underneath, and the body not walking into
     * a wall? One probe below the feet for the floor, one swept box for clearance.
     */
    private static boolean standable(ServerLevel level, CaptainEntity boss, Vec3 from, Vec3 to) {
        BlockPos under = BlockPos.m_274561_(to.f_82479_, to.f_82480_ - 0.2, to.f_82481_);
        // An empty collision shape under the spot means no floor there.
        if (level.m_8055_(under).m_60812_(level, under).m_83281_()) {
            return false; // open air — no ground
        }
        // The current box is stretched toward the target, so a wall anywhere along the step blocks
        // it.
        AABB swept = boss.m_20191_()
                .m_82363_(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_)
                .m_82406_(1.0E-3);
        return !level.m_186434_(boss, swept).iterator().hasNext(); // walking into a wall → false
    }

    /**
     * If a grown boss is stuck inside blocks, shrink him to the largest size that fits where he stands.
     * Never grows him, and leaves a form he already fits in untouched.
     */
    public static void refit(CaptainEntity boss) {
        Form form = boss.form();
        // Only forms that grow can get stuck, and refit needs a server level to test collisions.
        if (form == null || form.scale() <= 1.0f || !(boss.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Divides out the variant's own scale to get the form factor alone.
        float now = boss.scale() / boss.getVariant().scale(); // effective form scale
        if (now <= 1.0f) {
            return;
        }
        AABB body = boss.m_20191_().m_82406_(1.0E-3);
        if (!level.m_186434_(boss, body).iterator().hasNext()) {
            return; // he stands whole: leave him be
        }
        // room never returns less than 1.0, so a stuck boss shrinks at most to the base form size.
        float fit = room(level, boss, now, boss.m_20182_()); // never below 1.0
        if (fit < now) {
            boss.setForm(boss.getForm(), fit);
        }
    }

    /** Undo a transformation: back to the base body, stats neutral. */
    public static void revert(CaptainEntity boss) {
        // The form is read before the reset so the effects can use the departing form's tint.
        Form form = boss.form();
        // Form 0 is the base body, so there is nothing to undo.
        if (boss.getForm() == 0) {
            return;
        }
        strengthen(boss, null);
        boss.setForm(0);
        if (boss.m_9236_() instanceof ServerLevel level) {
            Vec3 chest = Techniques.chest(boss);
            Vfx.Tint tint = form == null ? Vfx.Tint.WHITE : form.tint();
            Vfx.burst(level, chest, 4f, 14, tint, 8);
            Vfx.ring(level, boss.m_20182_().m_82520_(0, 0.2, 0), new Vec3(0, 1, 0), 0.4f, 5f, 0.6f, tint, 10);
            level.m_8767_(ParticleTypes.f_123796_, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                    30, 0.6, 0.9, 0.6, 0.03); // smoke puff as the form falls away
            Techniques.sound(level, chest, SoundEvents.f_11937_, 2.0f, 0.8f);
        }
    }

    // A fixed UUID per attribute so each stat bump is one replaceable modifier.
    private static final UUID DAMAGE = UUID.fromString("7c1f3a52-51d0-4e7e-9a0b-3f5d0c2a9e01");
    private static final UUID SPEED = UUID.fromString("7c1f3a52-51d0-4e7e-9a0b-3f5d0c2a9e02");
    private static final UUID ARMOR = UUID.fromString("7c1f3a52-51d0-4e7e-9a0b-3f5d0c2a9e03");

    /** Strengthen the boss to a form's stats (replacing any prior form bump), or revert to neutral. */
    private static void strengthen(CaptainEntity boss, @Nullable Form form) {
        // MULTIPLY_TOTAL makes damage 0.35 into ×1.35 and speed −0.1 into ×0.9. Armor is added
        // flat, so 4.0 means +4.
        modifier(boss, Attributes.f_22281_, DAMAGE, form == null ? 0 : form.damage(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        modifier(boss, Attributes.f_22279_, SPEED, form == null ? 0 : form.speed(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        modifier(boss, Attributes.f_22284_, ARMOR, form == null ? 0 : form.armor(), AttributeModifier.Operation.ADDITION);
    }

    private static void modifier(LivingEntity e, Attribute attr,
            UUID id, double value, AttributeModifier.Operation op) {
        AttributeInstance inst = e.m_21051_(attr);
        if (inst == null) {
            return;
        }
        // Removing by the fixed UUID first means reapplying a form replaces its bump and never
        // stacks.
        inst.m_22120_(id);
        // A zero value only clears the bump. A null form, or a stat of 0 such as ifrit's armor,
        // leaves that attribute unmodified.
        if (value != 0) {
            inst.m_22125_(new AttributeModifier(id, "Road to Laugh Tale form", value, op));
        }
    }
}
