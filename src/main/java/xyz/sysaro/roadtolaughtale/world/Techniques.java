/*
 * Holds a static table that maps captain ids, and "<captain>#<form>" ids for transformations, to
 * lists of named moves, and plays those moves as timed sequences of visuals, sounds and damage.
 * perform picks the next move of the boss's current set in rotation, checks range and line of
 * sight, and passes it to play, which runs one routine per style. Each routine first claims the
 * boss through begin, then schedules its later steps with after, which puts closures on one shared
 * queue. The server tick drains that queue by comparing each task's due tick with its own level's
 * game time. Because steps run later than the call that queued them, each one re-checks that the
 * boss and target are alive and either re-aims or falls back to a stored direction. The public
 * effects-only methods at the end draw visuals and deal no damage.
 */
package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.fx.Vfx;

/** Move sets for every boss, and the scheduled effects that play them. */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Techniques {

    /**
     * Bit flags carried in Move.flags. Each is a distinct power of two, so flags combine with |:
     * BURN | SLOW is 8 | 32 = 40. Move.has tests them one bit at a time.
     */
    public static final int HAKI = 1, UNSEEN = 1 << 1, FREEZE = 1 << 2, BURN = 1 << 3, VENOM = 1 << 4,
                            SLOW = 1 << 5, BLIND = 1 << 6;

    /**
     * Selects which routine play runs. In perform it also sets how far away the target may be: 13
     * blocks for QUAKE, 20 for RUSH, KICK, FLURRY and CLAP, 24 for IAI and PUNCH, and 34 for every
     * other style.
     */
    public enum Style { IAI, GREAT, WIDE, TRIPLE, FLURRY, UNSEEN_CUTS, PUNCH, KICK, BEAM, THUNDER, BLAST, ROOM, QUAKE, SHOT, RUSH, CLAP }

    /**
     * One technique. name becomes the translation key roadtolaughtale.move.<name> shown by card,
     * and tint colours every effect. power multiplies the boss's attack in damage, and flags
     * selects the riders applied by hit and by a few routines directly.
     */
    public record Move(String name, Style style, Vfx.Tint tint, float power, int flags) {
        /**
         * True when any bit of flag is set; for a single-bit flag such as VENOM this is a plain
         * membership test.
         */
        boolean has(int flag) { return (flags & flag) != 0; }
    }

    /**
     * Filled once by the static initializer and only read afterwards. Each value comes from
     * List.of, so callers of of get lists they cannot modify. Every entry holds at least one move,
     * which perform relies on when it takes an index modulo the set size.
     */
    private static final Map<String, List<Move>> MOVES = new HashMap<>();

    /**
     * A second put with the same id would replace the earlier list rather than merge with it.
     */
    private static void put(String id, Move... moves) { MOVES.put(id, List.of(moves)); }

    /**
     * Takes power as a double so the table can use plain literals such as 2.2, then narrows it to
     * the record's float.
     */
    private static Move move(String name, Style style, Vfx.Tint tint, double power, int flags) {
        // The float cast can lose a little precision, so a power written as 2.0 is still compared
        // exactly against 2.0F in beam.
        return new Move(name, style, tint, (float) power, flags);
    }

    static {
        // Base sets are keyed by the bare captain id. Here the flags HAKI | 8 carry the BURN bit,
        // since BURN is 1 << 3, so this punch both crackles with haki and sets victims alight.
        put("luffy",
                move("bajrang_gun", Style.PUNCH, Vfx.Tint.HAKI, 2.2, HAKI | 8));
        // A two-move set alternates through the TAG_NEXT counter in perform: the first successful
        // call plays king_of_hell, the next shishi_sonson, then king_of_hell again.
        put("zoro",
                move("king_of_hell", Style.TRIPLE, Vfx.Tint.ZORO, 2.0, HAKI),
                move("shishi_sonson", Style.IAI, Vfx.Tint.ZORO, 1.8, 0));
        // BURN | 8 sets the same single bit twice, so this move carries BURN alone.
        put("sanji",
                move("ifrit_jambe", Style.KICK, Vfx.Tint.BLUE_FLAME, 1.9, BURN | 8));
        put("jinbe",
                move("samehada_shotei", Style.PUNCH, Vfx.Tint.WATER, 1.8, 0));
        // The literal 32 equals SLOW (1 << 5), so these flags reduce to SLOW alone.
        put("robin",
                move("demonio_fleur", Style.CLAP, Vfx.Tint.PINK, 1.6, SLOW | 32));
        put("usopp",
                move("midori_boshi", Style.SHOT, Vfx.Tint.GAMMA, 1.5, 0));
        put("cyborg_franky",
                move("radical_beam", Style.BEAM, Vfx.Tint.LIGHT, 2.0, 0));
        put("brook",
                move("soul_solid", Style.IAI, Vfx.Tint.SOUL, 1.7, FREEZE));
        put("nami",
                move("zeus_thunder", Style.THUNDER, Vfx.Tint.STORM, 1.7, 0));
        put("chopper",
                move("kung_fu_point", Style.FLURRY, Vfx.Tint.PINK, 1.3, 0));

        // WIDE routes to great with overhead false. The HAKI flag makes card draw a white focus
        // ring, makes aura add bolts and harden the captain, and makes great add bolts along the
        // cut.
        put("shanks",
                move("divine_departure", Style.WIDE, Vfx.Tint.HAKI, 2.4, HAKI));
        put("benn_beckman",
                move("haki_bullet", Style.SHOT, Vfx.Tint.HAKI, 1.8, HAKI));
        put("lucky_roux",
                move("meat_charge", Style.RUSH, Vfx.Tint.FLAME, 1.6, 0));
        put("yasopp",
                move("chaser_shot", Style.SHOT, Vfx.Tint.STEEL, 1.6, 0));

        put("shiryu",
                move("raiu_cut", Style.IAI, Vfx.Tint.STEEL, 1.9, UNSEEN));
        put("van_augur",
                move("senriku", Style.SHOT, Vfx.Tint.STEEL, 1.7, 0));
        put("burgess",
                move("surge_elbow", Style.PUNCH, Vfx.Tint.QUAKE, 1.8, 0));
        // Two element flags, so every victim that hit reaches gets both poison and slowness. blast
        // also adds a particle cloud for VENOM.
        put("doc_q",
                move("sickness", Style.BLAST, Vfx.Tint.POISON, 1.2, VENOM | SLOW));
        put("catarina_devon",
                move("kyubi_bite", Style.RUSH, Vfx.Tint.BLOOD, 1.6, 0));
        put("sanjuan_wolf",
                move("giant_stomp", Style.QUAKE, Vfx.Tint.QUAKE, 1.8, 0));
        put("avalo_pizarro",
                move("island_fist", Style.QUAKE, Vfx.Tint.SAND, 1.8, 0));
        put("vasco_shot",
                move("drunken_flame", Style.BEAM, Vfx.Tint.FLAME, 1.6, BURN));
        // Power 1.0 means this blast deals exactly the boss's attack value in rage and three
        // quarters of it otherwise, before the SLOW and BLIND riders.
        put("lafitte",
                move("hypnosis", Style.BLAST, Vfx.Tint.GRAVITY, 1.0, SLOW | BLIND));

        // With HAKI | BURN the wide sweep both crackles with haki and sets every victim on fire
        // for five seconds.
        put("big_mom",
                move("ikoku", Style.WIDE, Vfx.Tint.FLAME, 2.4, HAKI | BURN),
                move("raitei", Style.THUNDER, Vfx.Tint.STORM, 2.0, 0));
        // For FLURRY moves, flags take effect only in the closing cross-cut, which goes through
        // hit. The light touches call the damage method directly and carry no riders.
        put("katakuri",
                move("zan_giri_mochi", Style.FLURRY, Vfx.Tint.WHITE, 1.9, HAKI | SLOW));
        put("smoothie",
                move("juice_slash", Style.WIDE, Vfx.Tint.PINK, 1.8, SLOW));
        put("cracker",
                move("roll_pretzel", Style.WIDE, Vfx.Tint.SAND, 1.9, HAKI));
        put("perospero",
                move("candy_maiden", Style.BLAST, Vfx.Tint.PINK, 1.5, SLOW));
        put("oven",
                move("heat_denassi", Style.PUNCH, Vfx.Tint.FLAME, 1.8, BURN));
        put("daifuku",
                move("genie_slash", Style.WIDE, Vfx.Tint.ROOM, 1.8, 0));

        put("kaido",
                move("raimei_hakke", Style.PUNCH, Vfx.Tint.KAIDO, 2.5, HAKI),
                move("boro_breath", Style.BEAM, Vfx.Tint.FLAME, 2.2, BURN));
        put("king",
                move("imperial_flame", Style.WIDE, Vfx.Tint.FLAME, 2.0, BURN));
        put("queen",
                move("black_coffee", Style.BEAM, Vfx.Tint.BLOOD, 1.8, 0));
        put("jack",
                move("mammoth_stomp", Style.QUAKE, Vfx.Tint.SAND, 1.9, 0));

        put("whos_who",
                move("fang_pistol", Style.SHOT, Vfx.Tint.STEEL, 1.7, 0));
        put("ulti",
                move("ul_zugan", Style.PUNCH, Vfx.Tint.HAKI, 1.8, HAKI));
        put("page_one",
                move("spino_bite", Style.RUSH, Vfx.Tint.BLOOD, 1.6, 0));

        put("mihawk",
                move("black_blade", Style.GREAT, Vfx.Tint.EMERALD, 2.5, 0));
        put("crocodile",
                move("desert_spada", Style.GREAT, Vfx.Tint.SAND, 1.8, SLOW));
        put("buggy",
                move("bara_bara_festival", Style.FLURRY, Vfx.Tint.STEEL, 1.3, 0));
        // The only ROOM move. room draws the dome and slashes in its own colour, and fires its
        // final shot as a GAMMA copy of this move with no flags.
        put("law",
                move("gamma_knife", Style.ROOM, Vfx.Tint.ROOM, 2.0, 0));
        put("kid",
                move("damned_punk", Style.BEAM, Vfx.Tint.DARK, 2.2, 0));
        put("doflamingo",
                move("goshikito", Style.TRIPLE, Vfx.Tint.WHITE, 2.0, HAKI));
        put("gecko_moria",
                move("brick_bat", Style.BLAST, Vfx.Tint.DARK, 1.6, BLIND));
        put("bellamy",
                move("spring_hopper", Style.PUNCH, Vfx.Tint.STEEL, 1.6, 0));
        put("caesar_clown",
                move("gastanet", Style.BLAST, Vfx.Tint.FLAME, 1.7, BURN));

        put("kizaru",
                move("ama_no_murakumo", Style.GREAT, Vfx.Tint.LIGHT, 2.0, 0));
        // FREEZE raises the victim's frozen ticks to at least 300 and adds slowness through hit.
        // iai also adds snow particles and a sound for this flag.
        put("aokiji",
                move("ice_saber", Style.GREAT, Vfx.Tint.ICE, 2.0, FREEZE));
        put("fujitora",
                move("gravity_blade", Style.WIDE, Vfx.Tint.GRAVITY, 2.0, SLOW));
        put("smoker",
                move("white_launcher", Style.PUNCH, Vfx.Tint.WHITE, 1.6, BLIND));

        put("morgan",
                move("axe_hand", Style.GREAT, Vfx.Tint.STEEL, 1.6, 0));
        put("onigumo",
                move("spider_swords", Style.FLURRY, Vfx.Tint.STEEL, 1.6, 0));

        put("vergo",
                move("oni_take", Style.WIDE, Vfx.Tint.HAKI, 1.9, HAKI));
        put("nezumi",
                move("rat_shot", Style.SHOT, Vfx.Tint.STEEL, 1.2, 0));
        put("jonathan",
                move("justice_fist", Style.PUNCH, Vfx.Tint.STEEL, 1.5, 0));

        put("magellan",
                move("venom_demon", Style.BLAST, Vfx.Tint.POISON, 1.9, VENOM));
        put("eneru",
                move("el_thor", Style.THUNDER, Vfx.Tint.THUNDER, 2.0, 0));

        put("hody_jones",
                move("yabusame", Style.SHOT, Vfx.Tint.WATER, 1.5, 0));
        put("arlong",
                move("shark_on_darts", Style.RUSH, Vfx.Tint.WATER, 1.6, 0));
        put("higuma",
                move("bandit_slash", Style.GREAT, Vfx.Tint.STEEL, 1.3, 0));
        // unseenCuts turns the boss invisible on its own, without consulting flags; iai is the
        // routine that reads UNSEEN.
        put("kuro",
                move("shakushi", Style.UNSEEN_CUTS, Vfx.Tint.STEEL, 1.5, UNSEEN));

        put("don_krieg",
                move("daisenso", Style.QUAKE, Vfx.Tint.FLAME, 1.6, BURN));
        put("mr_5",
                move("nose_fancy_cannon", Style.SHOT, Vfx.Tint.FLAME, 1.5, BURN));
        put("mr_3",
                move("candle_lock", Style.BLAST, Vfx.Tint.WHITE, 1.2, SLOW));
        put("wapol",
                move("baku_baku_shock", Style.SHOT, Vfx.Tint.STEEL, 1.5, 0));
        // Power 0.8 is below the 2.0 threshold in beam, so this beam uses the narrow 0.6 width
        // factor.
        put("foxy",
                move("noro_noro_beam", Style.BEAM, Vfx.Tint.PINK, 0.8, SLOW));
        put("humandrill_king",
                move("humandrill_cut", Style.GREAT, Vfx.Tint.STEEL, 1.7, 0));
        put("s_bear",
                move("ursus_shock", Style.BLAST, Vfx.Tint.QUAKE, 2.0, 0));
        put("redbeard",
                move("sea_splitter", Style.WIDE, Vfx.Tint.STEEL, 1.6, 0));
        put("iron_turtle",
                move("turtle_quake", Style.QUAKE, Vfx.Tint.SAND, 1.6, 0));
        put("dosun",
                move("dosun_hammer", Style.QUAKE, Vfx.Tint.QUAKE, 1.6, 0));
        put("zeo",
                move("kirisame", Style.IAI, Vfx.Tint.WATER, 1.5, UNSEEN));
        put("daruma",
                move("daruma_bite", Style.RUSH, Vfx.Tint.BLOOD, 1.5, 0));
        put("ikaros_much",
                move("ikaros_spear", Style.SHOT, Vfx.Tint.FLAME, 1.5, BURN));
        put("hyouzou",
                move("eight_swords", Style.FLURRY, Vfx.Tint.POISON, 1.6, VENOM));
        put("vander_decken",
                move("mato_mato", Style.SHOT, Vfx.Tint.STEEL, 1.5, 0));
        put("satori",
                move("surprise_balls", Style.SHOT, Vfx.Tint.FLAME, 1.4, BURN));
        put("shura",
                move("heat_javelin", Style.BEAM, Vfx.Tint.FLAME, 1.5, BURN));
        put("gedatsu",
                move("jet_punch", Style.PUNCH, Vfx.Tint.QUAKE, 1.6, 0));
        put("ohm",
                move("eisen_whip", Style.WIDE, Vfx.Tint.STEEL, 1.7, 0));
        put("loki",
                move("ragnir", Style.THUNDER, Vfx.Tint.THUNDER, 2.2, 0));
        // ── Transformation forms, keyed "<captain>#<form>" ───────────────────────────────────────────────────────
        put("luffy#gear4",
                move("kong_gun", Style.PUNCH, Vfx.Tint.HAKI, 2.6, HAKI),
                move("kong_organ", Style.FLURRY, Vfx.Tint.HAKI, 2.2, HAKI));
        // current reads a form set when the captain's present form id matches the part after '#'.
        // A form set fully replaces the base set; it does not add to it.
        put("luffy#gear5",
                move("bajrang_gun", Style.PUNCH, Vfx.Tint.WHITE, 3.0, HAKI),
                move("dawn_whip", Style.WIDE, Vfx.Tint.WHITE, 2.4, HAKI),
                move("gomu_kaminari", Style.THUNDER, Vfx.Tint.THUNDER, 2.4, 0));
        put("zoro#asura",
                move("asura_bakkei", Style.FLURRY, Vfx.Tint.DARK, 2.4, HAKI),
                move("asura_ichibugin", Style.IAI, Vfx.Tint.DARK, 2.6, HAKI));
        put("sanji#ifrit",
                move("boeuf_burst", Style.KICK, Vfx.Tint.BLUE_FLAME, 2.4, BURN),
                move("ifrit_jambe", Style.KICK, Vfx.Tint.BLUE_FLAME, 2.2, BURN));
        put("chopper#monster",
                move("kokutei_palme", Style.PUNCH, Vfx.Tint.PINK, 2.2, 0),
                move("monster_stomp", Style.QUAKE, Vfx.Tint.QUAKE, 2.0, 0));
        put("robin#demonio",
                move("gran_jacuzzi_clutch", Style.CLAP, Vfx.Tint.DARK, 2.3, SLOW));
        // Three moves: under the modulo rotation in perform, a stored counter of 5 selects index
        // 2, boro_breath.
        put("kaido#hybrid",
                move("ragnaraku", Style.GREAT, Vfx.Tint.KAIDO, 2.9, HAKI),
                move("kundali_dragon_swarm", Style.FLURRY, Vfx.Tint.KAIDO, 2.3, HAKI),
                move("boro_breath", Style.BEAM, Vfx.Tint.FLAME, 2.5, BURN));
        put("king#pteranodon",
                move("tankyudon", Style.RUSH, Vfx.Tint.FLAME, 2.3, BURN),
                move("omori_karyudon", Style.BEAM, Vfx.Tint.FLAME, 2.3, BURN));
        put("queen#brachio",
                move("brachio_bomber", Style.QUAKE, Vfx.Tint.QUAKE, 2.2, 0),
                move("black_coffee", Style.BEAM, Vfx.Tint.BLOOD, 2.1, 0));
        put("jack#mammoth",
                move("mammoth_stomp", Style.QUAKE, Vfx.Tint.SAND, 2.3, 0),
                move("trunk_swing", Style.WIDE, Vfx.Tint.SAND, 2.2, 0));
        put("ulti#pachy",
                move("ul_meteor", Style.RUSH, Vfx.Tint.HAKI, 2.3, HAKI),
                move("ul_zugan", Style.PUNCH, Vfx.Tint.HAKI, 2.2, HAKI));
        put("page_one#spino",
                move("spino_bite", Style.RUSH, Vfx.Tint.BLOOD, 2.2, 0));
        put("whos_who#sabertooth",
                move("gazoh", Style.RUSH, Vfx.Tint.GOLD, 2.3, HAKI),
                move("fang_pistol", Style.SHOT, Vfx.Tint.STEEL, 2.0, 0));
        put("smoothie#giant",
                move("juice_slash", Style.WIDE, Vfx.Tint.PINK, 2.3, SLOW));
        // There is no bare sengoku entry, so has("sengoku") is false and current finds moves for
        // this captain only while the buddha form is active.
        put("sengoku#buddha",
                move("buddha_palm", Style.BLAST, Vfx.Tint.GOLD, 2.5, 0),
                move("buddha_stomp", Style.QUAKE, Vfx.Tint.GOLD, 2.3, 0));
        // Also form-only: with no akainu base entry, perform returns false for this captain
        // outside the magma form.
        put("akainu#magma",
                move("dai_funka", Style.PUNCH, Vfx.Tint.MAGMA, 2.6, BURN));
        put("kizaru#light",
                move("yasakani", Style.SHOT, Vfx.Tint.LIGHT, 2.2, 0),
                move("ama_no_murakumo", Style.GREAT, Vfx.Tint.LIGHT, 2.3, 0));
        put("aokiji#ice",
                move("ice_age", Style.QUAKE, Vfx.Tint.ICE, 2.2, FREEZE),
                move("ice_saber", Style.GREAT, Vfx.Tint.ICE, 2.3, FREEZE));
        put("smoker#smoke",
                move("white_blow", Style.PUNCH, Vfx.Tint.WHITE, 2.1, BLIND));
        put("vergo#armament",
                move("oni_take", Style.WIDE, Vfx.Tint.HAKI, 2.5, HAKI));
        put("magellan#venom",
                move("hells_judgement", Style.BLAST, Vfx.Tint.BLOOD, 2.5, VENOM));
        put("eneru#amaru",
                move("raigo", Style.THUNDER, Vfx.Tint.THUNDER, 2.8, 0),
                move("el_thor", Style.THUNDER, Vfx.Tint.THUNDER, 2.4, 0));
        put("hody_jones#overdose",
                move("murasame", Style.SHOT, Vfx.Tint.WATER, 2.1, 0),
                move("yabusame", Style.SHOT, Vfx.Tint.WATER, 2.0, 0));
        put("gecko_moria#asgard",
                move("asgard_crush", Style.QUAKE, Vfx.Tint.DARK, 2.4, BLIND));
        put("caesar_clown#shinokuni",
                move("blue_sword", Style.GREAT, Vfx.Tint.BLUE_FLAME, 2.2, BURN),
                move("gastanet", Style.BLAST, Vfx.Tint.FLAME, 2.1, BURN));
        put("crocodile#sand",
                move("sables_pesado", Style.BLAST, Vfx.Tint.SAND, 2.1, BLIND),
                move("desert_spada", Style.GREAT, Vfx.Tint.SAND, 2.2, SLOW));
        put("catarina_devon#kitsune",
                move("fox_fire", Style.BLAST, Vfx.Tint.BLUE_FLAME, 2.0, BURN),
                move("kyubi_bite", Style.RUSH, Vfx.Tint.BLOOD, 2.1, 0));
        put("kid#punk",
                move("punk_gibson", Style.PUNCH, Vfx.Tint.GRAVITY, 2.6, 0),
                move("damned_punk", Style.BEAM, Vfx.Tint.DARK, 2.4, 0));
        put("mr_3#champion",
                move("champ_fight", Style.FLURRY, Vfx.Tint.WHITE, 1.9, 0));
    }

    /**
     * Only static state; no instances are made.
     */
    private Techniques() {}

    /**
     * True only for ids with a base set; form-only ids such as sengoku give false.
     */
    public static boolean has(String captain) { return MOVES.containsKey(captain); }

    /**
     * Returns the base set or an empty list, never null, so callers can iterate without a null
     * check.
     */
    public static List<Move> of(String captain) { return MOVES.getOrDefault(captain, List.of()); }

    /**
     * Builds the same "<captain>#<form>" key the table uses; an unknown pair gives an empty list.
     */
    public static List<Move> of(String captain, String form) {
        return MOVES.getOrDefault(captain + "#" + form, List.of());
    }

    /** The moves this boss fights with now: their current form's set when one exists, else their base set. */
    @Nullable
    private static List<Move> current(LivingEntity boss, String captain) {
        // Entities that are not CaptainEntity have no form, so they always fall through to the
        // base set.
        if (boss instanceof CaptainEntity cap) {
            // form() may be null, and the next line skips the lookup in that case.
            var form = cap.form();
            // A form with no entry of its own leaves formed null, and the code then falls back to
            // the base set as well.
            List<Move> formed = form == null ? null : MOVES.get(captain + "#" + form.id());
            if (formed != null) return formed;
        }
        // Null when the captain has no base set either; perform treats that as having nothing to
        // play.
        return MOVES.get(captain);
    }

    /**
     * Key in the boss's persistent data under which begin stores the game time at which the
     * running move ends.
     */
    private static final String TAG_BUSY = "RoadToLaughTaleMoveUntil";
    /**
     * Persistent rotation counter. perform reads it, uses it modulo the set size, and writes it
     * back plus one only after a move starts, so a move that is out of range is retried on the
     * next call.
     */
    private static final String TAG_NEXT = "RoadToLaughTaleMoveIndex";

    /* ── One tick scheduler for every delayed effect of every technique. ───────────────────────────────── */

    private static final class Task {
        /**
         * Each task keeps its level because due is compared with that level's own game time, not
         * with a shared clock.
         */
        final ServerLevel level;
        /**
         * An absolute game time, not a delay: after computes it once as the current time plus the
         * requested ticks.
         */
        final long due;
        final Runnable run;

        /**
         * Tasks are created only through after, which supplies due already converted to absolute
         * time.
         */
        Task(ServerLevel level, long due, Runnable run) {
            this.level = level;
            this.due = due;
            this.run = run;
        }
    }

    /**
     * Shared by every boss and every level. Only after adds to it; only onServerTick and
     * onServerStopped remove from it.
     */
    private static final List<Task> QUEUE = new ArrayList<>();
    /**
     * Counts RuntimeExceptions caught in onServerTick. It only increases; nothing here resets it,
     * not even a server stop.
     */
    private static int errors;

    /** How many move tasks have thrown since boot. */
    public static int errors() { return errors; }

    /** Runs {@code run} once the level's game time has advanced by {@code ticks}. */
    static void after(ServerLevel level, int ticks, Runnable run) {
        // A task runs at the first end-of-tick drain where its level's time has reached due.
        // after(level, 0, ...) called from inside a running task therefore waits for the next
        // server tick.
        QUEUE.add(new Task(level, level.m_46467_() + ticks, run));
    }

    /**
     * Dropping the tasks also releases the levels and entities their closures captured.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Queued tasks must not carry over into the next world.
        QUEUE.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase drains, so each task runs once, after the world has ticked. The empty
        // check skips allocating a list on idle ticks.
        if (event.phase != TickEvent.Phase.END || QUEUE.isEmpty()) return;
        // Due tasks are moved out before any of them runs, because a running task can call after
        // and add to QUEUE, which would break an iterator still in use.
        List<Task> due = new ArrayList<>();
        Iterator<Task> it = QUEUE.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            // Tasks from different levels share one queue, and each is tested against its own
            // level's clock. Tasks that are not yet due keep their relative order.
            if (task.level.m_46467_() >= task.due) {
                due.add(task);
                it.remove();
            }
        }
        // Tasks due in the same tick run in insertion order, so steps of one move queued for the
        // same tick run in the order they were scheduled.
        for (Task task : due) {
            try {
                task.run.run();
            } catch (RuntimeException ex) {
                // One failing task must not stop the rest.
                errors++;
                // The exception is logged with its stack trace and the loop moves on. Any later
                // steps the failing task would have queued are never scheduled.
                RoadToLaughTale.LOGGER.error("Technique : erreur", ex);
            }
        }
    }

    /* ── Shared helpers. ───────────────────────────────────────────────────────────────────────────────── */

    static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // With a null player the sound is sent to everyone nearby, including the players the boss
        // is fighting. It plays in the hostile category.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound,
                SoundSource.HOSTILE, volume, pitch);
    }

    /** Horizontal unit vector from one point toward another, or the boss's facing when they overlap. */
    private static Vec3 toward(LivingEntity boss, Vec3 from, Vec3 to) {
        // The vertical difference is dropped, so the direction stays level even when the target
        // stands on a ledge.
        Vec3 d = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_);
        // A squared length below 1.0e-4 means the points are within 0.01 blocks horizontally.
        // Normalising that would give no usable direction, so the boss's current yaw is used
        // instead.
        return d.m_82556_() < 1.0e-4 ? Vec3.m_82498_(0, boss.m_146908_()) : d.m_82541_();
    }

    /**
     * Converts a horizontal direction into a yaw in degrees; face and the slash effects take this
     * yaw.
     */
    private static float yawOf(Vec3 d) {
        // This is atan2(-x, z) in degrees: (0, 0, 1) gives 0, (-1, 0, 0) gives 90 and (1, 0, 0)
        // gives -90. That matches the yaw the code passes to Vec3.m_82498_(0, yaw) elsewhere.
        return (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 180.0 / Math.PI);
    }

    /**
     * Turns the boss instantly, so the effects drawn right after line up with the body.
     */
    private static void face(LivingEntity boss, Vec3 dir) {
        // The yaw is set through the setter and then copied into five more rotation fields, so
        // every one of them agrees with the new heading.
        float yaw = yawOf(dir);
        boss.m_146922_(yaw);
        boss.f_20883_ = yaw;
        boss.f_20885_ = yaw;
        boss.f_19859_ = yaw;
        boss.f_20884_ = yaw;
        boss.f_20886_ = yaw;
    }

    /** Stops the boss's navigation and roots it with heavy slowness. */
    static void hold(LivingEntity boss, int ticks) {
        // Only a Mob has a navigator. Stopping its current path keeps it from walking off while it
        // is rooted.
        if (boss instanceof Mob mob) mob.m_21573_().m_26573_();
        // Slowness at amplifier 10, lasting four ticks longer than asked, so the root outlasts the
        // step that follows it. The two booleans mark the effect ambient and hide its particles.
        boss.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks + 4, 10, true, false));
    }

    static void act(LivingEntity boss, CaptainEntity.Act act) {
        // Does nothing for entities that are not CaptainEntity, so the routines work on any Mob.
        if (boss instanceof CaptainEntity cap) cap.act(act);
    }

    /**
     * The counterpart of act: most routines queue this at the end of their sequence, and it does
     * nothing for other entity types.
     */
    static void rest(LivingEntity boss) {
        if (boss instanceof CaptainEntity cap) cap.rest();
    }

    /** Body scale relative to an ordinary 1.9-block-tall body, clamped to 0.85..1.9; reaches and radii scale by it. */
    static float size(LivingEntity boss) {
        // A 1.9-tall body gives exactly 1. Height 3.8 gives 2.0, which is clamped to 1.9; height
        // 1.0 gives about 0.53, which is raised to 0.85.
        return Mth.m_14036_(boss.m_20206_() / 1.9F, 0.85F, 1.9F);
    }

    /**
     * Used as the anchor for hit sparks, slashes and aim points on both bosses and victims.
     */
    static Vec3 chest(LivingEntity entity) {
        // 62% of the entity's height above its feet, so the point scales with tall and short
        // bodies alike.
        return entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.62, 0);
    }

    /**
     * Every damaging routine starts from this value and then scales it per blow.
     */
    private static float damage(LivingEntity boss, Move move, boolean rage) {
        // Falls back to 8 when the entity has no attack attribute at all.
        double base = boss.m_21051_(Attributes.f_22281_) == null
                ? 8.0 : boss.m_21133_(Attributes.f_22281_);
        // Full value in rage, 75% otherwise: attack 10 and power 2.0 give 20 in rage and 15
        // outside it.
        return (float) (base * move.power * (rage ? 1.0 : 0.75));
    }

    /* ── The name card: announce, then charge. ─────────────────────────────────────────────────────────── */

    private static void card(ServerLevel level, LivingEntity boss, Move move, int charge) {
        // A translatable component, so each client shows the text from its own language files.
        Component name = Component.m_237115_("roadtolaughtale.move." + move.name);
        // Squared distances are compared with squared radii, which avoids a square root per
        // player.
        for (var viewer : level.m_6907_()) {
            // Distance is measured to the boss, so the card follows the caster, not the target.
            double d2 = viewer.m_20280_(boss);
            // The title lasts 30 ticks past the charge, but never less than 46: a charge of 20
            // gives 50.
            if (d2 < 64 * 64) Vfx.title(viewer, name, boss.m_5446_(), move.tint.glow(), Math.max(46, charge + 30));
            // Closer viewers also get the focus ring, letterbox bars and a vignette.
            if (d2 < 40 * 40) {
                // The ring is white when the tint's dark() returns -1 or the move carries HAKI,
                // and black otherwise.
                int ring = move.tint.dark() == -1 || move.has(HAKI) ? 0xFFFFFF : 0x000000;
                Vfx.focus(viewer, ring, 0.75F, charge);
                Vfx.bars(viewer, charge + 26);
                ScreenFx.vignette(viewer, 0.70F, charge + 10);
            }
        }
    }

    /* ── Aura around the boss while it charges. ────────────────────────────────────────────────────────── */

    private static void aura(ServerLevel level, LivingEntity boss, Move move, int ticks) {
        // Called once per move, at the start of the wind-up, with the number of ticks the aura
        // should last.
        boolean haki = move.has(HAKI);
        // Style bits passed to Vfx.aura: 1 for haki moves, and 16 when the tint's dark() returns
        // anything other than -1.
        int style = (haki ? 1 : 0) | (move.tint.dark() != -1 ? 16 : 0);
        // Haki moves pass 2 in this slot where all others pass 1.
        Vfx.aura(level, boss, 1.45f, 1.0f, haki ? 2 : 1, move.tint, ticks, style);
        if (haki) {
            Vfx.boltsOn(level, boss, 6, 1.0f, Vfx.Tint.HAKI, ticks);
            Vfx.bolts(level, boss.m_20182_(), 4.5f * size(boss), 7, 1, 0.8f, Vfx.Tint.HAKI, ticks);
        }
        // Hardening applies only to CaptainEntity bosses, either for haki moves or for variants
        // that Legends.has accepts with argument 1.
        if (boss instanceof CaptainEntity cap && (haki || Legends.has(cap.getVariant().getId(), 1))) cap.harden();
    }

    /**
     * Screen shake for every player in the level within range, stronger the closer they are.
     */
    static void shake(ServerLevel level, Vec3 at, double range, float strength, int ticks) {
        for (var viewer : level.m_6907_()) {
            // The true distance is needed here, because the falloff below is linear in it.
            double distance = Math.sqrt(viewer.m_20238_(at));
            if (distance < range) {
                // near runs from 1 at the centre to 0 at the edge. With range 24, a viewer 12
                // blocks away gets 0.5, so the shake is 0.675 times strength and the punch 0.06
                // times strength.
                float near = (float) (1 - distance / range);
                ScreenFx.shake(viewer, strength * (0.35f + 0.65f * near), ticks);
                // The punch lasts half as long as the shake, but never less than 6 ticks.
                ScreenFx.punch(viewer, 0.12f * strength * near, Math.max(6, ticks / 2));
            }
        }
    }

    /* ── Who gets hit: players not in creative or spectator, and the chosen target; never the boss. ─────── */

    private static boolean valid(LivingEntity boss, LivingEntity target, LivingEntity entity) {
        // Dead entities and the caster are always excluded, so no move can hit its own boss.
        if (!entity.m_6084_() || entity == boss) return false;
        // Any player who can take damage is fair game; other entities only if they are the target.
        return entity instanceof Player player ? !player.m_7500_() && !player.m_5833_() : entity == target;
    }

    /**
     * Area query used by blows centred on a point: punch, kick, blast, quake, thunder, rush, clap
     * and the unseen cuts.
     */
    private static List<LivingEntity> around(ServerLevel level, LivingEntity boss, @Nullable LivingEntity target,
                                              Vec3 center, double radius, double height) {
        // A box whose half-height is height, so height counts both above and below the centre.
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - height, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + height, center.f_82481_ + radius);
        // The box is then narrowed to a vertical cylinder: the horizontal distance from the
        // entity's feet to the centre must be within radius, so the box's corners are dropped.
        return level.m_6443_(LivingEntity.class, box,
                e -> valid(boss, target, e) && flatDistance(e.m_20182_(), center) <= radius);
    }

    /**
     * Ignores y, so reach along the ground does not shrink for targets above or below.
     */
    private static double flatDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Line query for blades and beams: entities within width sideways and height vertically of the
     * segment from from to to.
     */
    private static List<LivingEntity> along(ServerLevel level, LivingEntity boss, @Nullable LivingEntity target,
                                             Vec3 from, Vec3 to, double width, double height) {
        // Broad phase: the box spanning both ends, grown one block beyond width and height, so
        // bodies overlapping the edge still reach the exact test.
        AABB box = new AABB(from, to).m_82377_(width + 1, height + 1, width + 1);
        Vec3 axis = to.m_82546_(from);
        // The floor of 1.0e-3 keeps the division below finite when from and to coincide.
        double length = Math.max(1.0e-3, axis.m_82553_());
        Vec3 dir = axis.m_82490_(1 / length);
        return level.m_6443_(LivingEntity.class, box, e -> {
            if (!valid(boss, target, e)) return false;
            // Measured from the entity's mid-height rather than its feet, so tall and short bodies
            // are tested at their centre.
            Vec3 rel = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0).m_82546_(from);
            // The projection is clamped to the segment's ends, so the test is a capsule: points
            // before from or past to are measured to the nearest end.
            double along = Mth.m_14008_(rel.m_82526_(dir), 0, length);
            Vec3 off = rel.m_82546_(dir.m_82490_(along));
            // Horizontal gap within width plus half the body width, vertical gap within height
            // plus half the body height. For a 0.6-wide, 1.8-tall player with width 1.6 and height
            // 2.4, that allows 1.9 sideways and 3.3 up or down.
            return Math.sqrt(off.f_82479_ * off.f_82479_ + off.f_82481_ * off.f_82481_) <= width + e.m_20205_() * 0.5
                    && Math.abs(off.f_82480_) <= height + e.m_20206_() * 0.5;
        });
    }

    /** One blow with its riders: the damage, the element effects, the shove and the impact effects. */
    private static void hit(ServerLevel level, LivingEntity boss, LivingEntity victim, float damage, Vec3 shove,
                            Move move) {
        victim.f_19802_ = 0; // ignore any remaining invulnerability frames
        // The damage is attributed to the boss through a mob-attack source.
        victim.m_6469_(level.m_269111_().m_269333_(boss), damage);
        // The shove is added to the victim's current motion, not written over it.
        victim.m_5997_(shove.f_82479_, shove.f_82480_, shove.f_82481_);
        // Flagging the victim after the push lets the server send the changed motion to clients.
        victim.f_19864_ = true;
        // Sets the victim on fire for five seconds.
        if (move.has(BURN)) victim.m_20254_(5);
        if (move.has(FREEZE)) {
            // Raises the frozen ticks to at least 300 and never lowers a larger value already
            // there.
            victim.m_146917_(Math.max(victim.m_146888_(), 300));
            victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 3));
        }
        // VENOM gives 140 ticks at amplifier 1, SLOW gives 80 at 2 and BLIND 60 at 0; a move with
        // several flags applies each one in turn. FREEZE's own slowness and SLOW's can both apply
        // to the same victim.
        if (move.has(VENOM)) victim.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 140, 1));
        if (move.has(SLOW)) victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2));
        if (move.has(BLIND)) victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));

        // The impact effects are centred on the victim's chest, whatever the shove direction.
        Vec3 at = chest(victim);
        Vfx.burst(level, at, 2.2f, 12, move.tint, 7);
        // A near-zero shove gives the sparks no direction: null is passed instead of a degenerate
        // vector.
        Vfx.sparks(level, at, shove.m_82556_() < 1.0e-4 ? null : shove, 36, 0.7f, 70, 0.035f, move.tint, 18);
        // Screen effects reach only server players; mobs get only the world effects.
        if (victim instanceof ServerPlayer hurt) {
            Vfx.invert(hurt, 2);
            ScreenFx.shake(hurt, 2.6f, 14);
            ScreenFx.flash(hurt, move.tint.glow(), 0.3f, 8);
        }
    }

    /** Haki lightning around a point, with its crack. */
    private static void hakiCrackle(ServerLevel level, Vec3 at, float reach, int ticks) {
        Vfx.bolts(level, at, reach, 9, 0, 1.1f, Vfx.Tint.HAKI, ticks);
        sound(level, at, SoundEvents.f_12521_, 2.0f, 0.6F);
    }

    /* ── Lifecycle: serialise moves, aim cleanly, and return to neutral. ───────────────────────────────── */

    private static boolean begin(ServerLevel level, LivingEntity boss, int ticks) {
        // Refuses when BossMoves reports the boss busy, which keeps one boss from running two
        // moves at once.
        if (BossMoves.busy(boss)) return false;
        // Stores the absolute game time at which this move ends. Each routine passes its full
        // length: iai out of rage asks for 20 + 22 + 16 = 58 ticks.
        boss.getPersistentData().m_128356_(TAG_BUSY, level.m_46467_() + ticks);
        return true;
    }

    /** The farthest point along the line where both feet and head are free of collision. */
    private static Vec3 reachable(ServerLevel level, Vec3 from, Vec3 to) {
        // Starts at from, so a path blocked at its first sample returns the starting point
        // unchanged.
        Vec3 best = from;
        // Two samples per block, and at least one: a 10-block path is checked at 20 points.
        int steps = Math.max(1, (int) (from.m_82554_(to) * 2.0));
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= steps; i++) {
            Vec3 next = from.m_165921_(to, (double) i / steps);
            // One block cell is checked 0.2 above the sample and another 1.2 above it, so a
            // two-block-tall space must be free.
            probe.m_122169_(next.f_82479_, next.f_82480_ + 0.2, next.f_82481_);
            boolean feet = level.m_8055_(probe).m_60812_(level, probe).m_83281_();
            probe.m_122169_(next.f_82479_, next.f_82480_ + 1.2, next.f_82481_);
            boolean head = level.m_8055_(probe).m_60812_(level, probe).m_83281_();
            // Stops at the first blocked sample, so a wall yields the last free point before it;
            // points beyond a gap are never reached.
            if (!feet || !head) break;
            best = next;
        }
        return best;
    }

    /**
     * Pick and open the next move in the boss's current set, if the target is within that move's range
     * and in line of sight.
     */
    public static boolean perform(ServerLevel level, Mob boss, LivingEntity target, String captain, boolean rage) {
        List<Move> moves = current(boss, captain);
        // Rejects a boss with no set for its current form or base id, a boss that is already busy,
        // and a dead target.
        if (moves == null || BossMoves.busy(boss) || !target.m_6084_()) return false;
        // floorMod keeps the index inside the set even if the counter has gone negative: with 3
        // moves, a stored 7 gives 1 and -1 gives 2.
        int index = Math.floorMod(boss.getPersistentData().m_128451_(TAG_NEXT), moves.size());
        // The move is chosen before the range check, so the range limit depends on this move's
        // style alone.
        Move move = moves.get(index);
        // The true distance in blocks, compared with the style's limit below.
        double distance = Math.sqrt(boss.m_20280_(target));
        double leap = switch (move.style) {
            case QUAKE -> 13;
            case RUSH, KICK, FLURRY, CLAP -> 20;
            case IAI, PUNCH -> 24;
            default -> 34;
        };
        // Out of range or out of sight leaves the counter untouched, so the same move is tried
        // again on the next call.
        if (distance > leap || !boss.m_142582_(target)) return false;
        // Advanced before play runs, so the next successful call takes the following move.
        boss.getPersistentData().m_128405_(TAG_NEXT, index + 1);
        play(level, boss, target, move, rage);
        return true;
    }

    /**
     * Plays a move directly, without the rotation, range and line-of-sight checks in perform; each
     * routine still enforces busy through begin.
     */
    public static void play(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        // One routine per style; GREAT and WIDE share great and differ only in the overhead flag.
        switch (move.style) {
            case IAI -> iai(level, boss, target, move, rage);
            case GREAT -> great(level, boss, target, move, rage, true);
            case WIDE -> great(level, boss, target, move, rage, false);
            case TRIPLE -> triple(level, boss, target, move, rage);
            case FLURRY -> flurry(level, boss, target, move, rage);
            case UNSEEN_CUTS -> unseenCuts(level, boss, target, move, rage);
            case PUNCH -> punch(level, boss, target, move, rage);
            case KICK -> kick(level, boss, target, move, rage);
            case BEAM -> beam(level, boss, target, move, rage);
            case THUNDER -> thunder(level, boss, target, move, rage);
            case BLAST -> blast(level, boss, target, move, rage);
            case ROOM -> room(level, boss, target, move, rage);
            case QUAKE -> quake(level, boss, target, move, rage);
            case SHOT -> shot(level, boss, target, move, rage);
            case RUSH -> rush(level, boss, target, move, rage);
            case CLAP -> clap(level, boss, target, move, rage);
        }
    }

    /* ── Iai: the stance, the silence, and the cut before anyone can follow it. ────────────────────────── */

    private static void iai(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        // Rage shortens only the wind-up; the pause between the dash and the blow stays at 22
        // ticks.
        int charge = rage ? 16 : 20;
        int pause = 22;
        // In rage this claims 54 ticks, with the blow landing at tick 38 and the rest left for
        // recovery.
        if (!begin(level, boss, charge + pause + 16)) return;
        float size = size(boss);
        // The direction at cast time. It is used for the effects at the hand and as the fallback
        // aim if the target dies.
        Vec3 dir = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, dir);
        // Rooted until 10 ticks after the blow moment, plus the 4 extra ticks hold adds.
        hold(boss, charge + pause + 10);
        act(boss, CaptainEntity.Act.IAI_READY);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_11679_, 3, 0.6F);
        sound(level, boss.m_20182_(), SoundEvents.f_215762_, 3, 0.9F);
        after(level, charge - 5, () -> { // the last of it gathers at the sheathed hand
            // Every delayed step begins by checking that the boss still lives, since it may have
            // died during the wind-up.
            if (!boss.m_6084_()) return;
            // The burst sits 0.6 blocks ahead of the chest along the opening direction.
            Vfx.burst(level, chest(boss).m_82549_(dir.m_82490_(0.6)), 1.4F * size, 8, Vfx.Tint.WHITE, 5);
            sound(level, boss.m_20182_(), SoundEvents.f_12516_, 3, 1.9F);
        });

        // cut and line are filled by the dash step and read by the blow step; this is how the two
        // scheduled closures share what the dash found.
        List<LivingEntity> cut = new ArrayList<>();
        Vec3[] line = new Vec3[2];
        after(level, charge, () -> { // the dash through: everything in the line is marked for the cut
            if (!boss.m_6084_()) return;
            Vec3 from = boss.m_20182_();
            // If the target died during the charge, the boss aims at a point 8 blocks along the
            // opening direction instead.
            Vec3 aim = target.m_6084_() ? target.m_20182_() : from.m_82549_(dir.m_82490_(8));
            Vec3 lane = toward(boss, from, aim);
            // The dash runs 4.5 blocks past the target, capped at 26: a target 10 blocks away
            // gives 14.5.
            double reach = Math.min(26, flatDistance(from, aim) + 4.5);
            // The end point is pulled back to the last free spot, so the teleport never puts the
            // boss inside a wall.
            Vec3 to = reachable(level, from, from.m_82549_(lane.m_82490_(reach)));
            // Both ends are stored before anything else, so the blow step can redraw the same
            // line.
            line[0] = from;
            line[1] = to;
            // Victims are chosen once, along the line actually dashed; anyone who steps into it
            // later is not cut.
            cut.addAll(along(level, boss, target, from.m_82520_(0, 0.2, 0), to.m_82520_(0, 0.2, 0), 1.9 * size,
                    2.4 * size));

            // Only UNSEEN moves make the boss invisible, and only for the length of the pause.
            if (move.has(UNSEEN)) boss.m_7292_(new MobEffectInstance(MobEffects.f_19609_, pause, 0, true, false));
            // Teleports the boss to the end of the dash; from is kept for drawing the trail behind
            // it.
            boss.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            face(boss, lane);
            act(boss, CaptainEntity.Act.IAI_CUT);

            Vec3 lift = new Vec3(0, 1.15 * size, 0);
            // The trail is drawn 1.15 times size above the ground, roughly at hand height for any
            // body size.
            Vfx.trail(level, from.m_82549_(lift), to.m_82549_(lift), 0.75f * size, move.tint, 16);
            Vfx.beam(level, from.m_82549_(lift), to.m_82549_(lift), 0.05f, Vfx.Tint.WHITE, 7, 0);
            Vec3 halfway = from.m_165921_(to, 0.5).m_82549_(lift);
            for (LivingEntity victim : cut) {
                Vfx.slash(level, chest(victim), yawOf(lane), 0, 8, 3.4f * size, 100, -100, 1.0f * size,
                        move.tint, 8);
            }
            Vfx.ring(level, from.m_82549_(lift), lane, 0.3f, 3.0f * size, 0.7f, move.tint, 8);
            // The impact frame plays at the middle of the dash, not at either end.
            Vfx.impactFrame(level, halfway, 30, move.tint.glow());
            shake(level, halfway, 24, 1.6f, 8);
            sound(level, halfway, SoundEvents.f_12317_, 4, 1.9F);
            sound(level, halfway, SoundEvents.f_12520_, 3, 1.7F);
            level.m_8767_(ParticleTypes.f_123796_, from.f_82479_, from.f_82480_ + 0.2, from.f_82481_, 14,
                    0.4, 0.1, 0.4, 0.06);
            for (LivingEntity victim : cut) { // the marked are held in place until the blade is home
                // Slowness at amplifier 6 for pause + 4 ticks, with hidden particles.
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, pause + 4, 6, true, false));
            }
        });

        // The sheathe starts 12 ticks before the blow, so the animation ends as the damage lands.
        after(level, charge + pause - 12, () -> {
            if (boss.m_6084_()) act(boss, CaptainEntity.Act.SHEATHE);
        });
        // The blow lands when the blade is home: the whole line is struck at once.
        after(level, charge + pause, () -> {
            // line[0] is still null if the dash step returned early, so there is no blow without a
            // dash.
            if (!boss.m_6084_() || line[0] == null) return;
            sound(level, boss.m_20182_(), SoundEvents.f_11672_, 4, 1.6F);
            sound(level, boss.m_20182_(), SoundEvents.f_12011_, 2, 1.8F);
            // The lane is rebuilt from the stored ends, which keeps the blow aligned with the dash
            // even if the boss has turned since.
            Vec3 lane = toward(boss, line[0], line[1]);
            float yaw = yawOf(lane);
            // Computed when the blow lands, so a rage flag or attack value read here is the one
            // passed at cast time together with the boss's current attribute.
            float damage = damage(boss, move, rage);
            for (LivingEntity victim : cut) {
                // Victims that died between the dash and the blow are skipped.
                if (!victim.m_6084_()) continue;
                Vec3 at = chest(victim);
                // Three crossing slashes on each victim.
                Vfx.slash(level, at, yaw, 0, -52, 3.0f * size, 110, -110, 1.0f * size, move.tint, 10);
                // The second and third slashes are delayed 2 and 4 ticks and capture at, so they
                // play where the victim was when struck.
                after(level, 2, () -> Vfx.slash(level, at, yaw, 0, 14, 3.3f * size, -110, 110, 1.0f * size,
                        move.tint, 10));
                after(level, 4, () -> Vfx.slash(level, at, yaw, 0, 64, 3.0f * size, 110, -110, 1.0f * size,
                        move.tint, 10));
                Vfx.ring(level, at, lane, 0.3f, 4.0f * size, 0.9f, move.tint, 10);
                // The shove points against the dash direction, back toward where the boss came
                // from, with a lift of 0.5.
                hit(level, boss, victim, damage, new Vec3(-lane.f_82479_ * 0.6, 0.5, -lane.f_82481_ * 0.6), move);
                if (move.has(FREEZE)) {
                    level.m_8767_(ParticleTypes.f_175821_, at.f_82479_, at.f_82480_, at.f_82481_, 60,
                            0.6, 0.8, 0.6, 0.05);
                    sound(level, at, SoundEvents.f_11983_, 3, 0.7F);
                }
            }
            // The impact frame, shake and sounds play once, at the first victim, however many were
            // cut.
            if (!cut.isEmpty()) {
                Vec3 where = chest(cut.get(0));
                // cut keeps insertion order from along, so the first entry is whichever entity the
                // query returned first.
                Vfx.impactFrame(level, where, 26, move.tint.glow());
                shake(level, where, 26, 2.4f, 14);
                sound(level, where, SoundEvents.f_12313_, 4, 0.6F);
                sound(level, where, SoundEvents.f_12317_, 4, 0.6F);
            }
            // A seam left along the cut line.
            Vfx.fissure(level, line[0], line[1], 0.22f * size, 0, 3, move.tint, 80);
        });
    }

    /* ── Great swords: one slash taller than a man, or flat along the ground like a scythe. ────────────── */

    private static void great(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage,
                              boolean overhead) {
        // Rage trims the wind-up from 30 ticks to 24.
        int charge = rage ? 24 : 30;
        int cut = 11; // ticks the blade front travels down the line
        // Claims the wind-up, the 11-tick travel and 22 more ticks; rest is queued cut + 12 ticks
        // after the swing.
        if (!begin(level, boss, charge + cut + 22)) return;
        float size = size(boss);
        // Despite its name, this follows the HAKI flag, not BURN.
        boolean ablaze = move.has(HAKI);
        // The opening direction, reused as the swing direction if the target is dead when the
        // swing starts.
        Vec3 first = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, first);
        // The boss stays rooted 14 ticks past the wind-up, covering the start of the swing.
        hold(boss, charge + 14);
        act(boss, overhead ? CaptainEntity.Act.RAISE : CaptainEntity.Act.DRAW_BACK);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_215772_, 4, 0.75F);
        sound(level, boss.m_20182_(), SoundEvents.f_11737_, 4, 1.6F);
        // Halfway through the wind-up, the ground cracks around the boss as a warning.
        after(level, charge / 2, () -> {
            if (!boss.m_6084_()) return;
            Vfx.crack(level, boss.m_20182_(), 4.5f * size, 8, 0, 360, 0.7f * size, move.tint, 70);
            Vfx.ring(level, boss.m_20182_().m_82520_(0, 0.2, 0), new Vec3(0, 1, 0), 0.5f, 5.0f * size, 0.8f, move.tint, 10);
            shake(level, boss.m_20182_(), 22, 1.0F, 10);
            sound(level, boss.m_20182_(), SoundEvents.f_215762_, 4, 0.7F);
        });
        // Everything from here on is measured from the boss's position at the moment of the swing.
        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            // Re-aim at the target if it still lives, else keep the opening direction.
            Vec3 dir = target.m_6084_() ? toward(boss, boss.m_20182_(), target.m_20182_()) : first;
            face(boss, dir);
            act(boss, overhead ? CaptainEntity.Act.CLEAVE : CaptainEntity.Act.SWEEP);
            float yaw = yawOf(dir);
            // The blade reaches 44 blocks in rage and 36 otherwise, measured from root.
            double length = rage ? 44 : 36;
            // root sits 1.2 times size ahead of the feet. held raises it to hand height: 2.2 times
            // size overhead, 1.2 for the sweep.
            Vec3 root = boss.m_20182_().m_82549_(dir.m_82490_(1.2 * size));
            Vec3 held = root.m_82520_(0, overhead ? 2.2 * size : 1.2 * size, 0);
            Vec3 edge = held.m_82549_(dir.m_82490_(length));

            // The haki shape is passed to the crescent only for HAKI moves.
            int shape = ablaze ? 1 : 0;
            if (overhead) {
                Vfx.slash(level, chest(boss).m_82549_(dir.m_82490_(0.8 * size)), yaw, 0, 90, 3.6f * size,
                        -125, 75, 1.5f * size, move.tint, 12);
                Vfx.crescent(level, held, edge, 90, 3.4f * size, 125, 1.35f * size, 1.7f, move.tint, cut, shape);
                Vfx.fissure(level, root, root.m_82549_(dir.m_82490_(length)), 0.42f * size, 7.5f * size, cut,
                        move.tint, 130);
            } else {
                Vfx.slash(level, chest(boss), yaw, 0, 6, 4.2f * size, 120, -120, 1.5f * size, move.tint, 12);
                Vfx.crescent(level, held, edge, 4, 4.4f * size, 135, 1.4f * size, 1.9f, move.tint, cut, shape);
                Vfx.ring(level, held, dir, 0.5f, 4.2f * size, 0.9f, move.tint, 8);
            }
            // The impact frame and shake are centred at the hands, not along the line.
            Vfx.impactFrame(level, held, 34, move.tint.glow());
            shake(level, held, 34, 2.6f, 16);
            sound(level, held, SoundEvents.f_215771_, 5, 1.3F);
            sound(level, held, SoundEvents.f_12317_, 5, 0.5F);
            sound(level, held, SoundEvents.f_12519_, 4, 0.6F);
            if (ablaze) {
                sound(level, held, SoundEvents.f_12090_, 4, 0.7F);
                hakiCrackle(level, held, 6.0f * size, 16);
            }

            // Computed once for the whole swing and shared by every segment step.
            float damage = damage(boss, move, rage);
            // The overhead cut is narrow, 2 blocks either side times size, while the sweep covers
            // 5.2: a size-1.5 boss sweeps 7.8 blocks either side.
            double halfWidth = overhead ? 2 * size : 5.2 * size;
            // Shared by every step of this swing, so each victim is struck once however many
            // segments find it.
            Set<LivingEntity> struck = new HashSet<>();
            // Perpendicular to dir on the ground, pointing to one side of the swing; its dot
            // product with a victim's offset tells which side the victim is on.
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_); // for knowing which flank they stood on
            // cut + 1 steps, one per tick. With length 36 each step advances about 3.27 blocks,
            // and the last step's segment has from equal to to, so it tests only the 1.5-block
            // overlap at the tip.
            for (int i = 0; i <= cut; i++) {
                // from and to are captured by value per step, so each delayed closure tests its
                // own slice of the line.
                double from = length * i / cut;
                double to = length * Math.min(cut, i + 1) / cut;
                after(level, i, () -> {
                    // Each segment starts 1.5 blocks behind its front, so an entity that moved
                    // backward past a front between ticks can still be caught.
                    Vec3 a = root.m_82549_(dir.m_82490_(Math.max(0, from - 1.5)));
                    Vec3 b = root.m_82549_(dir.m_82490_(to));
                    // Vertical reach is 5 times size for the overhead cut and 2.6 times size for
                    // the sweep.
                    for (LivingEntity victim : along(level, boss, target, a, b, halfWidth, overhead ? 5 * size : 2.6 * size)) {
                        if (!struck.add(victim)) continue;
                        // Victims on one side get +1 and on the other -1, so the overhead cut
                        // throws each away from the line it stood beside.
                        double flank = victim.m_20182_().m_82546_(root).m_82526_(side) >= 0 ? 1 : -1;
                        Vec3 shove = overhead
                                ? new Vec3(side.f_82479_ * flank * 1.3, 0.7, side.f_82481_ * flank * 1.3)
                                : new Vec3(dir.f_82479_ * 2.2, 0.8, dir.f_82481_ * 2.2);
                        hit(level, boss, victim, damage, shove, move);
                    }
                    // Haki bolts at the start and about every nine blocks along the line.
                    if (ablaze && (from < 1.0 || (int) (from / 9) != (int) (to / 9))) {
                        // With length 36, the fronts cross 9, 18, 27 and 36 blocks during steps 2,
                        // 5, 8 and 10; together with step 0 those are the steps that draw bolts.
                        Vfx.bolts(level, b.m_82520_(0, 1.5 * size, 0), 4.0f * size, 6, 0, 1.0f, Vfx.Tint.HAKI, 12);
                    }
                });
            }
            // The far-end burst waits the full travel time, so it appears when the front arrives.
            after(level, cut, () -> {
                Vfx.burst(level, edge, 5.5f * size, 22, move.tint, 10);
                Vfx.ring(level, edge, dir, 0.5f, 6.0f * size, 1.2f, move.tint, 14);
                Vfx.sparks(level, edge, dir, 80, 1.0f, 80, 0.03f, move.tint, 26);
                ScreenFx.impact(level, edge, 14, 0.8F);
                sound(level, edge, SoundEvents.f_11913_, 3, 0.7F);
            });
            // Counted from the swing, not from begin.
            after(level, cut + 12, () -> rest(boss));
        });
    }

    /* ── Flying slashes: a fan of cuts, then one overhead cleave. ──────────────────────────────────────── */

    private static void triple(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = rage ? 22 : 28;
        int cut = 9;
        // Claims charge + 39 ticks. The cleave starts 12 ticks after the fan and rest comes cut +
        // 10 ticks after that, at charge + 31.
        if (!begin(level, boss, charge + cut + 30)) return;
        float size = size(boss);
        // A WHITE tint selects the thin five-string fan instead of three heavy crescents; the
        // move's name plays no part.
        boolean strings = move.tint == Vfx.Tint.WHITE;
        // The opening direction, kept for the swing if the target dies before it.
        Vec3 first = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, first);
        hold(boss, charge + 22);
        act(boss, CaptainEntity.Act.DRAW_BACK);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_215772_, 4, 0.9F);
        sound(level, boss.m_20182_(), SoundEvents.f_11679_, 3, 0.5F);
        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            // Re-aims once, at the swing; the cleave later reuses this same dir.
            Vec3 dir = target.m_6084_() ? toward(boss, boss.m_20182_(), target.m_20182_()) : first;
            face(boss, dir);
            act(boss, CaptainEntity.Act.SWEEP);
            float yaw = yawOf(dir);
            // Fixed reach, not scaled by size or rage.
            double reach = 30;
            Vec3 held = chest(boss).m_82549_(dir.m_82490_(1.0 * size));
            int count = strings ? 5 : 3;
            // Each fan hit deals 55% and the closing cleave 70%, so a victim caught by both takes
            // 1.25 times the base damage.
            float damage = damage(boss, move, rage) * 0.55f;
            Set<LivingEntity> struck = new HashSet<>();
            for (int i = 0; i < count; i++) {
                // Offsets centred on zero: for five strings, i - 2 runs from -2 to 2, giving rolls
                // from -28 to 28 degrees and yaw offsets from -10 to 10. Three slashes get rolls
                // of -30, 0 and 30 and no yaw offset.
                float spread = (i - (count - 1) / 2.0f) * (strings ? 14 : 30);
                float arc = (i - (count - 1) / 2.0f) * (strings ? 5 : 0);
                // Only the strings fan out in direction; the three heavy crescents all fly
                // straight and differ only in roll.
                Vec3 aim = Vec3.m_82498_(0, yaw + arc);
                // Every crescent ends reach blocks from held along its own aim.
                Vec3 edge = held.m_82549_(aim.m_82490_(reach));
                if (strings) {
                    Vfx.crescent(level, held, edge, 90 + spread, 2.6f * size, 150, 0.35f * size, 1.6f, move.tint,
                            cut, 0);
                } else {
                    Vfx.slash(level, held, yaw, 0, spread, 3.8f * size, 115, -115, 1.2f * size, move.tint, 11);
                    Vfx.crescent(level, held, edge, spread, 3.6f * size, 130, 1.2f * size, 1.6f, move.tint, cut,
                            1);
                }
            }
            // The impact frame and shake are drawn once for the whole fan.
            Vfx.impactFrame(level, held, 34, move.tint.glow());
            shake(level, held, 32, 2.4f, 14);
            sound(level, held, SoundEvents.f_12317_, 5, 0.55F);
            sound(level, held, SoundEvents.f_215771_, 4, 1.5F);
            if (move.has(HAKI)) hakiCrackle(level, held, 6.0f * size, 16);
            Vec3 root = boss.m_20182_();
            // Damage follows only the central line dir, in a 4-block window that advances 30/9,
            // about 3.3 blocks per tick, with half-width 4.4 times size. The outer crescents are
            // visual only.
            for (int i = 0; i <= cut; i++) {
                double to = reach * i / cut;
                after(level, i, () -> {
                    Vec3 b = root.m_82549_(dir.m_82490_(to));
                    for (LivingEntity victim : along(level, boss, target,
                            root.m_82549_(dir.m_82490_(Math.max(0, to - 4))), b, 4.4 * size, 3.4 * size)) {
                        if (struck.add(victim)) {
                            hit(level, boss, victim, damage, new Vec3(dir.f_82479_ * 1.2, 0.5, dir.f_82481_ * 1.2), move);
                        }
                    }
                });
            }
            // A closing overhead cleave along the same line.
            after(level, 12, () -> {
                if (!boss.m_6084_()) return;
                act(boss, CaptainEntity.Act.CLEAVE);
                // Measured from the boss's position when the cleave starts.
                Vec3 root2 = boss.m_20182_().m_82549_(dir.m_82490_(1.2 * size));
                Vec3 held2 = root2.m_82520_(0, 2.2 * size, 0);
                // Computed when the cleave runs, 70% of the move's damage.
                float boom = damage(boss, move, rage) * 0.7f;
                // A separate struck set, so victims of the fan can be hit again by the cleave.
                Set<LivingEntity> second = new HashSet<>();
                Vfx.slash(level, chest(boss).m_82549_(dir.m_82490_(0.8 * size)), yaw, 0, 90, 3.8f * size, -125, 75,
                        1.5f * size, move.tint, 12);
                Vfx.crescent(level, held2, held2.m_82549_(dir.m_82490_(reach)), 90, 3.8f * size, 125, 1.4f * size,
                        1.7f, move.tint, cut, move.has(HAKI) ? 1 : 0);
                Vfx.fissure(level, root2, root2.m_82549_(dir.m_82490_(reach)), 0.42f * size, 8 * size, cut, move.tint, 120);
                Vfx.impactFrame(level, held2, 34, move.tint.glow());
                shake(level, held2, 34, 3.0f, 16);
                sound(level, held2, SoundEvents.f_215771_, 5, 1.1F);
                sound(level, held2, SoundEvents.f_12090_, 4, 0.8F);
                for (int i = 0; i <= cut; i++) {
                    double to = reach * i / cut;
                    after(level, i, () -> {
                        for (LivingEntity victim : along(level, boss, target,
                                root2.m_82549_(dir.m_82490_(Math.max(0, to - 4))), root2.m_82549_(dir.m_82490_(to)),
                                2.1 * size, 5 * size)) {
                            if (second.add(victim)) {
                                hit(level, boss, victim, boom, new Vec3(dir.f_82479_ * 1.6, 0.9, dir.f_82481_ * 1.6), move);
                            }
                        }
                    });
                }
                // Rest comes cut + 10 ticks after the cleave, inside the time begin claimed.
                after(level, cut + 10, () -> rest(boss));
            });
        });
    }

    /* ── Flurries: many light cuts, then a closing cross-cut. ──────────────────────────────────────────── */

    private static void flurry(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        // A fixed 12-tick wind-up; rage adds touches instead of shortening it.
        int charge = 12;
        int touches = rage ? 9 : 6;
        // Out of rage this claims 12 + 18 + 22 = 52 ticks; in rage, 12 + 27 + 22 = 61.
        if (!begin(level, boss, charge + touches * 3 + 22)) return;
        float size = size(boss);
        // The opening direction, the fallback aim for every touch whose target has died.
        Vec3 first = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, first);
        hold(boss, charge + touches * 3 + 10);
        act(boss, CaptainEntity.Act.FLURRY);
        card(level, boss, move, charge);
        aura(level, boss, move, charge + touches * 3);
        sound(level, boss.m_20182_(), SoundEvents.f_11679_, 3, 0.8F);

        float damage = damage(boss, move, rage);
        // Nine roll angles, cycled by touch index; with nine touches in rage each is used once.
        float[] flips = {35, -40, 80, -12, 55, -70, 20, -50, 90};
        for (int i = 0; i < touches; i++) {
            // Copied into an effectively final local so the closure can capture it.
            int index = i;
            after(level, charge + i * 3, () -> {
                if (!boss.m_6084_()) return;
                // Each touch re-aims at the living target, so the flurry follows a target that
                // moves.
                Vec3 dir = target.m_6084_() ? toward(boss, boss.m_20182_(), target.m_20182_()) : first;
                face(boss, dir);
                float yaw = yawOf(dir);
                float flip = flips[index % flips.length];
                // Even touches sweep one way, odd touches the other.
                float sweep = (index & 1) == 0 ? 100 : -100;
                Vec3 held = chest(boss).m_82549_(dir.m_82490_(0.8 * size));
                Vfx.slash(level, held, yaw, 0, flip, 2.8f * size, sweep, -sweep, 0.9f * size,
                        move.tint, 8);
                // Reach a little past the target, between 6 and 18 blocks.
                double reach = Math.min(18.0, Math.max(6.0, boss.m_20270_(target) + 3.0));
                // With the target 10 blocks away the reach is 13, so the crescent ends 13 blocks
                // ahead of the hand; at 2 blocks away the 6-block floor applies.
                Vec3 edge = held.m_82549_(dir.m_82490_(reach));
                Vfx.crescent(level, held, edge, flip, 1.7f * size, 120, 0.7f * size, 1.3f, move.tint, 6, 0);
                sound(level, held, SoundEvents.f_12317_, 3, 1.2F + (index % 3) * 0.2F);
                // Damage lands 4 ticks after the slash is drawn, along the held-to-edge line
                // captured at that moment, so stepping aside in that window avoids it.
                after(level, 4, () -> {
                    for (LivingEntity victim : along(level, boss, target, held, edge, 1.6 * size, 2.4 * size)) {
                        // Invulnerability frames are cleared on each touch, so touches 3 ticks
                        // apart all land. These touches carry no flag riders and no shove.
                        victim.f_19802_ = 0;
                        // 22% each: six touches out of rage total 1.32 times the base, nine in
                        // rage total 1.98, before the cross-cut's 60%.
                        victim.m_6469_(level.m_269111_().m_269333_(boss), damage * 0.22f);
                        Vfx.burst(level, chest(victim), 1.3f, 8, move.tint, 5);
                        if (victim instanceof ServerPlayer hurt) ScreenFx.shake(hurt, 1.0F, 5);
                    }
                });
            });
        }
        // The closing cross-cut.
        after(level, charge + touches * 3 + 2, () -> {
            if (!boss.m_6084_()) return;
            Vec3 dir = target.m_6084_() ? toward(boss, boss.m_20182_(), target.m_20182_()) : first;
            float yaw = yawOf(dir);
            act(boss, CaptainEntity.Act.SWEEP);
            Vec3 root = chest(boss).m_82549_(dir.m_82490_(0.8 * size));
            double reach = 20;
            Vec3 edge = root.m_82549_(dir.m_82490_(reach));
            Vfx.slash(level, root, yaw, 0, 45, 3.6f * size, 110, -110, 1.2f * size, move.tint, 12);
            Vfx.slash(level, root, yaw, 0, -45, 3.6f * size, -110, 110, 1.2f * size, move.tint, 12);
            Vfx.crescent(level, root, edge, 45, 2.8f * size, 125, 1.0f * size, 1.6f, move.tint, 8,
                    move.has(HAKI) ? 1 : 0);
            // Only the first crescent takes the haki shape.
            Vfx.crescent(level, root, edge, -45, 2.8f * size, 125, 1.0f * size, 1.6f, move.tint, 8, 0);
            Vfx.impactFrame(level, root, 28, move.tint.glow());
            shake(level, root, 28, 2.2f, 12);
            sound(level, root, SoundEvents.f_12317_, 5, 0.5F);
            sound(level, root, SoundEvents.f_12313_, 4, 0.6F);
            after(level, 5, () -> {
                // One damage check, 5 ticks after the cross-cut, through hit, so this is the only
                // blow of the flurry that applies flags and a shove.
                for (LivingEntity victim : along(level, boss, target, root, edge, 2.6 * size, 3 * size)) {
                    hit(level, boss, victim, damage * 0.60f, new Vec3(dir.f_82479_ * 1.8, 0.6, dir.f_82481_ * 1.8), move);
                }
            });
            // Rest comes 14 ticks after the cross-cut, inside the claimed time.
            after(level, 14, () -> rest(boss));
        });
    }

    /* ── Invisible and everywhere at once: every reappearance leaves a slash behind it. ────────────────── */

    private static void unseenCuts(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = 16;
        int cuts = rage ? 18 : 12;
        // Out of rage this claims 16 + 24 + 16 = 56 ticks; the reappearance comes at 16 + 24 + 6 =
        // 46.
        if (!begin(level, boss, charge + cuts * 2 + 16)) return;
        float size = size(boss);
        // Rooted only during the wind-up; the boss is free to move during the cuts, though
        // invisible.
        hold(boss, charge);
        act(boss, CaptainEntity.Act.IAI_READY);
        card(level, boss, move, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_11679_, 3, 0.6F);

        // 30% per cut. If all 12 out-of-rage cuts found a victim, the total would be 3.6 times the
        // base; in rage, 18 cuts would total 5.4.
        float damage = damage(boss, move, rage) * 0.30f;
        // The level's shared random source, read inside the closures when each cut runs.
        RandomSource random = level.f_46441_;
        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            rest(boss);
            // Invisible for two ticks per cut plus six, which lasts up to the reappearance.
            boss.m_7292_(new MobEffectInstance(MobEffects.f_19609_, cuts * 2 + 6, 0, true, false));
            level.m_8767_(ParticleTypes.f_123796_, boss.m_20185_(), boss.m_20186_() + 1, boss.m_20189_(),
                    26, 0.4, 0.8, 0.4, 0.04);
        });
        for (int i = 0; i < cuts; i++) {
            // One cut every 2 ticks, starting 2 ticks after the wind-up.
            after(level, charge + 2 + i * 2, () -> {
                if (!boss.m_6084_()) return;
                // Cuts cluster around the living target, or around the boss if the target is dead.
                Vec3 centre = target.m_6084_() ? target.m_20182_() : boss.m_20182_();
                // 40% of cuts land right on the centre; the rest scatter up to 7 blocks along each
                // horizontal axis.
                boolean striking = random.m_188501_() < 0.4F;
                // Two independent draws, one per axis, each spanning -7 to 7 blocks.
                Vec3 at = striking ? centre
                        : centre.m_82520_((random.m_188500_() - 0.5) * 14, 0, (random.m_188500_() - 0.5) * 14);
                Vec3 chest = at.m_82520_(0, 1.0 + random.m_188500_() * 0.8, 0);
                float yaw = random.m_188501_() * 360;
                Vec3 dir = Vec3.m_82498_(0, yaw);
                Vfx.slash(level, chest, yaw, 0, (random.m_188501_() - 0.5F) * 140, 2.6f * size, 105, -105,
                        0.8f * size, move.tint, 8);
                Vfx.trail(level, chest.m_82546_(dir.m_82490_(3.5)), chest.m_82549_(dir.m_82490_(3.5)), 0.3f,
                        move.tint, 8);
                sound(level, chest, SoundEvents.f_12317_, 2.5F, 1.5F + random.m_188501_() * 0.5F);
                // A cylinder of radius 2.3, 3 blocks up or down, around the cut point. These hits
                // use the damage method directly, with no shove and no flag riders.
                for (LivingEntity victim : around(level, boss, target, at, 2.3, 3.0)) {
                    victim.f_19802_ = 0;
                    victim.m_6469_(level.m_269111_().m_269333_(boss), damage);
                    Vfx.burst(level, chest(victim), 1.4f, 8, move.tint, 5);
                    if (victim instanceof ServerPlayer hurt) ScreenFx.shake(hurt, 1.2F, 6);
                }
            });
        }
        // Reappear behind the target, on passable ground.
        after(level, charge + cuts * 2 + 6, () -> {
            // Without a living target there is nothing to appear behind, so the boss stays where
            // it was.
            if (!boss.m_6084_() || !target.m_6084_()) return;
            // The target's look vector is flattened and subtracted, placing the boss 2 blocks
            // behind the way the target faces.
            Vec3 behind = target.m_20154_();
            Vec3 backward = new Vec3(behind.f_82479_, 0, behind.f_82481_).m_82541_();
            // reachable walks from the target's feet, so a wall behind the target leaves the boss
            // closer, possibly at the target's own position.
            Vec3 landing = reachable(level, target.m_20182_(), target.m_20182_().m_82546_(backward.m_82490_(2.0)));
            boss.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
            level.m_8767_(ParticleTypes.f_123796_, landing.f_82479_, landing.f_82480_ + 1, landing.f_82481_,
                    20, 0.4, 0.8, 0.4, 0.04);
        });
    }

    /* ── Point-blank fist: a lunge and one heavy blow. ─────────────────────────────────────────────────── */

    private static void punch(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = rage ? 16 : 20;
        // Time after the wind-up reserved for the lunge and recovery; the blow lands at its start.
        int strike = 26;
        if (!begin(level, boss, charge + strike)) return;
        float size = size(boss);
        boolean armed = move.has(HAKI);
        Vec3 first = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, first);
        hold(boss, charge);
        // CaptainEntity bosses are also given the charge length through charge.
        if (boss instanceof CaptainEntity cap) cap.charge(charge);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);
        // A ring along the opening direction, lasting the whole charge, shows where the fist will
        // go.
        Vfx.ring(level, chest(boss).m_82549_(first.m_82490_(0.6)), first, 5.0f * size, 0.4f, 0.8f,
                move.tint, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_215772_, 4, 1.0F);

        // The lunge, the effects and the damage all happen in this single step.
        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            Vec3 root = boss.m_20182_();
            // Step toward the target, or straight ahead if it is gone.
            Vec3 aim = target.m_6084_() ? target.m_20182_() : root.m_82549_(first.m_82490_(8));
            // Recomputed from the boss's position at the moment of the lunge.
            Vec3 along = toward(boss, root, aim);
            // Close to arm's length, and on passable ground only.
            double length = Math.min(18, Math.max(0, flatDistance(root, aim) - 1.6 * size));
            // A blocked path shortens the lunge rather than letting the boss pass through walls.
            Vec3 to = reachable(level, root, root.m_82549_(along.m_82490_(length)));
            boss.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            face(boss, along);
            // smash plays on captains only, at the moment of the teleport.
            if (boss instanceof CaptainEntity cap) cap.smash();

            Vec3 drive = new Vec3(0, 1.2 * size, 0);
            Vfx.trail(level, root.m_82549_(drive), to.m_82549_(drive), 0.9f * size, move.tint, 14);

            // The fist point is 1.6 times size ahead of the landing, at the height of drive.
            Vec3 fist = to.m_82549_(along.m_82490_(1.6 * size)).m_82549_(drive);
            // Shockwave rings stacked ahead of the fist.
            Vfx.ring(level, fist, along, 0.3f, 5.5f * size, 1.2f, Vfx.Tint.WHITE, 10);
            Vfx.ring(level, fist.m_82549_(along.m_82490_(1.8)), along, 0.2f, 3.8f * size, 0.9f, move.tint, 12);
            Vfx.ring(level, fist.m_82549_(along.m_82490_(3.6)), along, 0.2f, 2.6f * size, 0.7f, move.tint, 14);
            Vfx.burst(level, fist, 4.6f * size, 20, move.tint, 9);
            Vfx.sparks(level, fist, along, 90, 1.1f, 55, 0.03f, move.tint, 24);
            Vfx.crack(level, to.m_82549_(along.m_82490_(1.2 * size)), 9.0f * size, 9, yawOf(along), 110, 1.1f * size,
                    move.tint, 110);
            Vfx.impactFrame(level, fist, 34, move.tint.glow());
            shake(level, fist, 34, 3.0f, 18);
            ScreenFx.impact(level, fist, 16.0f * size, 1.0F);
            sound(level, fist, SoundEvents.f_11913_, 5, 0.6F);
            sound(level, fist, SoundEvents.f_11668_, 3, 0.5F);
            sound(level, fist, SoundEvents.f_215771_, 4, 1.1F);

            if (armed) {
                hakiCrackle(level, fist, 7.0f * size, 18);
                Vfx.bolts(level, to, 8.0f * size, 10, 1, 1.0f, Vfx.Tint.HAKI, 18);
            }
            // BURN adds a flame beam 9 times size ahead of the fist, on top of the fire that hit
            // applies.
            if (move.has(BURN)) {
                Vfx.beam(level, fist, fist.m_82549_(along.m_82490_(9 * size)), 0.9f * size, Vfx.Tint.FLAME, 12, 0);
                sound(level, fist, SoundEvents.f_11874_, 4, 0.6F);
            }
            // Full move damage to every victim in range, with no split.
            float damage = damage(boss, move, rage);
            // Hits are centred on the fist's ground point, not on the target, so a target that
            // moved away during the charge escapes.
            for (LivingEntity victim : around(level, boss, target, to.m_82549_(along.m_82490_(1.6 * size)),
                                              3.4 * size, 3.5 * size)) {
                hit(level, boss, victim, damage, new Vec3(along.f_82479_ * 3.0, 0.7, along.f_82481_ * 3.0), move);
            }
        });
    }

    /* ── Kick: a spinning wind-up, a flying cut, and a pillar where it lands. ──────────────────────────── */

    private static void kick(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = 14;
        int strike = 30;
        // Claims 44 ticks; the landing damage arrives 8 ticks after the 14-tick wind-up.
        if (!begin(level, boss, charge + strike)) return;
        float size = size(boss);
        Vec3 first = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, first);
        hold(boss, charge + 10);
        act(boss, CaptainEntity.Act.SPIN);
        card(level, boss, move, charge);
        aura(level, boss, move, charge + 8);
        sound(level, boss.m_20182_(), SoundEvents.f_11705_, 4, 0.6F);
        sound(level, boss.m_20182_(), SoundEvents.f_11874_, 4, 0.5F);
        // The turn: three rising spin slashes before the leg commits.
        for (int i = 0; i < 3; i++) {
            int step = i;
            // Slashes at ticks 3, 7 and 11, each 0.6 times size higher and 120 degrees further
            // round, all before the kick at 14.
            after(level, 3 + i * 4, () -> {
                if (boss.m_6084_()) {
                    Vfx.slash(level, boss.m_20182_().m_82520_(0, (0.5 + step * 0.6) * size, 0), step * 120,
                            0, 0, 2.6f * size, -170, 170, 0.9f * size, move.tint, 10);
                }
            });
        }

        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            // Re-aims once at the kick; the landing later reuses this dir for its shove.
            Vec3 dir = target.m_6084_() ? toward(boss, boss.m_20182_(), target.m_20182_()) : first;
            face(boss, dir);
            act(boss, CaptainEntity.Act.KICK);
            Vec3 chest = chest(boss);
            // Flight length is the target distance plus 2, held between 8 and 22 blocks: a target
            // 4 blocks away still gets 8.
            double length = Math.min(22, Math.max(8, boss.m_20270_(target) + 2));
            Vec3 to = chest.m_82549_(dir.m_82490_(length));
            Vfx.crescent(level, chest, to, 18, 2.8f * size, 130, 1.2f * size, 1.5f, move.tint, 8, 0);
            Vfx.slash(level, chest, yawOf(dir), 0, 18, 3.4f * size, 130, -130, 1.3f * size, move.tint, 10);
            Vfx.impactFrame(level, chest, 26, move.tint.glow());
            shake(level, chest, 26, 2.0f, 10);
            sound(level, chest, SoundEvents.f_12317_, 4, 0.7F);
            sound(level, chest, SoundEvents.f_11705_, 4, 0.9F);

            // Computed at the kick and used 8 ticks later when the cut lands.
            float damage = damage(boss, move, rage);
            after(level, 8, () -> { // the cut comes down where it finally landed
                // The landing point takes the boss's current y, not the chest height the crescent
                // flew at.
                Vec3 land = new Vec3(to.f_82479_, boss.m_20186_(), to.f_82481_);
                // Snap onto the target when it stands close to the landing point.
                if (target.m_6084_() && flatDistance(target.m_20182_(), land) < 6) land = target.m_20182_();
                Vfx.pillar(level, land, 1.7f * size, 10.0f * size, move.tint, 18, 0);
                Vfx.burst(level, land.m_82520_(0, 1.2, 0), 4.0f * size, 18, move.tint, 9);
                Vfx.sparks(level, land.m_82520_(0, 0.5, 0), new Vec3(0, 1, 0), 90, 1.0f, 60, 0.02f, move.tint, 26);
                Vfx.crack(level, land, 5.0f * size, 8, 0, 360, 0.8f * size, move.tint, 90);
                ScreenFx.impact(level, land, 7.0f, 0.9F);
                sound(level, land, SoundEvents.f_11913_, 4, 0.8F);
                sound(level, land, SoundEvents.f_11937_, 3, 0.6F);
                level.m_8767_(ParticleTypes.f_123744_, land.f_82479_, land.f_82480_ + 1, land.f_82481_, 60,
                        0.8, 1.5, 0.8, 0.05);
                // A radius of 3.2 times size, 5 blocks up or down, around the landing point.
                for (LivingEntity victim : around(level, boss, target, land, 3.2 * size, 5)) {
                    hit(level, boss, victim, damage, new Vec3(dir.f_82479_ * 1.4, 1.0, dir.f_82481_ * 1.4), move);
                }
            });
        });
    }

    /* ── Beams: a tracking guide line while charging, then the beam burns along it. ────────────────────── */

    private static void beam(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = rage ? 22 : 28;
        // Ticks the beam keeps burning after it fires.
        int hold = 12;
        if (!begin(level, boss, charge + hold + 16)) return;
        float size = size(boss);
        Vec3 first = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, first);
        // Rooted for the whole charge and burn, so the boss cannot walk out of its own beam line.
        hold(boss, charge + hold);
        act(boss, CaptainEntity.Act.AIM);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);

        // Power 2.0 or more gives the wide beam, 0.95 times size against 0.6.
        float width = (move.power >= 2.0F ? 0.95f : 0.6f) * size;
        // Shared between the aiming steps and the firing step: the last aim written here is the
        // one that fires.
        Vec3[] line = new Vec3[2];
        // One aiming step every 4 ticks across the charge.
        for (int i = 0; i < charge; i += 4) {
            final int gathered = i;
            after(level, i, () -> {
                if (!boss.m_6084_()) return;
                // Re-aims until 6 ticks before firing, then freezes the line so the target has a
                // moment to leave it. Out of rage, steps 0 to 20 aim and step 24 keeps the line;
                // in rage, steps 0 to 12 aim and 16 and 20 keep it. The null check guarantees a
                // line exists.
                if (gathered < charge - 6 || line[0] == null) { // the aim locks for the last few ticks
                    // Aims from the muzzle at the target's chest, so the line tilts toward targets
                    // above or below.
                    Vec3 dir = target.m_6084_()
                            ? chest(target).m_82546_(muzzle(boss)).m_82541_()
                            : first;
                    line[0] = muzzle(boss);
                    // The line is always 42 blocks long from the muzzle, whatever the target's
                    // distance.
                    line[1] = line[0].m_82549_(dir.m_82490_(42));
                    face(boss, toward(boss, boss.m_20182_(), line[1]));
                }
                Vfx.beam(level, line[0], line[1], 0.035f, move.tint, 5, 0); // thin guide line
                // The gathering sphere grows each step, approaching 0.3 plus 1.4 times the width
                // at the last step.
                Vfx.dome(level, line[0], 0.3f + width * 1.4f * (gathered + 4) / charge, 2, move.tint, 6, 0);
                sound(level, line[0], SoundEvents.f_11736_, 2, 0.8F + gathered / (float) charge);
            });
        }
        after(level, charge, () -> {
            // Nothing fires unless at least one aiming step ran while the boss lived.
            if (!boss.m_6084_() || line[0] == null) return;
            Vec3 from = line[0];
            Vec3 to = line[1];
            // A unit vector along the stored line, used for the push and the far-end effects.
            Vec3 dir = to.m_82546_(from).m_82541_();
            // The last argument always sets bit 8, and also bit 1 when the tint's dark() differs
            // from -1 or the move carries HAKI.
            Vfx.beam(level, from, to, width, move.tint, hold + 4,
                    8 | (move.tint.dark() != -1 || move.has(HAKI) ? 1 : 0));
            Vfx.burst(level, from, 3.6f * size, 16, move.tint, 8);
            Vfx.ring(level, from, dir, 0.4f, 4.5f * size, 1.0f, move.tint, 10);
            Vfx.impactFrame(level, from, 34, move.tint.glow());
            shake(level, from, 36, 2.6f, hold + 4);
            sound(level, from, SoundEvents.f_215771_, 5, 1.6F);
            sound(level, from, SoundEvents.f_11913_, 4, 0.9F);
            sound(level, from, SoundEvents.f_11738_, 4, 0.6F);

            // A fifth of the damage per pulse and six pulses over the 12-tick hold, so a victim
            // who stays in the beam takes 1.2 times the base.
            float damage = damage(boss, move, rage) / 5f;
            for (int i = 0; i < hold; i += 2) {
                after(level, i, () -> {
                    // The capsule is widened by 0.9 and 1.4 blocks beyond the drawn width, so
                    // grazing the edge counts.
                    for (LivingEntity victim : along(level, boss, target, from, to, width + 0.9, width + 1.4)) {
                        victim.f_19802_ = 0;
                        victim.m_6469_(level.m_269111_().m_269333_(boss), damage);
                        // A small push along the beam each pulse. Unlike hit, only BURN and SLOW
                        // are applied, and SLOW here is stronger: amplifier 4 for 160 ticks.
                        victim.m_5997_(dir.f_82479_ * 0.5, 0.12, dir.f_82481_ * 0.5);
                        victim.f_19864_ = true;
                        if (move.has(BURN)) victim.m_20254_(5);
                        if (move.has(SLOW)) victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 160, 4));
                        if (victim instanceof ServerPlayer hurt) {
                            ScreenFx.shake(hurt, 2.0F, 6);
                            ScreenFx.flash(hurt, move.tint.glow(), 0.3F, 5);
                        }
                    }
                });
            }
            // Impact at the far end of the beam.
            after(level, 2, () -> {
                Vfx.burst(level, to, 6.0f * size, 22, move.tint, 10);
                Vfx.ring(level, to, dir, 0.5f, 8.0f * size, 1.4f, move.tint, 14);
                Vfx.sparks(level, to, dir.m_82490_(-1), 90, 1.0f, 85, 0.03f, move.tint, 26);
                sound(level, to, SoundEvents.f_11913_, 4, 0.6F);
            });
            // Rest comes as the beam fades, 4 ticks after the burn ends.
            after(level, hold + 4, () -> rest(boss));
        });
    }

    /** Where a boss's ranged attacks leave its body: just ahead of it, scaled by size, at 72% of its height. */
    private static Vec3 muzzle(LivingEntity boss) {
        // Uses the boss's stored yaw, so it follows whatever face last set.
        Vec3 forward = Vec3.m_82498_(0, boss.m_146908_());
        // A size-1, 2-block-tall boss fires from 0.9 blocks ahead at a height of 1.44.
        return boss.m_20182_().m_82520_(forward.f_82479_ * 0.9 * size(boss), boss.m_20206_() * 0.72,
                forward.f_82481_ * 0.9 * size(boss));
    }

    /* ── Thunder: marked pillars of lightning around the target. ───────────────────────────────────────── */

    private static void thunder(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = rage ? 20 : 26;
        // Claims charge + 30 ticks; the last rage strike lands at charge + 12, when rest is
        // queued.
        if (!begin(level, boss, charge + 30)) return;
        float size = size(boss);
        hold(boss, charge + 6);
        // Faces the target once; this style never re-aims.
        face(boss, toward(boss, boss.m_20182_(), target.m_20182_()));
        act(boss, CaptainEntity.Act.SKY);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);
        Vfx.boltsOn(level, boss, 5, 0.9F, move.tint, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_12090_, 3, 1.6F);
        sound(level, boss.m_20182_(), SoundEvents.f_11739_, 4, 0.6F);

        // The first mark is on the target; in rage, four more land scattered around it.
        List<Vec3> marks = new ArrayList<>();
        // Marks are fixed at cast time, and the strikes fall there even if the target moves.
        marks.add(target.m_20182_());
        RandomSource random = level.f_46441_;
        if (rage) for (int i = 0; i < 4; i++) {
            // One mark per quarter turn, jittered by up to one radian, placed 4.5 to 8.5 blocks
            // from the target.
            double angle = i * Math.PI / 2 + random.m_188500_();
            double distance = 4.5 + random.m_188500_() * 4;
            marks.add(target.m_20182_().m_82520_(Math.cos(angle) * distance, 0, Math.sin(angle) * distance));
        }
        // Width stops growing past size 1.5, so the largest bosses get at most 2.4.
        float width = 1.6f * (float) Math.min(1.5, size);
        Vec3 up = new Vec3(0, 1, 0);
        // Warning rings at ticks 0, 5, 10 and so on until the charge ends, each lasting 6 ticks,
        // keep the marks visible.
        for (int t = 0; t < charge; t += 5) {
            after(level, t, () -> {
                for (Vec3 mark : marks) {
                    Vfx.ring(level, mark.m_82520_(0, 0.12, 0), up, width * 2.2f, width * 0.8f, 0.5f, move.tint, 6);
                }
            });
        }
        float damage = damage(boss, move, rage);
        for (int i = 0; i < marks.size(); i++) {
            Vec3 mark = marks.get(i);
            // Only the first mark gets the wider pillar, more bolts and sparks, and the impact
            // frame.
            boolean primary = i == 0;
            // Strikes are staggered 3 ticks apart, primary first.
            after(level, charge + i * 3, () -> {
                Vfx.pillar(level, mark, primary ? width : width * 0.65f, 70.0f, move.tint, 18, 1);
                Vfx.bolts(level, mark, width * 4.0f, primary ? 12 : 6, 1, 1.1f, move.tint, 16);
                Vfx.crack(level, mark, width * 3.2f, 10, 0, 360, 1.0f, move.tint, 100);
                Vfx.sparks(level, mark.m_82520_(0, 0.4, 0), up, primary ? 80 : 40, 1.0f, 80, 0.03f, move.tint, 24);
                shake(level, mark, 36, 3.0f, 16);
                if (primary) {
                    Vfx.burst(level, mark.m_82520_(0, 1.2, 0), 4.0f, 18, move.tint, 9);
                    Vfx.impactFrame(level, mark, 30, move.tint.glow());
                    ScreenFx.impact(level, mark, 7.0f, 1.0F);
                }
                sound(level, mark, SoundEvents.f_12089_, 5, 0.8F);
                sound(level, mark, SoundEvents.f_12090_, 5, 0.9F);
                sound(level, mark, SoundEvents.f_11913_, 4, 0.7F);
                // Each strike deals full damage; a victim standing where marks overlap can be hit
                // by more than one.
                for (LivingEntity victim : around(level, boss, target, mark, width + 1.4, 6)) {
                    victim.f_19802_ = 0;
                    // A damage source that takes no attacker, unlike the mob-attack source the
                    // other styles use.
                    victim.m_6469_(level.m_269111_().m_269548_(), damage);
                    // A straight upward lift of 0.6, with no horizontal shove and no flag riders.
                    victim.m_5997_(0, 0.6, 0);
                    victim.f_19864_ = true;
                    if (victim instanceof ServerPlayer hurt) {
                        Vfx.invert(hurt, 3);
                        ScreenFx.flash(hurt, 0xFFFFFF, 0.6F, 10);
                    }
                }
            });
        }
        // Queued at charge + 12, which matches the last rage strike at charge + 4 * 3.
        after(level, charge + 12, () -> rest(boss));
    }

    /* ── Blasts: a charged sphere thrown at the target. ────────────────────────────────────────────────── */

    private static void blast(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = rage ? 18 : 24;
        // Ticks the sphere flies before it bursts.
        int flight = 7;
        if (!begin(level, boss, charge + flight + 26)) return;
        float size = size(boss);
        Vec3 first = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, first);
        // Rooted through the flight, so the boss stays put until impact.
        hold(boss, charge + flight);
        act(boss, CaptainEntity.Act.AIM);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_12376_, 4, 0.7F);

        // The sphere grows at the muzzle across the charge.
        for (int t = 0; t < charge; t += 3) {
            int at = t;
            after(level, t, () -> {
                // The radius grows from about 0.25 toward 0.25 plus 0.9 times size as at
                // approaches charge; this is visual only.
                if (boss.m_6084_()) Vfx.dome(level, muzzle(boss),
                        0.25f + 0.9f * size * (at + 3) / charge, 2, move.tint, 5, 0);
            });
        }

        // Blast radius is 8.5 or 7, times size capped at 1.5: a size-2 boss in rage gets 12.75.
        float reach = (rage ? 8.5f : 7.0f) * (float) Math.min(1.5, size);
        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            Vec3 from = muzzle(boss);
            // The impact point is chosen at release, so a target that moves during the 7-tick
            // flight can leave the radius.
            Vec3 mark = target.m_6084_() ? target.m_20182_() : boss.m_20182_().m_82549_(first.m_82490_(8));
            Vec3 heart = mark.m_82520_(0, 1.2, 0);
            Vfx.trail(level, from, heart, 0.5f * size, move.tint, flight + 4);
            Vfx.ring(level, from, heart.m_82546_(from).m_82541_(), 0.3f, 3.0f * size, 0.7f, move.tint, 8);
            // A ground ring at the mark for the flight time shows where the sphere will land.
            Vfx.ring(level, mark.m_82520_(0, 0.12, 0), new Vec3(0, 1, 0), reach * 1.1f, reach * 0.6f, 0.6f,
                    move.tint, flight);
            sound(level, from, SoundEvents.f_11896_, 4, 1.2F);

            float damage = damage(boss, move, rage);
            // Damage is computed at release and applied on impact.
            after(level, flight, () -> {
                Vfx.dome(level, heart, reach, 5, move.tint, 16, 32);
                // A second, smaller dome 3 ticks after the first.
                after(level, 3, () -> Vfx.dome(level, heart, reach * 0.7f, 5, move.tint, 14, 32));
                Vfx.ring(level, mark.m_82520_(0, 0.2, 0), new Vec3(0, 1, 0), 0.5f, reach * 1.5f, 1.4f, move.tint, 14);
                Vfx.burst(level, heart, reach * 0.9f, 22, move.tint, 10);
                Vfx.sparks(level, heart, null, 110, 1.1f, 360, 0.02f, move.tint, 26);
                Vfx.crack(level, mark, reach * 1.1f, 10, 0, 360, 1.0f, move.tint, 100);
                Vfx.impactFrame(level, heart, 34, move.tint.glow());
                shake(level, heart, 38, 3.0f, 18);
                ScreenFx.impact(level, heart, reach, 1.0F);
                sound(level, heart, SoundEvents.f_11913_, 5, 0.6F);
                sound(level, heart, SoundEvents.f_215771_, 4, 0.9F);

                if (move.has(VENOM)) {
                    level.m_8767_(ParticleTypes.f_123799_, heart.f_82479_, heart.f_82480_, heart.f_82481_, 160,
                            reach * 0.4, 1.0, reach * 0.4, 0.02);
                }
                if (move.has(BLIND)) {
                    level.m_8767_(ParticleTypes.f_123755_, heart.f_82479_, heart.f_82480_, heart.f_82481_, 120,
                            reach * 0.4, 1.2, reach * 0.4, 0.02);
                }
                // A cylinder of radius reach, 6 blocks up or down, around the mark at ground
                // level.
                for (LivingEntity victim : around(level, boss, target, mark, reach, 6)) {
                    // Pushes outward from the mark; a victim standing exactly on it is pushed
                    // along the boss's facing.
                    Vec3 away = toward(boss, mark, victim.m_20182_());
                    hit(level, boss, victim, damage, new Vec3(away.f_82479_ * 2.0, 0.8, away.f_82481_ * 2.0), move);
                }
            });
            // Rest comes 8 ticks after the impact.
            after(level, flight + 8, () -> rest(boss));
        });
    }

    /* ── Room: a dome opens, the boss swaps behind the target, cuts, then fires point-blank. ───────────── */

    private static void room(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int open = 14; // ticks for the dome to open
        // Claims 74 ticks; the final shot lands at 40 and rest follows at 50.
        if (!begin(level, boss, open + 60)) return;
        size(boss);
        // A fixed radius, not scaled by size.
        float radius = 15f;
        // The room stays where the boss stood at cast time, even after the boss teleports.
        Vec3 centre = boss.m_20182_();
        hold(boss, open);
        act(boss, CaptainEntity.Act.AIM);
        card(level, boss, move, open);
        Vfx.dome(level, centre, radius, 10, Vfx.Tint.ROOM, open + 64, 2);
        Vfx.ring(level, centre.m_82520_(0, 0.15, 0), new Vec3(0, 1, 0), 0.5f, radius, 1.0f, Vfx.Tint.ROOM, 12);
        sound(level, centre, SoundEvents.f_11736_, 5, 1.4F);
        sound(level, centre, SoundEvents.f_11767_, 4, 1.2F);

        float damage = damage(boss, move, rage);
        after(level, open, () -> { // only a target still inside the room can be reached
            // The squared distance is measured in 3D, so a target 15 blocks straight above also
            // counts as outside; leaving the room ends the move with rest.
            if (!boss.m_6084_() || !target.m_6084_() || target.m_20238_(centre) > radius * radius) {
                rest(boss);
                return;
            }
            // The target's look vector, flattened next, decides which side counts as behind.
            Vec3 behind = target.m_20154_();
            Vec3 backward = new Vec3(behind.f_82479_, 0, behind.f_82481_);
            // Falls back to +x when the target looks straight up or down and the flattened look
            // vector vanishes.
            Vec3 dir = backward.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : backward.m_82541_();
            // 2.6 blocks behind the target, shortened by reachable if a block is in the way.
            Vec3 destination = reachable(level, target.m_20182_(),
                    target.m_20182_().m_82546_(dir.m_82490_(2.6)));
            // The old position is kept to draw the bolt line between the two points.
            Vec3 before = boss.m_20182_();
            Vfx.burst(level, chest(boss), 2.4f, 10, Vfx.Tint.ROOM, 6);
            boss.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
            face(boss, toward(boss, destination, target.m_20182_()));
            Vfx.burst(level, destination.m_82520_(0, 1.2, 0), 2.4f, 10, Vfx.Tint.ROOM, 6);
            Vfx.boltLine(level, before.m_82520_(0, 1.2, 0), destination.m_82520_(0, 1.2, 0), 2, 0.6f,
                    Vfx.Tint.ROOM, 6);
            sound(level, destination, SoundEvents.f_11852_, 3, 1.4F);
            act(boss, CaptainEntity.Act.FLURRY);
        });
        // Rolls for the three cuts; the middle cut sweeps the opposite way.
        float[] strokes = {-40, 20, 75};
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // Runs at open + 6, 11 and 16 ticks.
            after(level, open + 6 + i * 5, () -> {
                // Each cut re-checks the room and is skipped silently if the target has left it.
                if (!boss.m_6084_() || !target.m_6084_() || target.m_20238_(centre) > radius * radius) return;
                Vec3 chest = chest(target);
                float yaw = yawOf(toward(boss, boss.m_20182_(), target.m_20182_()));
                Vfx.slash(level, chest, yaw, 0, strokes[n], 2.8f, n == 1 ? -105 : 105, n == 1 ? 105 : -105,
                        0.9f, Vfx.Tint.ROOM, 9);
                sound(level, chest, SoundEvents.f_12317_, 3, 1.5F);
                target.f_19802_ = 0;
                // Only the target is hurt, 20% per cut, with no area test and no riders; three
                // cuts total 60%.
                target.m_6469_(level.m_269111_().m_269333_(boss), damage * 0.20f);
                if (target instanceof ServerPlayer hurt) ScreenFx.shake(hurt, 1.4F, 6);
            });
        }
        after(level, open + 26, () -> {
            // Same room check as the teleport; failing it ends the move without the shot.
            if (!boss.m_6084_() || !target.m_6084_() || target.m_20238_(centre) > radius * radius) {
                rest(boss);
                return;
            }
            act(boss, CaptainEntity.Act.AIM);
            Vec3 from = muzzle(boss);
            Vec3 to = chest(target);
            Vec3 dir = toward(boss, boss.m_20182_(), target.m_20182_());
            Vfx.beam(level, from, to, 0.28f, Vfx.Tint.GAMMA, 10, 1);
            Vfx.boltsOn(level, target, 6, 0.9F, Vfx.Tint.GAMMA, 16);
            Vfx.burst(level, to, 3.8f, 18, Vfx.Tint.GAMMA, 9);
            Vfx.impactFrame(level, to, 26, Vfx.Tint.GAMMA.glow());
            shake(level, to, 26, 2.4f, 12);
            sound(level, to, SoundEvents.f_12521_, 4, 1.4F);
            sound(level, to, SoundEvents.f_11738_, 4, 1.6F);
            // A copy of the move with the GAMMA tint and no flags, so hit uses GAMMA colours and
            // adds no fire, poison or slowness. Together with the cuts, the target takes 1.2 times
            // the base.
            hit(level, boss, target, damage * 0.60f, new Vec3(dir.f_82479_ * 1.6, 0.5, dir.f_82481_ * 1.6),
                    new Move(move.name, move.style, Vfx.Tint.GAMMA, move.power,
                             0));
            // An extra effect on the target, 120 ticks at amplifier 1, on top of hit.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1));

            // Rest comes 10 ticks after the shot.
            after(level, 10, () -> rest(boss));
        });
    }

    /* ── Earth-shaking stomps: a ring of damage around the boss. ───────────────────────────────────────── */

    private static void quake(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = 16;
        // Claims 40 ticks; the stomp lands at tick 16.
        if (!begin(level, boss, charge + 24)) return;
        float size = size(boss);
        hold(boss, charge + 8);
        // Faces the target once, but the damage ring is centred on the boss, so the facing is for
        // looks only.
        face(boss, toward(boss, boss.m_20182_(), target.m_20182_()));
        card(level, boss, move, charge);
        aura(level, boss, move, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_12363_, 4, 0.6F);

        // The stomp animation starts 8 ticks early, so the foot comes down on the damage tick.
        after(level, charge - 8, () -> {
            if (boss.m_6084_()) act(boss, CaptainEntity.Act.STOMP);
        });
        // Radius 9 in rage or 7.5 otherwise, times size, capped at 16: a size-1.9 boss gets 17.1
        // in rage, which is cut to 16.
        float reach = Math.min(16, (rage ? 9 : 7.5f) * size);
        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            // Centred on the boss's position at the moment of the stomp, not on the target.
            Vec3 at = boss.m_20182_();
            Vec3 up = new Vec3(0, 1, 0);
            Vfx.crack(level, at, reach * 1.25f, 13, 0, 360, 1.4f * Math.min(1.8f, size), move.tint, 130);
            Vfx.ring(level, at.m_82520_(0, 0.25, 0), up, 0.5f, reach * 1.3f, 1.6f, move.tint, 14);
            Vfx.ring(level, at.m_82520_(0, 0.6, 0), up, 0.3f, reach * 0.8f, 1.0f, Vfx.Tint.WHITE, 18);
            Vfx.burst(level, at.m_82520_(0, 0.8, 0), reach * 0.6f, 20, move.tint, 9);
            Vfx.sparks(level, at.m_82520_(0, 0.3, 0), up, 120, 1.1f, 85, 0.04f, move.tint, 28);
            Vfx.impactFrame(level, at, 34, move.tint.glow());
            shake(level, at, 40, 3.4f, 24);
            ScreenFx.impact(level, at, reach * 1.6f, 1.0F);
            sound(level, at, SoundEvents.f_11913_, 5, 0.5F);
            sound(level, at, SoundEvents.f_11668_, 4, 0.4F);
            sound(level, at, SoundEvents.f_215771_, 4, 0.7F);
            level.m_8767_(ParticleTypes.f_123777_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 50,
                    reach * 0.4, 0.2, reach * 0.4, 0.03);

            float damage = damage(boss, move, rage);
            // Everyone within reach, 4 blocks up or down, is thrown outward and lifted by 1.1.
            for (LivingEntity victim : around(level, boss, target, at, reach, 4)) {
                Vec3 away = toward(boss, at, victim.m_20182_());
                hit(level, boss, victim, damage, new Vec3(away.f_82479_ * 1.2, 1.1, away.f_82481_ * 1.2), move);
            }
        });
    }

    /* ── Shots: a short volley at the target. ──────────────────────────────────────────────────────────── */

    private static void shot(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = 14;
        int shots = rage ? 4 : 3;
        // Out of rage this claims 14 + 12 + 14 = 40 ticks, with shots at 14, 18 and 22.
        if (!begin(level, boss, charge + shots * 4 + 14)) return;
        float size = size(boss);
        // Rooted until the last shot leaves.
        hold(boss, charge + shots * 4);
        face(boss, toward(boss, boss.m_20182_(), target.m_20182_()));
        act(boss, CaptainEntity.Act.AIM);
        card(level, boss, move, charge);
        // A thin aiming line for the charge, drawn only if the target is alive when the move
        // starts.
        if (target.m_6084_()) Vfx.beam(level, muzzle(boss), chest(target), 0.03f, move.tint, charge, 0);
        sound(level, boss.m_20182_(), SoundEvents.f_11841_, 4, 0.7F);
        // The move's damage is split across the volley, so rage's extra shot adds no damage beyond
        // rage's full multiplier.
        float shotDamage = damage(boss, move, rage) / shots;
        for (int i = 0; i < shots; i++) {
            after(level, charge + i * 4, () -> {
                if (!boss.m_6084_()) return;
                Vec3 from = muzzle(boss);
                Vec3 to = target.m_6084_() ? chest(target)
                        : from.m_82549_(Vec3.m_82498_(0, boss.m_146908_()).m_82490_(20));
                Vec3 dir = to.m_82546_(from).m_82541_();
                // Turns toward each shot's aim point, so the boss tracks a moving target between
                // shots.
                face(boss, toward(boss, boss.m_20182_(), to));
                Vfx.trail(level, from, to, 0.22f * size, move.tint, 9);
                Vfx.burst(level, from, 1.5f * size, 8, move.tint, 4);
                Vfx.ring(level, from, dir, 0.2f, 1.8f * size, 0.5f, move.tint, 6);
                if (move.has(HAKI)) Vfx.boltLine(level, from, to, 2, 0.7f, Vfx.Tint.HAKI, 6);
                sound(level, from, SoundEvents.f_11913_, 3, 1.7F);
                sound(level, from, SoundEvents.f_11928_, 3, 0.7F);
                // Decided when the shot leaves: a dead target or a missing line of sight makes it
                // a miss.
                boolean strikes = target.m_6084_() && boss.m_142582_(target);
                after(level, 2, () -> {
                    Vfx.burst(level, to, 2.6f, 12, move.tint, 7);
                    Vfx.sparks(level, to, dir.m_82490_(-1), 40, 0.8f, 80, 0.035f, move.tint, 18);
                    if (move.has(BURN)) {
                        Vfx.dome(level, to, 2.2f, 3, Vfx.Tint.FLAME, 10, 0);
                        sound(level, to, SoundEvents.f_11913_, 3, 1.0F);
                    }
                    // Lands only if the target's chest is still within 3 blocks (squared 9) of the
                    // aim point 2 ticks later.
                    if (strikes && target.m_6084_() && chest(target).m_82557_(to) < 9) {
                        hit(level, boss, target, shotDamage, new Vec3(dir.f_82479_ * 0.6, 0.25, dir.f_82481_ * 0.6), move);
                    }
                });
            });
        }
        // Rest comes 4 ticks after the last shot.
        after(level, charge + shots * 4 + 4, () -> rest(boss));
    }

    /* ── Rush: a dash to the target ending in a raking blow. ───────────────────────────────────────────── */

    private static void rush(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = 12;
        // Claims 34 ticks; the dash and the blow both happen at tick 12.
        if (!begin(level, boss, charge + 22)) return;
        float size = size(boss);
        Vec3 first = toward(boss, boss.m_20182_(), target.m_20182_());
        face(boss, first);
        hold(boss, charge);
        act(boss, CaptainEntity.Act.DASH);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_12363_, 4, 1.0F);

        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            Vec3 from = boss.m_20182_();
            // Re-aim at the target's current position, or straight ahead if it is gone.
            Vec3 aim = target.m_6084_() ? target.m_20182_() : from.m_82549_(first.m_82490_(8));
            Vec3 dir = toward(boss, from, aim);
            // Stops 1.4 times size short of the target and travels no more than 18 blocks: a
            // size-1 boss 10 blocks away dashes 8.6.
            Vec3 to = reachable(level, from,
                    from.m_82549_(dir.m_82490_(Math.min(18, Math.max(0, flatDistance(from, aim) - 1.4 * size)))));
            boss.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            face(boss, dir);
            if (boss instanceof CaptainEntity cap) cap.smash();
            Vec3 up = new Vec3(0, 1 * size, 0);
            Vfx.trail(level, from.m_82549_(up), to.m_82549_(up), 0.8f * size, move.tint, 12);

            // The blow point is 1.4 times size past the landing, at the height of up.
            Vec3 chest = to.m_82549_(dir.m_82490_(1.4 * size)).m_82549_(up);
            float yaw = yawOf(dir);
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            // Three parallel slashes: one at the centre and one 0.6 times size to either side.
            for (int i = -1; i <= 1; i++) {
                Vfx.slash(level, chest.m_82549_(side.m_82490_(i * 0.6 * size)), yaw, 0, 72, 2.6f * size,
                        -100, 80, 0.6f * size, move.tint, 10);
            }
            Vfx.burst(level, chest, 3.4f * size, 16, move.tint, 8);
            Vfx.impactFrame(level, chest, 24, move.tint.glow());
            shake(level, chest, 26, 2.4f, 12);
            sound(level, chest, SoundEvents.f_12357_, 4, 0.8F);
            sound(level, chest, SoundEvents.f_12317_, 4, 0.6F);

            // Full move damage to each victim, with the flag riders that hit applies.
            float damage = damage(boss, move, rage);
            // A cylinder of radius 3 times size, 3.5 times size up or down, ahead of the landing
            // point.
            for (LivingEntity victim : around(level, boss, target, to.m_82549_(dir.m_82490_(1.4 * size)), 3.0 * size, 3.5 * size)) {
                hit(level, boss, victim, damage, new Vec3(dir.f_82479_ * 2.2, 0.6, dir.f_82481_ * 2.2), move);
            }
        });
    }

    /* ── Clap: two crescents closing on the spot the target stood. ─────────────────────────────────────── */

    private static void clap(ServerLevel level, Mob boss, LivingEntity target, Move move, boolean rage) {
        int charge = 18;
        int close = 8; // ticks for the two sides to meet
        // Claims 46 ticks; the crescents meet at tick 26, where rest is also called.
        if (!begin(level, boss, charge + close + 20)) return;
        hold(boss, charge + close);
        face(boss, toward(boss, boss.m_20182_(), target.m_20182_()));
        act(boss, CaptainEntity.Act.SKY);
        card(level, boss, move, charge);
        aura(level, boss, move, charge);

        // The cage is where the target stood at cast time; leaving its 3.4-block radius before
        // tick 26 avoids the hit.
        Vec3 cage = target.m_20182_();
        Vec3 up = new Vec3(0, 1, 0);
        // A ground ring at the cage for the whole charge shows where the clap will close.
        Vfx.ring(level, cage.m_82520_(0, 0.12, 0), up, 7, 1.5f, 0.6f, move.tint, charge);
        sound(level, cage, SoundEvents.f_271319_, 4, 0.6F);

        float damage = damage(boss, move, rage);
        after(level, charge, () -> {
            if (!boss.m_6084_()) return;
            // The side axis comes from the boss's position at release, so the crescents close
            // across the boss's line to the cage.
            Vec3 dir = toward(boss, boss.m_20182_(), cage);
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            Vec3 chest = cage.m_82520_(0, 1.4, 0);
            for (int i = -1; i <= 1; i += 2) {
                // Crescents start 11 blocks to either side of the cage.
                Vec3 from = chest.m_82549_(side.m_82490_(i * 11));
                Vfx.crescent(level, from, chest, 90, 3.6f, 140, 1.6f, 1.0f, move.tint, close, 0);
                level.m_8767_(ParticleTypes.f_276452_, from.f_82479_, from.f_82480_, from.f_82481_,
                        60, 1, 2, 1, 0.0);
            }
            sound(level, chest, SoundEvents.f_12317_, 4, 0.6F);
            // The blow waits the close time, so the damage lands as the two sides meet.
            after(level, close, () -> {
                Vfx.burst(level, chest, 5.0f, 22, move.tint, 10);
                Vfx.ring(level, chest, side, 0.4f, 6.0f, 1.2f, move.tint, 12);
                Vfx.sparks(level, chest, null, 90, 0.9f, 360, 0.02f, move.tint, 26);
                Vfx.impactFrame(level, chest, 28, move.tint.glow());
                shake(level, chest, 30, 2.8f, 14);
                sound(level, chest, SoundEvents.f_11913_, 4, 0.9F);
                sound(level, chest, SoundEvents.f_11668_, 3, 0.6F);
                level.m_8767_(ParticleTypes.f_276452_, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                        160, 2.0, 2, 2, 0.0);
                for (LivingEntity victim : around(level, boss, target, cage, 3.4, 5)) {
                    // Only a small lift of 0.3 and no horizontal shove; flag riders such as SLOW
                    // still apply.
                    hit(level, boss, victim, damage, new Vec3(0, 0.3, 0), move);
                }
                // Rest is called directly here, at the moment of impact.
                rest(boss);
            });
        });
    }

    /* ── Effects-only techniques called from elsewhere. ────────────────────────────────────────────────── */

    /** Conqueror's haki: a roar with aura, domes, lightning and screen effects for nearby players. */
    public static void conqueror(ServerLevel level, LivingEntity boss, boolean emperor) {
        float size = size(boss);
        // Viewers within 48 blocks of the boss get the full screen treatment.
        int radius = 48;
        // The aura and bolts last 60 ticks, and rest follows at the same moment.
        int time = 60;
        // Unlike the techniques, this claims nothing through begin, so it can play while a move is
        // running.
        act(boss, CaptainEntity.Act.ROAR);
        Vec3 at = boss.m_20182_();
        Vec3 chest = chest(boss);
        Vfx.aura(level, boss, 2.0f, 1.3f, 3, Vfx.Tint.HAKI, time, 17);
        Vfx.boltsOn(level, boss, 9, 1.2f, Vfx.Tint.HAKI, time);
        // The first dome scales with size capped at 1.6, so it is at most 28.8; the later domes
        // are fixed.
        Vfx.dome(level, chest, 18.0f * Math.min(1.6f, size), 9, Vfx.Tint.HAKI, 22, 32);
        // Repeated domes at staggered times.
        after(level, 14, () -> Vfx.dome(level, chest(boss), 13f, 9, Vfx.Tint.HAKI, 20, 32));
        // Both later domes read chest(boss) when they run, so they follow the boss if it moves.
        after(level, 30, () -> Vfx.dome(level, chest(boss), 15f, 9, Vfx.Tint.HAKI, 20, 32));
        Vfx.bolts(level, at, 16.0f, 16, 1, 1.2f, Vfx.Tint.HAKI, time);
        Vfx.bolts(level, at, 11.0f, 9, 2, 1.1f, Vfx.Tint.HAKI, time);
        Vfx.pillar(level, at, 1.5f * size, 60.0f, Vfx.Tint.HAKI, 44, 1);
        Vfx.crack(level, at, 9.0f * size, 12, 0, 360, 1.1f * size, Vfx.Tint.HAKI, 130);
        // An emperor also gets two great rings high in the sky.
        if (emperor) {
            // Rings at 34 and 40 blocks above the boss; the second comes 8 ticks later and is
            // smaller.
            Vec3 gate = at.m_82520_(0, 34, 0);
            Vec3 up = new Vec3(0, 1, 0);
            Vfx.ring(level, gate, up, 4.0f, 70.0f, 7.0f, Vfx.Tint.HAKI, 50);
            after(level, 8, () -> Vfx.ring(level, gate.m_82520_(0, 6, 0), up, 3.0f, 50.0f, 5.0f, Vfx.Tint.HAKI, 50));
        }
        for (ServerPlayer viewer : level.m_6907_()) {
            // Distance is measured to the boss itself, not to the stored position at.
            double distance = Math.sqrt(viewer.m_20280_(boss));
            if (distance < radius) {
                Vfx.wash(viewer, 0x5A0010, 0.55f, 50);
                Vfx.focus(viewer, 0, 1.0f, 50);
                Vfx.bars(viewer, 70);
                Vfx.invert(viewer, 3);
                Vfx.don(viewer, 0xFFFFFF, 30);
            }
        }
        after(level, time, () -> rest(boss));
    }

    /** Kamusari wind-up: haki aura and bolts on the user, focus ring for nearby players. */
    public static void kamusariCharge(ServerLevel level, LivingEntity user, int ticks) {
        // Lasts 6 ticks past the wind-up, so the effect does not drop just before release.
        Vfx.aura(level, user, 1.5f, 1.0f, 2, Vfx.Tint.HAKI, ticks + 6, 17);
        Vfx.boltsOn(level, user, 6, 1.0f, Vfx.Tint.HAKI, ticks + 6);
        for (var viewer : level.m_6907_()) {
            // Players within 32 blocks (squared 1024) get the focus ring.
            if (viewer.m_20280_(user) < 32 * 32) Vfx.focus(viewer, 0xFFFFFF, 0.7f, ticks + 2);
        }
    }

    /** Kamusari held: a smaller aura, stronger once ready. */
    public static void kamusariHold(ServerLevel level, LivingEntity user, boolean ready) {
        // Each call draws a 10-tick aura, so holding needs repeated calls for it to persist; its
        // style bits are 16, plus 1 once ready.
        Vfx.aura(level, user, 1.45f, 0.9f, ready ? 2 : 1, Vfx.Tint.HAKI, 10,
                 0x10 | (ready ? 1 : 0));
        Vfx.boltsOn(level, user, ready ? 5 : 3, 0.9f, Vfx.Tint.HAKI, 9);
        Vfx.bolts(level, user.m_20182_(), ready ? 4.5f : 3.0f, ready ? 6 : 3, 1, 0.8f, Vfx.Tint.HAKI, 9);
    }

    public static void kamusariReady(ServerLevel level, LivingEntity user) {
        Vfx.ring(level, user.m_20182_().m_82520_(0, 0.15, 0), new Vec3(0, 1, 0), 0.4f, 4.5f, 0.7f,
                Vfx.Tint.HAKI, 10);
        Vfx.crack(level, user.m_20182_(), 3.5f, 7, 0, 360, 0.6f, Vfx.Tint.HAKI, 60);
        // Only a player using the technique sees the focus ring.
        if (user instanceof ServerPlayer player) Vfx.focus(player, 0xFFFFFF, 0.6f, 16);
    }

    /** Kamusari released: a haki crescent along the aim, bolts along the range, and a fissure for level cuts. */
    public static void kamusari(ServerLevel level, LivingEntity user, Vec3 origin, Vec3 aim, double range, float size) {
        // aim may have any length; only its direction is used.
        Vec3 dir = aim.m_82541_();
        float yaw = yawOf(dir);
        // Pitch in degrees from the vertical part of the unit aim, clamped so rounding just past 1
        // cannot produce NaN: straight up gives -90, level gives 0.
        float pitch = (float) (-Math.asin(Mth.m_14008_(dir.f_82480_, -1.0, 1.0)) * 180.0 / Math.PI);
        // The far point the crescent flies to, range blocks along the aim.
        Vec3 tip = origin.m_82549_(dir.m_82490_(range));
        // Travel time in ticks, about one per 2.6 blocks but never under 5: range 26 gives 10,
        // range 8 gives 5.
        int travel = Math.max(5, (int) (range / 2.6));
        Vfx.slash(level, origin, yaw, pitch, 8f, 3.4f * size, 115f, -115f, 1.3f * size, Vfx.Tint.HAKI, 11);
        Vfx.crescent(level, origin.m_82549_(dir), tip, 6f, 3.4f * size, 130f, 1.3f * size, 1.6f, Vfx.Tint.HAKI,
                     travel, 1);
        Vfx.impactFrame(level, origin, 30, Vfx.Tint.HAKI.glow());
        hakiCrackle(level, origin, 5.0f * size, 14);
        for (int i = 1; i <= 3; i++) {
            // Bolts at a third, two thirds and the end of the range; with travel 10, integer
            // division puts them at ticks 3, 6 and 10.
            Vec3 at = origin.m_82549_(dir.m_82490_(range * i / 3.0));
            after(level, travel * i / 3, () -> Vfx.bolts(level, at, 4.0f * size, 7, 0, 1.0f, Vfx.Tint.HAKI, 12));
        }
        // The end burst and ring play when the crescent arrives, at the full travel time.
        after(level, travel, () -> {
            Vfx.burst(level, tip, 5.0f * size, 20, Vfx.Tint.HAKI, 10);
            Vfx.ring(level, tip, dir, 0.5f, 5.5f * size, 1.1f, Vfx.Tint.HAKI, 12);
        });
        if (Math.abs(dir.f_82480_) < 0.35) { // only near-horizontal cuts mark the ground
            // Flattened and renormalised; the horizontal part cannot vanish here because |y| <
            // 0.35. The fissure starts one block out from the user's feet.
            Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_).m_82541_();
            Vfx.fissure(level, user.m_20182_().m_82549_(flat), user.m_20182_().m_82549_(flat.m_82490_(range)),
                    0.25f * size, 0, travel, Vfx.Tint.HAKI, 100);
        }
    }

    /** The tell while gathering: steel spiralling into the hand. */
    public static void gather(ServerLevel level, Vec3 at) {
        Vfx.ring(level, at, new Vec3(0, 1, 0), 2.4f, 0.5f, 0.4f, Vfx.Tint.STEEL, 8);
    }

    /** A fired air blade: a slash and a crescent flying along the aim. */
    public static void airBlade(ServerLevel level, Vec3 origin, Vec3 aim, double range) {
        // Only the direction of aim is used, so its length does not matter.
        Vec3 dir = aim.m_82541_();
        float yaw = yawOf(dir);
        // A random roll between -25 and 25 degrees, shared by the slash and the crescent.
        float tilt = (level.f_46441_.m_188501_() - 0.5f) * 50;
        Vfx.slash(level, origin, yaw, 0, tilt, 2.2f, 100f, -100f, 0.7f, Vfx.Tint.STEEL, 8);
        // Crescent lifetime of one tick per 1.3 blocks, rounded up: range 13 gives 10.
        Vfx.crescent(level, origin, origin.m_82549_(dir.m_82490_(range)), tilt, 1.5f, 125f, 0.6f, 1.3f,
                     Vfx.Tint.STEEL, (int) Math.ceil(range / 1.3), 0);
    }

    /** The finger pistol: a flash at the hand, and a trail and burst on the target when there is one. */
    public static void fingerPistol(ServerLevel level, Vec3 hand, @Nullable LivingEntity target) {
        Vfx.burst(level, hand, 1.4f, 8, Vfx.Tint.WHITE, 5);
        // With no target, only the muzzle flash shows.
        if (target != null) {
            Vfx.trail(level, hand, chest(target), 0.14f, Vfx.Tint.BLOOD, 6);
            Vfx.burst(level, chest(target), 1.8f, 10, Vfx.Tint.BLOOD, 6);
        }
    }

    /** A shockwave: ring, dome, burst and ground cracks around a point. */
    public static void shockwave(ServerLevel level, Vec3 centre, float reach) {
        Vec3 up = new Vec3(0, 1, 0);
        // The ring spreads to 1.3 times reach, wider than the dome.
        Vfx.ring(level, centre, up, 0.5f, reach * 1.3f, 1.4f, Vfx.Tint.WHITE, 14);
        Vfx.dome(level, centre, reach, 4, Vfx.Tint.QUAKE, 14, 32);
        Vfx.burst(level, centre, reach * 0.7f, 20, Vfx.Tint.WHITE, 9);
        // The cracks are drawn 1.2 blocks below the centre.
        Vfx.crack(level, centre.m_82492_(0, 1.2, 0), reach * 1.2f, 10, 0, 360, 1.0f, Vfx.Tint.QUAKE, 100);
        Vfx.impactFrame(level, centre, 28, 0xFFFFFF);
    }

    /** A landing from a jump or stomp: a small ring and cracks. */
    public static void landing(ServerLevel level, Vec3 at) {
        // Fixed sizes, not scaled by any body.
        Vfx.ring(level, at.m_82520_(0, 0.2, 0), new Vec3(0, 1, 0), 0.3f, 3.8f, 0.8f, Vfx.Tint.WHITE, 9);
        Vfx.crack(level, at, 3.5f, 7, 0, 360, 0.6f, Vfx.Tint.QUAKE, 70);
    }

    /**
     * Visuals for a captain's ordinary attack, styled after the first move of its base set.
     */
    public static void basic(ServerLevel level, LivingEntity boss) {
        // Needs a CaptainEntity that is also a Mob and is not running a move, so these visuals
        // never overlap a technique.
        if (!(boss instanceof Mob mob) || !(boss instanceof CaptainEntity cap) || BossMoves.busy(boss)) return;
        LivingEntity target = mob.m_5448_();
        // Uses the variant's base set, not a form set, and does nothing without a living target.
        List<Move> moves = target == null || !target.m_6084_() ? null : MOVES.get(cap.getVariant().getId());
        if (moves == null) return;
        // Only the first move sets the look, so a captain's ordinary attack always matches its
        // first listed technique.
        Move style = moves.get(0);
        float size = size(boss);
        // Aimed from the boss toward the target's current position on the ground plane.
        Vec3 dir = toward(boss, boss.m_20182_(), target.m_20182_());
        float yaw = yawOf(dir);
        // The effects start 0.7 times size ahead of the boss's chest and end at the target's
        // chest.
        Vec3 chest = chest(boss).m_82549_(dir.m_82490_(0.7 * size));
        Vec3 apex = chest(target);
        Vec3 up = new Vec3(0, 1, 0);

        switch (style.style) {
            case PUNCH, KICK, RUSH, QUAKE -> { // a blow landing on the target
                Vfx.trail(level, chest, apex, 0.35f * size, style.tint, 8);
                Vfx.ring(level, apex, dir, 0.2f, 2.6f * size, 0.7f, style.tint, 8);
                Vfx.burst(level, apex, 2.2f * size, 12, style.tint, 6);
            }
            case FLURRY, IAI, GREAT, WIDE, TRIPLE, UNSEEN_CUTS -> { // a sword slash
                // A random roll between -60 and 60 degrees.
                float roll = (level.f_46441_.m_188501_() - 0.5f) * 120f;
                Vfx.slash(level, chest, yaw, 0, roll, 2.6f * size, 100f, -100f, 0.9f * size, style.tint, 8);
                Vfx.crescent(level, chest, apex.m_82549_(dir.m_82490_(2)), roll, 1.5f * size, 120f, 0.6f * size,
                             1.3f, style.tint, 6, 0);
            }
            case BEAM -> {
                Vfx.beam(level, chest, apex, 0.22f * size, style.tint, 8, 0);
                Vfx.burst(level, apex, 2.4f, 12, style.tint, 6);
            }
            case THUNDER -> { // a small strike where the target stands
                Vfx.pillar(level, target.m_20182_(), 0.7f, 30f, style.tint, 10, 1);
                Vfx.bolts(level, target.m_20182_(), 3.0f, 6, 1, 0.7f, style.tint, 8);
            }
            case SHOT -> {
                Vfx.trail(level, chest, apex, 0.16f, style.tint, 7);
                Vfx.burst(level, chest, 1.0f, 6, style.tint, 4);
                Vfx.burst(level, apex, 1.6f, 8, style.tint, 5);
            }
            // The styles left here are BLAST, ROOM and CLAP, which get a small dome and ring on
            // the target.
            default -> {
                Vfx.dome(level, apex, 2.4f, 3, style.tint, 10, 32);
                Vfx.ring(level, target.m_20182_().m_82520_(0, 0.15, 0), up, 0.3f, 3.0f, 0.6f, style.tint, 8);
            }
        }
    }

    /** Visuals for a landed melee blow, in the colour of the captain's first move. */
    public static void melee(ServerLevel level, LivingEntity boss, LivingEntity victim, String captain) {
        // Keyed by the captain string as given; base set only.
        List<Move> moves = MOVES.get(captain);
        Move style = moves == null ? null : moves.get(0);
        // Unknown captains fall back to STEEL colours and, below, the blunt style.
        Vfx.Tint tint = style == null ? Vfx.Tint.STEEL : style.tint;
        float size = size(boss);
        Vec3 dir = toward(boss, boss.m_20182_(), victim.m_20182_());
        Vec3 chest = chest(victim);
        // PUNCH as the fallback routes unknown captains to the blunt branch.
        Style kind = style == null ? Style.PUNCH : style.style;
        RandomSource random = level.f_46441_;
        switch (kind) {
            // RUSH counts as a blade style here, while basic draws it as a blow.
            case IAI, GREAT, WIDE, TRIPLE, FLURRY, UNSEEN_CUTS, RUSH -> { // blade styles: a slash and sparks
                float roll = (random.m_188501_() - 0.5f) * 150f;
                boolean top = random.m_188499_();
                // The slash size is 0.8 times the distance, held between 0.9 and 2.6 times size: 2
                // blocks apart gives 1.6.
                float reach = (float) Mth.m_14008_(boss.m_20270_(victim) * 0.8, 0.9, 2.6 * size);
                Vfx.slash(level, chest(boss), yawOf(dir), 0, roll, reach,
                          top ? 95 : -95, top ? -95 : 95, 0.55f * size, tint, 7);
                Vfx.sparks(level, chest, dir, 16, 0.6f, 70, 0.035f, tint, 14);
            }
            default -> { // a blunt impact
                Vfx.ring(level, chest, dir, 0.2f, 2.4f * size, 0.6f, tint, 8);
                Vfx.burst(level, chest, 1.8f * size, 10, tint, 6);
            }
        }
    }
}
