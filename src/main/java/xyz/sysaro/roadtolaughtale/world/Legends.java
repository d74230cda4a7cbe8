/*
 * Builds two fixed tables at class load, crews and legends keyed by id and kept in insertion
 * order, then serves lookups, member lists and chat lines built from them. A legend's bounty,
 * reward and haki bits come from whichever of add, unknown or haki registered it, and a repeated
 * id replaces the earlier entry. In combat, a mob counts as a legend through the id in its
 * RoadToLaughTaleMiniBoss persistent tag. Its haki bits are the table's bits OR-ed with its own
 * RoadToLaughTaleHaki tag. onAttack turns the OBS bit into a chance to dodge, and onHurt turns the
 * ARM bit into reduced damage.
 */
package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.news.Rivals;

/**
 * Les couches légendaires par-dessus les mini-boss de {@link MiniBosses} :
 * prime, récompense, style de coup-signature, tiers de haki et appartenance
 * à un équipage. Le titre d'Empereur suit le {@link Rivals} vivant.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Legends {

    /**
     * Haki tiers are single bits, so they combine with |. For example, ARM | OBS | KING is 7, and
     * adding FUTURE makes 15.
     */
    public static final int ARM = 1;
    public static final int OBS = 2;
    public static final int KING = 4;
    /** Observation avancée : esquive plus fréquente. */
    public static final int FUTURE = 8;

    /** Style du coup-signature d'une légende. */
    public enum Kit {
        /**
         * A null kit, paired with an empty move, marks a legend that has no signature strike.
         */
        SLASH, PUNCH, SHOT, STORM, FLAME, BIND, STOMP, BEAST, POISON, BEAM
    }

    /**
     * The emperor title is not stored here: defaultEmperor is only the fallback handed to
     * Rivals.isEmperor along with the crew id.
     */
    public record Crew(String id, DyeColor flag, boolean defaultEmperor,
                       String captain, boolean peaceful) {
        /** Empereur selon le {@link Rivals}, avec la valeur par défaut de l'équipage. */
        public boolean emperor() {
            return Rivals.isEmperor(id, defaultEmperor);
        }

        /** Nom traduit de l'équipage. */
        public Component name() {
            return Component.m_237115_("roadtolaughtale.crew." + id);
        }
    }

    /**
     * A bounty of 0 comes from unknown() and shows the vague bounty line, while -1 comes from
     * haki() and defers to the mini-boss definition. The reward is kept apart from the bounty so
     * that unknown entries can still pay out.
     */
    public record Legend(String id, String crew, long bounty, long reward,
                         @Nullable Kit kit, int haki, String move) {
        /**
         * True when any bit of h is set, not all of them, so passing a combined mask such as ARM |
         * OBS tests for either tier.
         */
        public boolean has(int h) {
            return (haki & h) != 0;
        }
    }

    /**
     * LinkedHashMap keeps registration order, which crews() returns and members() uses as the tie
     * order between equal bounties.
     */
    private static final Map<String, Crew> CREWS = new LinkedHashMap<>();
    private static final Map<String, Legend> LEGENDS = new LinkedHashMap<>();

    static {
        // couleur du drapeau ; le titre d'Empereur peut changer
        crew("straw_hats", DyeColor.RED, false, "luffy", true);
        crew("red_hair", DyeColor.BROWN, true, "shanks", true);
        crew("blackbeard", DyeColor.BLACK, true, "blackbeard", false);
        crew("big_mom", DyeColor.PINK, true, "big_mom", false);
        crew("beasts", DyeColor.PURPLE, true, "kaido", false);
        crew("whitebeard", DyeColor.WHITE, true, "whitebeard", true);
        crew("roger", DyeColor.YELLOW, false, "roger", true);
        crew("cross_guild", DyeColor.ORANGE, false, "buggy", false);
        crew("heart", DyeColor.YELLOW, false, "law", true);
        crew("worst_generation", DyeColor.GRAY, false, "kid", false);
        crew("marine", DyeColor.LIGHT_BLUE, false, "akainu", false);

        // --- primes ; la récompense en est le dixième ---
        add("straw_hats", "luffy", 3_000_000_000L, Kit.PUNCH, ARM | OBS | KING | FUTURE, "bajrang_gun");
        add("straw_hats", "zoro", 1_111_000_000L, Kit.SLASH, ARM | OBS | KING, "king_of_hell");
        add("straw_hats", "jinbe", 1_100_000_000L, Kit.PUNCH, ARM | OBS, "samehada_shotei");
        add("straw_hats", "sanji", 1_032_000_000L, Kit.FLAME, ARM | OBS, "ifrit_jambe");
        add("straw_hats", "robin", 930_000_000L, Kit.BIND, ARM, "demonio_fleur");
        add("straw_hats", "usopp", 500_000_000L, Kit.SHOT, OBS, "midori_boshi");
        add("straw_hats", "cyborg_franky", 394_000_000L, Kit.BEAM, 0, "radical_beam");
        add("straw_hats", "brook", 383_000_000L, Kit.SLASH, 0, "soul_solid");
        add("straw_hats", "nami", 366_000_000L, Kit.STORM, 0, "zeus_thunder");
        add("straw_hats", "chopper", 1_000L, Kit.BEAST, 0, "kung_fu_point");

        add("red_hair", "shanks", 4_048_900_000L, Kit.SLASH, ARM | OBS | KING | FUTURE, "divine_departure");
        // Registered through unknown(): the bounty is 0, so bountyLine prints the unknown mention,
        // and the number given becomes the reward directly.
        unknown("red_hair", "benn_beckman", 150_000_000L, Kit.SHOT, ARM | OBS, "haki_bullet");
        unknown("red_hair", "lucky_roux", 110_000_000L, Kit.BEAST, ARM, "meat_charge");
        unknown("red_hair", "yasopp", 110_000_000L, Kit.SHOT, ARM | OBS, "chaser_shot");

        add("blackbeard", "blackbeard", 3_996_000_000L, null, ARM, "");
        unknown("blackbeard", "shiryu", 130_000_000L, Kit.SLASH, ARM | OBS, "raiu_cut");
        add("blackbeard", "van_augur", 64_000_000L, Kit.SHOT, OBS, "senriku");
        add("blackbeard", "burgess", 20_000_000L, Kit.PUNCH, ARM, "surge_elbow");
        add("blackbeard", "lafitte", 42_200_000L, Kit.BIND, 0, "hypnosis");
        add("blackbeard", "doc_q", 72_000_000L, Kit.POISON, 0, "sickness");
        unknown("blackbeard", "catarina_devon", 60_000_000L, Kit.BEAST, 0, "kyubi_bite");
        unknown("blackbeard", "sanjuan_wolf", 80_000_000L, Kit.STOMP, 0, "giant_stomp");
        unknown("blackbeard", "avalo_pizarro", 70_000_000L, Kit.STOMP, 0, "island_fist");
        unknown("blackbeard", "vasco_shot", 20_000_000L, null, 0, "");

        add("big_mom", "big_mom", 4_388_000_000L, Kit.STORM, ARM | OBS | KING, "ikoku");
        add("big_mom", "katakuri", 1_057_000_000L, Kit.BIND, ARM | OBS | KING | FUTURE, "zan_giri_mochi");
        add("big_mom", "smoothie", 932_000_000L, Kit.SLASH, ARM, "juice_slash");
        add("big_mom", "cracker", 860_000_000L, null, ARM, "");
        add("big_mom", "perospero", 700_000_000L, Kit.BIND, ARM, "candy_maiden");
        add("big_mom", "oven", 300_000_000L, Kit.FLAME, ARM, "heat_denassi");
        add("big_mom", "daifuku", 300_000_000L, Kit.SLASH, ARM, "genie_slash");

        add("beasts", "kaido", 4_611_100_000L, null, ARM | OBS | KING, "");
        add("beasts", "king", 1_390_000_000L, null, ARM | OBS, "");
        add("beasts", "queen", 1_320_000_000L, null, ARM, "");
        add("beasts", "jack", 1_000_000_000L, null, ARM, "");
        add("beasts", "whos_who", 546_000_000L, Kit.SHOT, ARM | OBS, "fang_pistol");
        add("beasts", "ulti", 400_000_000L, Kit.BEAST, ARM, "ul_zugan");
        add("beasts", "page_one", 290_000_000L, Kit.BEAST, ARM, "spino_bite");

        add("cross_guild", "mihawk", 3_590_000_000L, Kit.SLASH, ARM | OBS, "black_blade");
        add("cross_guild", "buggy", 15_000_000L, null, 0, "");
        add("cross_guild", "crocodile", 81_000_000L, null, 0, "");

        add("whitebeard", "whitebeard", 5_046_000_000L, null, ARM | OBS | KING, "");
        add("whitebeard", "marco", 1_374_000_000L, Kit.BEAST, ARM | OBS, "phoenix_fly");
        add("whitebeard", "ace", 550_000_000L, Kit.FLAME, ARM | OBS | KING, "dai_enkei");
        add("whitebeard", "jozu", 400_000_000L, Kit.PUNCH, ARM, "brilliant_punk");
        add("whitebeard", "vista", 440_000_000L, Kit.SLASH, ARM | OBS, "rose_slash");

        add("roger", "roger", 5_564_800_000L, null, ARM | OBS | KING, "");
        add("roger", "rayleigh", 1_800_000_000L, Kit.SLASH, ARM | OBS | KING, "dark_king_cut");
        add("roger", "gaban", 1_200_000_000L, Kit.SLASH, ARM | OBS, "axe_dance");

        add("heart", "law", 3_000_000_000L, Kit.BIND, ARM | OBS, "gamma_knife");
        add("heart", "bepo", 500L, Kit.BEAST, ARM, "sulong_kick");
        add("heart", "jean_bart", 15_000_000L, Kit.PUNCH, ARM, "heavy_slam");

        add("worst_generation", "kid", 3_000_000_000L, Kit.BEAM, ARM | OBS | KING, "damned_punk");

        // sans équipage
        add("", "doflamingo", 340_000_000L, null, ARM | OBS | KING, "");
        add("", "gecko_moria", 320_000_000L, null, 0, "");
        add("", "caesar_clown", 300_000_000L, null, 0, "");
        add("", "bellamy", 55_000_000L, null, 0, "");
        add("", "foxy", 24_000_000L, null, 0, "");
        add("", "mr_3", 24_000_000L, null, 0, "");
        add("", "arlong", 20_000_000L, null, 0, "");
        add("", "don_krieg", 17_000_000L, null, 0, "");
        add("", "kuro", 16_000_000L, null, 0, "");
        add("", "mr_5", 10_000_000L, null, 0, "");
        add("", "higuma", 8_000_000L, null, 0, "");

        // haki seul, sans prime propre
        haki("eneru", OBS);
        haki("satori", OBS);
        haki("shura", OBS);
        haki("gedatsu", OBS);
        haki("ohm", OBS);
        haki("vergo", ARM);
        haki("smoker", ARM);
        haki("onigumo", ARM);
        haki("akainu", ARM | OBS);
        haki("kizaru", ARM | OBS);
        haki("aokiji", ARM | OBS);
        haki("fujitora", ARM | OBS);
        haki("garp", ARM | OBS | KING);
        haki("sengoku", ARM | OBS | KING);
    }

    /**
     * The crew id is used both as the map key and as the record's id, so a legend's crew string
     * must match it exactly to be found by crewOf and members.
     */
    private static void crew(String id, DyeColor flag, boolean emp, String cap, boolean peaceful) {
        CREWS.put(id, new Crew(id, flag, emp, cap, peaceful));
    }

    /**
     * The reward is a tenth of the bounty by integer division. For example, luffy's 3 000 000 000
     * gives 300 000 000, and chopper's 1 000 gives 100, which reward() then raises to 1 000.
     */
    private static void add(String crew, String id, long canonReal, @Nullable Kit kit, int haki, String move) {
        LEGENDS.put(id, new Legend(id, crew, canonReal, canonReal / 10L, kit, haki, move));
    }

    private static void unknown(String crew, String id, long reward, @Nullable Kit kit, int haki, String move) {
        LEGENDS.put(id, new Legend(id, crew, 0L, reward, kit, haki, move));
    }

    /**
     * Both bounty and reward are -1: bounty() falls back to def.berries() and reward() returns the
     * 1 000 floor. matches() tests the whole id against the list, so ids named there get the
     * "marine" crew, which exists in CREWS, and all others get no crew.
     */
    private static void haki(String id, int haki) {
        // prime -1 : la prime du Def est utilisée
        LEGENDS.put(id, new Legend(id, id.matches("akainu|kizaru|aokiji|fujitora|garp|sengoku|smoker|onigumo|vergo") ? "marine" : "", -1L, -1L, null, haki, ""));
    }

    private Legends() {
    }

    // ------------------------------------------------------------------
    // Lecture
    // ------------------------------------------------------------------

    @Nullable
    public static Legend of(String id) {
        return LEGENDS.get(id);
    }

    @Nullable
    public static Crew crew(String id) {
        return CREWS.get(id);
    }

    public static List<Crew> crews() {
        // Returns an unmodifiable snapshot in registration order, so callers cannot alter the
        // table.
        return List.copyOf(CREWS.values());
    }

    @Nullable
    public static Crew crewOf(String legend) {
        Legend one = LEGENDS.get(legend);

        // An empty crew string means no crew, and null is returned without looking up an empty
        // key.
        return one == null || one.crew.isEmpty() ? null : CREWS.get(one.crew);
    }

    /** Membres, capitaine d'abord puis prime décroissante. */
    public static List<Legend> members(String crew) {
        // Scans every legend and keeps those whose crew string equals the argument. Passing ""
        // therefore lists the crewless legends, and for them known is null.
        List<Legend> list = new ArrayList<>();
        Crew known = CREWS.get(crew);
        for (Legend one : LEGENDS.values()) {
            if (one.crew.equals(crew)) {
                list.add(one);
            }
        }

        list.sort((a, b) -> {
            boolean ca = known != null && a.id.equals(known.captain);
            boolean cb = known != null && b.id.equals(known.captain);

            // The captain sorts before everyone else, and the rest sort by bounty from highest to
            // lowest. List.sort is stable, so red_hair lists shanks first and then its three
            // bounty-0 members in registration order. Haki-only entries at -1 sort last.
            return ca != cb ? (ca ? -1 : 1) : Long.compare(b.bounty, a.bounty);
        });

        return list;
    }

    public static boolean has(String id, int haki) {
        Legend one = LEGENDS.get(id);

        return one != null && one.has(haki);
    }

    /** Prime de la légende, ou celle du Def si elle n'en a pas. */
    public static long bounty(MiniBosses.Def def) {
        Legend one = LEGENDS.get(def.id());

        // A bounty of 0 is kept as 0, so unknown entries stay unknown. Only a missing legend or
        // the -1 marker uses the definition's berries.
        return one == null || one.bounty < 0L ? def.berries() : one.bounty;
    }

    public static long reward(String id) {
        // Ids not in the table pay nothing. Every listed id pays at least 1 000: bepo's 500 bounty
        // gives a reward of 50, which is raised to 1 000, and -1 entries also get 1 000.
        Legend one = LEGENDS.get(id);

        // jamais moins de 1 000
        return one == null ? 0L : Math.max(1000L, one.reward);
    }

    /** Berries formatés façon avis de recherche (espaces, pas de virgules). */
    public static String berries(long amount) {
        // ROOT locale puts a comma between each group of three digits, and the commas are then
        // swapped for spaces, so 3048900000 becomes "3 048 900 000".
        return String.format(Locale.ROOT, "%,d", amount).replace(',', ' ');
    }

    /** "<prime à sa tête : 3 000 000 000 ฿>" ou la mention vague si inconnue. */
    public static Component bountyLine(MiniBosses.Def def) {
        long bounty = bounty(def);

        // Both 0 and any fallback that is not positive take the vague translation. Only a positive
        // amount is formatted.
        return bounty <= 0L
                ? Component.m_237115_("roadtolaughtale.legend.bounty.unknown")
                : Component.m_237110_("roadtolaughtale.legend.bounty", berries(bounty));
    }

    /** Ligne listant les tiers de haki possédés, null sans haki. */
    @Nullable
    public static Component hakiLine(String id) {
        Legend one = LEGENDS.get(id);
        // FUTURE is masked out, so a legend with only that bit gets no line.
        if (one == null || (one.haki & (ARM | OBS | KING)) == 0) {
            return null;
        }

        MutableComponent list = Component.m_237119_();
        boolean first = true;
        // Fixed order arm, obs, king, with ", " placed only between tiers that are present. For
        // luffy this gives the three keys arm, obs and king, and for robin just arm.
        for (int tier : new int[]{ARM, OBS, KING}) {
            if (one.has(tier)) {
                if (!first) {
                    list.m_130946_(", ");
                }
                list.m_7220_(Component.m_237115_("roadtolaughtale.legend.haki." + (tier == ARM ? "arm" : tier == OBS ? "obs" : "king")));
                first = false;
            }
        }

        return Component.m_237110_("roadtolaughtale.legend.haki", list);
    }

    // ------------------------------------------------------------------
    // Styles au combat (lus aux tags du mob)
    // ------------------------------------------------------------------

    @Nullable
    private static Legend legend(LivingEntity entity) {
        String id = entity.getPersistentData().m_128461_("RoadToLaughTaleMiniBoss");

        // A mob without the tag has an empty id, which is treated as not being a legend.
        return id.isEmpty() ? null : LEGENDS.get(id);
    }

    private static int hakiOf(LivingEntity entity) {
        Legend one = legend(entity);

        // Works even for mobs that are not legends, since the per-entity tag alone can grant
        // tiers, and both sources are OR-ed together.
        return (one == null ? 0 : one.haki) | entity.getPersistentData().m_128451_("RoadToLaughTaleHaki");
    }

    /**
     * Observation : chance d'esquiver une attaque (20 %, 33 % avec FUTURE),
     * avec un pas de côté.
     */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        // Effects and particles need the server level, so client-side events are ignored.
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Only a living attacker counts, which excludes environmental damage and the mob hurting
        // itself.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }

        int haki = hakiOf(victim);
        if ((haki & OBS) == 0) {
            return;
        }

        float chance = victim.m_217043_().m_188501_();
        // The random float in [0, 1) dodges when it falls below the threshold, which gives 20 %
        // with OBS and 33 % with FUTURE as well. FUTURE without OBS never dodges, since the OBS
        // check returns first.
        if (chance >= ((haki & FUTURE) != 0 ? 0.33f : 0.20f)) {
            return;
        }

        // Cancelling the attack event stops the hit before any damage, so onHurt never runs for a
        // dodged blow.
        event.setCanceled(true);

        // pas de côté perpendiculaire à la ligne attaquant-victime
        Vec3 line = victim.m_20182_().m_82546_(attacker.m_20182_());
        // Rotating the horizontal attacker-to-victim offset by a quarter turn, (x, z) to (-z, x),
        // gives a sideways direction on the ground plane.
        Vec3 side = new Vec3(-line.f_82481_, 0.0, line.f_82479_);
        // When the attacker is almost straight above or below, the offset has no usable direction,
        // so the push is skipped but the dodge still stands.
        if (side.m_82556_() > 1.0e-4) {
            // The sideways push is normalized to a length of 0.7, sent randomly to the left or
            // right, with a small 0.05 lift.
            side = side.m_82541_().m_82490_(victim.m_217043_().m_188499_() ? 0.7 : -0.7);
            victim.m_5997_(side.f_82479_, 0.05, side.f_82481_);
            victim.f_19864_ = true;
        }

        level.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.8,
                victim.m_20189_(), 6, 0.3, 0.2, 0.3, 0.02);
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_12315_, SoundSource.HOSTILE, 1.0f, 1.5f);

        // Only a player attacker is told about the dodge, with the mob's name shown in gray.
        if (attacker instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.legend.dodge", victim.m_5446_()).m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Armement : 16 % de dégâts en moins, sauf pour les dégâts du tag exclu. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();

        // The damage keeps 84 % of its value, so 10 becomes 8.4. Sources in the excluded damage
        // tag bypass the reduction entirely.
        if ((hakiOf(victim) & ARM) != 0 && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setAmount(event.getAmount() * 0.84f);
        }
    }
}
