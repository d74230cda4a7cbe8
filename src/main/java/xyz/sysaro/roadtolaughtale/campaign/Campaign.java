/*
 * Tracks and advances each player's place in a linear story campaign, kept as an NBT compound
 * inside the player's persistent data. The compound holds a stage index into CampaignQuests.ALL, a
 * list of step keys marked done, boolean flags, a kill tally for the active kill step, and a
 * record of delivery steps already asked for. Event entry points (NPC talk, kills, bell, log pose,
 * milestone facts) and the per-tick checks set flags or mark steps done, then call update. Update
 * moves forward through every quest whose steps all count as done, running completion effects and
 * starting the next quest. Two static maps shared by all players hold talk and idle cooldowns in
 * level time; they are not saved and are cleared per player by forget.
 */
package xyz.sysaro.roadtolaughtale.campaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicHooks;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.compat.SkyIslandCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLQuests;
import xyz.sysaro.roadtolaughtale.life.LifeRequests;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryPlan;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * Static-only holder of campaign logic; the private constructor means it is never instantiated,
 * and all state lives in player NBT or the two static maps.
 */
public final class Campaign {
    /**
     * Name of the compound under the player's persistent data; data, copy and reset all address
     * it.
     */
    public static final String TAG = "RoadToLaughTaleCampaign";

    /**
     * Keys inside that compound: init marks one-time setup, stage is the quest index, done a
     * string list of step keys, flags a compound of booleans, kills the tally for the active KILL
     * step, asked the delivery steps already requested, version the save format.
     */
    private static final String K_INIT = "init";
    private static final String K_STAGE = "stage";
    private static final String K_DONE = "done";
    private static final String K_FLAGS = "flags";
    private static final String K_KILLS = "kills";
    private static final String K_ASKED = "asked";
    private static final String K_VERSION = "version";
    /**
     * data() runs migrate on any initialized compound whose stored version is below this, so
     * raising it needs a matching branch in migrate.
     */
    private static final int VERSION = 3;

    // Save migration: stages past these thresholds are shifted by the number of quests inserted later.
    private static final int V1_FAREWELL = 7;
    /**
     * Thresholds are compared in order, so the second check sees a stage already shifted by the
     * first.
     */
    private static final int V2_INSERTED = 6;
    private static final int V2_NEW_WORLD = 35;
    private static final int V3_INSERTED = 2;

    /**
     * Flag names stored as booleans in the flags compound; setFlag latches them. Other flags such
     * as "coated", "bell", "franky" and "sky_reached" are used as string literals further down.
     */
    public static final String F_PROLOGUE = "prologue";
    public static final String F_LEGACY = "legacy";
    public static final String F_BOAT = "boat";
    public static final String F_FOOD = "food";
    public static final String F_SHIP_DEED = "ship_deed";
    public static final String F_SCRIPT = "script_learned";
    public static final String F_ETERNAL = "eternal_pose_given";
    public static final String F_OHARA_SKIPPED = "ohara_skipped";

    /**
     * Cooldowns are in level ticks: 20 ticks is one second and 600 is thirty seconds at the
     * standard tick rate.
     */
    private static final long TALK_COOLDOWN = 20L;
    private static final long IDLE_COOLDOWN = 600L;
    /**
     * LAST_TALK is keyed by player UUID; every LAST_IDLE key starts with the player's UUID string,
     * which lets forget drop one player's entries by prefix.
     */
    private static final Map<UUID, Long> LAST_TALK = new HashMap<>();
    private static final Map<String, Long> LAST_IDLE = new HashMap<>();

    // Shandora's offset inside the Skypiea story plan.
    private static final int SHANDORA_U = -60;
    private static final int SHANDORA_V = 10;
    private static final int SHANDORA_Y = 213;

    /**
     * Never called; all members are static.
     */
    private Campaign() {
    }

    // ------------------------------------------------------------------
    // state plumbing
    // ------------------------------------------------------------------

    public static boolean enabled() {
        // Most public entry points return early when this is false, so turning off the config or
        // lacking a generated layout freezes campaign progress without deleting it.
        return RTLConfig.campaignEnabled() && StoryIslandLayout.generated();
    }

    /**
     * True when the sky-island compat is loaded and the sky islands are not generated in their own
     * realm; the campaign then uses the compat's sky steps.
     */
    public static boolean skyMode() {
        return SkyIslandCompat.isLoaded() && !OceanWorldgen.skyRealm();
    }

    /**
     * Every read or write of campaign state goes through here, so init and migrate happen lazily
     * on the first access after login, reset or an update. The returned compound is the one stored
     * under TAG, so writes to it persist.
     */
    public static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        // A missing entry, or one of the wrong type, is replaced with a fresh compound.
        if (!root.m_128425_(TAG, 10))
            root.m_128365_(TAG, new CompoundTag());
        CompoundTag data = root.m_128469_(TAG);
        // A fresh compound has no init key, which reads as false, so init runs exactly once per
        // compound.
        if (!data.m_128471_(K_INIT)) {
            init(player, data);
        } else if (data.m_128451_(K_VERSION) < VERSION) {
            migrate(data);
        }
        return data;
    }

    /** Shifts the stage of older saves past the quests inserted by later versions. */
    private static void migrate(CompoundTag data) {
        // Worked example: version 1 at stage 10 becomes 16, since 10 > 7 adds 6, and 16 is not
        // above 35. Version 1 at stage 40 becomes 46, then 48. Version 2 at stage 40 skips the
        // first shift and becomes 42. Version 2 at stage 35 stays at 35.
        int v = data.m_128451_(K_VERSION);
        int stage = data.m_128451_(K_STAGE);
        if (v < VERSION - 1 && stage > V1_FAREWELL) {
            stage += V2_INSERTED;
        }
        if (v < VERSION && stage > V2_NEW_WORLD) {
            stage += V3_INSERTED;
        }
        // Writing the version last means a migrated compound is never shifted twice.
        data.m_128405_(K_STAGE, stage);
        data.m_128405_(K_VERSION, VERSION);
    }

    /**
     * Seeds a new compound. With no stage written, stage reads as 0, the first quest.
     */
    private static void init(Player player, CompoundTag data) {
        data.m_128379_(K_INIT, true);
        data.m_128405_(K_VERSION, VERSION);
        CompoundTag flags = new CompoundTag();
        data.m_128365_(K_FLAGS, flags);

        // Players who already have road progress, a forged pose, or have reached Laugh Tale start
        // with the campaign finished: the stage equals the quest count, and the legacy and
        // prologue flags are set, so no prologue plays.
        int roads = PoneglyphProgress.countRoads(player);
        boolean graduate = roads > 0 || PoneglyphProgress.hasForgedPose(player)
                || PoneglyphProgress.hasReachedLaughTale(player);
        if (graduate) {
            data.m_128405_(K_STAGE, CampaignQuests.ALL.size());
            flags.m_128379_(F_LEGACY, true);
            flags.m_128379_(F_PROLOGUE, true);
        }
        // Three or more lore Poneglyphs pre-set the eternal flag, so giveEternalPose hands them
        // nothing. They also get the script flag when they graduated or the campaign is disabled
        // in config.
        if (PoneglyphProgress.countLore(player) >= 3) {
            flags.m_128379_(F_ETERNAL, true);
            if (graduate || !RTLConfig.campaignEnabled()) {
                flags.m_128379_(F_SCRIPT, true);
            }
        }
    }

    /** Carries campaign state across death so re-spawning does not reset the whole road. */
    public static void copy(Player from, Player to) {
        CompoundTag old = from.getPersistentData();
        if (!old.m_128425_(TAG, 10))
            return;
        to.getPersistentData().m_128365_(TAG, old.m_128469_(TAG).m_6426_());
    }

    /**
     * Removing the compound makes the next data() call run init again, so the graduation checks
     * apply afresh.
     */
    public static void reset(Player player) {
        player.getPersistentData().m_128473_(TAG);
    }

    // ------------------------------------------------------------------
    // flags & progression
    // ------------------------------------------------------------------

    private static CompoundTag flags(Player player) {
        CompoundTag data = data(player);
        if (!data.m_128425_(K_FLAGS, 10))
            data.m_128365_(K_FLAGS, new CompoundTag());
        return data.m_128469_(K_FLAGS);
    }

    /**
     * Absent flags read as false.
     */
    public static boolean hasFlag(Player player, String flag) {
        return flags(player).m_128471_(flag);
    }

    /** Per-island arrival flag; a null island stands for Ohara. */
    public static String visitFlag(@Nullable StoryIsland island) {
        // Yields "visit.ohara" for null; otherwise "visit." followed by the island's id.
        return "visit." + (island == null ? "ohara" : island.getId());
    }

    /** Sets a flag; returns true only the first time so callers can react to it exactly once. */
    public static boolean setFlag(Player player, String flag) {
        // A flag once set is never cleared in this class, except by reset or init; setStage leaves
        // flags alone.
        CompoundTag flags = flags(player);
        if (flags.m_128471_(flag))
            return false;
        flags.m_128379_(flag, true);
        return true;
    }

    /**
     * Reads the done list as strings into a new Java list, so changes to the result do not reach
     * the NBT.
     */
    private static List<String> doneList(Player player) {
        ListTag list = data(player).m_128437_(K_DONE, 8);
        List<String> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++)
            out.add(list.m_128778_(i));
        return out;
    }

    /**
     * Adds step.key() unless it is already present, so a step is never listed twice.
     */
    private static void markDone(Player player, CampaignQuests.Step step) {
        CompoundTag data = data(player);
        ListTag list = data.m_128437_(K_DONE, 8);
        for (int i = 0; i < list.size(); i++)
            if (list.m_128778_(i).equals(step.key()))
                return;
        list.add(StringTag.m_129297_(step.key()));
        // Stores the list back, which attaches it when the key was missing and the read produced a
        // new list.
        data.m_128365_(K_DONE, list);
    }

    /** Current quest index; equals {@link CampaignQuests#ALL} size once the campaign is finished. */
    public static int stage(Player player) {
        // Clamped to [0, ALL.size()]: a stored -3 reads as 0 and 999 reads as the quest count, so
        // index lookups stay in range.
        return Math.max(0, Math.min(data(player).m_128451_(K_STAGE), CampaignQuests.ALL.size()));
    }

    @Nullable
    public static CampaignQuests.Def current(Player player) {
        // Null both when the campaign is disabled and when the stage is past the last quest.
        if (!enabled())
            return null;
        int stage = stage(player);
        return stage < CampaignQuests.ALL.size() ? CampaignQuests.ALL.get(stage) : null;
    }

    public static CampaignQuests.Act act(Player player) {
        CampaignQuests.Def def = current(player);
        // With no current quest, whether disabled or finished, the act reported is NEW_WORLD.
        return def == null ? CampaignQuests.Act.NEW_WORLD : def.act();
    }

    public static boolean isComplete(Player player) {
        // Counts as complete when disabled, which also unlocks the Red Log Pose in
        // canUseRedLogPose.
        return !enabled() || stage(player) >= CampaignQuests.ALL.size();
    }

    /**
     * Whether the Ohara act is behind the player. Always true with the campaign or Ohara disabled;
     * otherwise compared against the stage rather than a flag.
     */
    public static boolean oharaActDone(Player player) {
        if (!enabled() || !RTLConfig.spawnOhara())
            return true;
        // Reaching the stage index that endIndexOf returns for OHARA counts as done, so skipped
        // Ohara quests (see update) also satisfy this.
        return stage(player) >= CampaignQuests.endIndexOf(CampaignQuests.Act.OHARA);
    }

    /** Lore Poneglyphs needed before the Road Poneglyphs can be read. */
    public static int loreRequired() {
        // Falls back to three lore pieces when the campaign is off.
        return enabled() ? RTLConfig.loreRequiredForRoads() : 3;
    }

    /** Enough lore has been read and the Ohara act is done. */
    public static boolean canReadRoads(Player player) {
        return PoneglyphProgress.countLore(player) >= loreRequired() && oharaActDone(player);
    }

    /** The Red Log Pose stays locked until the campaign is complete, if the config requires it. */
    public static boolean canUseRedLogPose(Player player) {
        // With the config requirement off this is always true.
        return !RTLConfig.requireFullCampaign() || isComplete(player);
    }

    // ------------------------------------------------------------------
    // objective evaluation
    // ------------------------------------------------------------------

    public static List<CampaignQuests.Step> steps(CampaignQuests.Def def) {
        // The step list depends on skyMode, so one quest can have different steps with and without
        // the sky-island compat. Every step walk in this class goes through here.
        return def.steps(skyMode());
    }

    /**
     * A step counts as done either by an explicit entry in the done list or by a fact derived live
     * from flags and Poneglyph progress.
     */
    public static boolean isDone(Player player, CampaignQuests.Step step) {
        if (doneList(player).contains(step.key()))
            return true;
        return fact(player, step);
    }

    private static boolean fact(Player player, CampaignQuests.Step step) {
        // TALK, DELIVER and KILL have no fact; they count only after markDone. A "coated" FLAG
        // step is also met by coated(), and the Ohara visit step (null island) is also met once
        // the player has seen Ohara.
        return switch (step.kind()) {
            case FLAG -> hasFlag(player, step.flag()) || ("coated".equals(step.flag()) && coated(player));
            case VISIT -> hasFlag(player, visitFlag(step.island()))
                    || (step.island() == null && PoneglyphProgress.hasSeenOhara(player));
            case LORE -> step.lore() != null && PoneglyphProgress.hasLore(player, step.lore());
            // Unlike the latched flags, this is re-read each time from the current lore count.
            case LORE_COUNT -> PoneglyphProgress.countLore(player) >= step.target();
            case HAVE_BOAT -> hasFlag(player, F_BOAT);
            case HAVE_FOOD -> hasFlag(player, F_FOOD);
            case SHIP_DEED -> hasFlag(player, F_SHIP_DEED);
            case TALK, DELIVER, KILL -> false;
        };
    }

    /**
     * Single tally shared by whatever KILL step is active; advance, setStage, forceNext and a
     * finished kill step reset it to 0.
     */
    public static int kills(Player player) {
        return data(player).m_128451_(K_KILLS);
    }

    public static boolean coated(Player player) {
        // Also true for players whose stage is at or past the end of the Sabaody act, even without
        // the flag.
        return hasFlag(player, "coated") || stage(player) >= CampaignQuests.endIndexOf(CampaignQuests.Act.SABAODY);
    }

    /** Current value toward a step's target, for display. */
    public static float progress(Player player, CampaignQuests.Def def, int index) {
        // Out-of-range indexes report 0.
        List<CampaignQuests.Step> steps = steps(def);
        if (index < 0 || index >= steps.size())
            return 0;
        CampaignQuests.Step step = steps.get(index);
        int stage = stage(player);
        // Earlier quests, a disabled campaign, or a done step show full progress; later quests
        // show 0.
        if (def.index() < stage || !enabled() || isDone(player, step))
            return step.target();
        if (def.index() > stage)
            return 0;
        // Example: a LORE_COUNT step with target 5 and 3 lore read shows 3. KILL shows the tally
        // only for the active step, since the tally belongs to that step alone; other kinds show 0
        // until done.
        return switch (step.kind()) {
            case LORE_COUNT -> Math.min(step.target(), PoneglyphProgress.countLore(player));
            case KILL -> step == activeStep(player) ? Math.min(step.target(), data(player).m_128451_(K_KILLS)) : 0;
            default -> 0;
        };
    }

    @Nullable
    public static CampaignQuests.Step activeStep(Player player) {
        // Returns the first unfinished step in list order, or null when there is no current quest
        // or every step counts as done.
        CampaignQuests.Def def = current(player);
        if (def == null)
            return null;
        for (CampaignQuests.Step step : steps(def))
            if (!isDone(player, step))
                return step;
        return null;
    }

    /** The first unfinished step of the current quest that belongs to this NPC. */
    @Nullable
    private static CampaignQuests.Step stepFor(Player player, NpcRole role) {
        // Used so an NPC only handles steps assigned to their role, skipping steps already done.
        CampaignQuests.Def def = current(player);
        if (def == null)
            return null;
        for (CampaignQuests.Step step : steps(def))
            if (step.role() == role && !isDone(player, step))
                return step;
        return null;
    }

    /**
     * True only when every step listed before step in the current quest is done. Steps are
     * compared by identity, so step must be an instance taken from steps(def); if it is not found,
     * the result is false.
     */
    private static boolean previousDone(Player player, CampaignQuests.Step step) {
        CampaignQuests.Def def = current(player);
        if (def == null)
            return false;
        for (CampaignQuests.Step other : steps(def)) {
            if (other == step)
                return true;
            if (!isDone(player, other))
                return false;
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  advancement
    // ------------------------------------------------------------------

    /**
     * Walks forward through every quest whose steps are all done, including across quest boundaries,
     * so it can be called repeatedly without double-granting.
     */
    public static void update(ServerPlayer player) {
        if (!enabled())
            return;
        // Bounds one call to 64 quest advances. Example: if quests 4 and 5 are both already
        // satisfied by facts, a single call moves the stage from 4 to 6.
        for (int guard = 0; guard < 64; guard++) {
            CampaignQuests.Def def = current(player);
            if (def == null)
                return;
            // With Ohara disabled its quests are skipped outright.
            if (def.act() == CampaignQuests.Act.OHARA && !RTLConfig.spawnOhara()) {
                if (setFlag(player, F_OHARA_SKIPPED)) {
                    player.m_213846_(
                            Component.m_237115_("roadtolaughtale.campaign.ohara_skipped")
                                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                }
                advance(player, def, false);
                continue;
            }
            boolean done = true;
            for (CampaignQuests.Step step : steps(def)) {
                if (!isDone(player, step)) {
                    done = false;
                    break;
                }
            }
            if (!done)
                return;
            // Reached only when every step of the current quest is done.
            advance(player, def, true);
        }
    }

    /** Steps past {@code def}: resets the tally, runs the quest's hook, and opens the next quest. */
    private static void advance(ServerPlayer player, CampaignQuests.Def def, boolean effects) {
        CompoundTag data = data(player);
        // The stage comes from the quest's own index, not the stored stage, and the kill tally is
        // cleared so the next quest's KILL step starts at 0.
        data.m_128405_(K_STAGE, def.index() + 1);
        data.m_128405_(K_KILLS, 0);
        // Effects run before the quest sync and before the next quest starts, so act-complete
        // messages appear before the next quest's step list.
        if (effects)
            onQuestDone(player, def);
        RTLQuestHooks.syncAndComplete(player);
        CampaignQuests.Def next = current(player);
        if (next != null)
            startQuest(player, next);
        LifeRequests.syncToClient(player);
    }

    private static void startQuest(ServerPlayer player, CampaignQuests.Def def) {
        // Registers the quest with the quest menu, then prints each step not already done in chat.
        RTLQuestHooks.start(player, RTLQuests.campaign(def));
        for (CampaignQuests.Step step : steps(def))
            if (!isDone(player, step))
                player.m_213846_(Component.m_237113_("  \u00bb ").m_130940_(ChatFormatting.GOLD)
                        .m_7220_(step.title().m_6881_().m_130940_(ChatFormatting.GRAY)));
    }

    /** Ensures the current campaign quest shows in the quest menu. */
    public static void ensureQuestStarted(ServerPlayer player) {
        // Safe to call repeatedly, for example on login. Also pushes the life requests to the
        // client even when the campaign is finished.
        CampaignQuests.Def def = current(player);
        if (def != null)
            RTLQuestHooks.start(player, RTLQuests.campaign(def));
        LifeRequests.syncToClient(player);
    }

    private static void onQuestDone(ServerPlayer player, CampaignQuests.Def def) {
        // Quest-specific rewards and cinematics keyed by quest id; unknown ids do nothing here.
        switch (def.id()) {
            case "reading_lessons" -> giveEternalPose(player);
            case "coating" -> {
                setFlag(player, "coated");
                EniesLobby.cinematic(player, "sabaody_coating",
                        spot(player.m_284548_(), StoryIsland.SABAODY, "coater"));
            }
            case "night_at_galley_la" -> {
                EniesLobby.reveal(player);
            }
            case "gates_of_justice" -> {
                EniesLobby.frankysGift(player);
            }
            default -> {
            }
        }
        // Everything below runs only for the last quest of an act.
        if (!def.endsAct())
            return;

        RTLAdvancements.grantAct(player, def.act());

        // The Alabasta finale plays the rain cinematic.
        if (def.act() == CampaignQuests.Act.ALABASTA) {
            EniesLobby.cinematic(player, "alabasta_rain", spot(player.m_284548_(), StoryIsland.ALABASTA, "vivi"));
        }

        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 0.7F, 1.0F);
        player.m_213846_(Component.m_237110_("roadtolaughtale.campaign.act_complete", def.act().getTitle())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));

        // After the final quest the campaign-complete path runs; otherwise the next quest's act
        // title is announced.
        if (def.index() + 1 >= CampaignQuests.ALL.size()) {
            player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.complete").m_130940_(ChatFormatting.AQUA));
            Voices.playSequence(player, VoiceLine.CAMPAIGN_DONE);
            RTLQuestHooks.onCampaignComplete(player);
        } else {
            CampaignQuests.Act next = CampaignQuests.ALL.get(def.index() + 1).act();
            player.m_213846_(
                    Component.m_237110_("roadtolaughtale.campaign.next_act", next.getTitle()).m_130940_(ChatFormatting.YELLOW));
            Voices.playSequence(player, VoiceLine.LOGPOSE_NEXT);
        }

        // Ending the Ohara or Fishman Island act tries to unlock the script. The burst plays only
        // when this call is the one that set the flag and the player is in a server level.
        if ((def.act() == CampaignQuests.Act.OHARA || def.act() == CampaignQuests.Act.FISHMAN_ISLAND)
                && checkScriptLearned(player)
                && player.m_9236_() instanceof ServerLevel lvl) {
            LorePoneglyphBlock.scriptLearnedBurst(lvl, player);
        }
    }

    /** First arrival in the overworld: starter items, the first quest and the prologue cinematic, once. */
    public static void tryPrologue(ServerPlayer player) {
        // Runs only for a living player in the overworld; tick calls this on every tick, so these
        // checks and the early return below keep later ticks cheap.
        if (!player.m_6084_() || !player.m_9236_().m_46472_().equals(Level.f_46428_))
            return;
        // setFlag goes first so the starter items and the first quest are handed out once; the
        // cinematic is tracked separately and is retried on later calls until it has been seen.
        boolean firstTime = setFlag(player, F_PROLOGUE);
        boolean cinematic = Cinematics.hasSeen(player, CinematicHooks.PROLOGUE);
        // Nothing left to do once both the prologue and its cinematic happened.
        if (!firstTime && cinematic)
            return;

        if (firstTime) {
            if (RTLConfig.campaignStarterItems()) {
                // Starter items are skipped when the player already carries the same item.
                if (!hasItem(player, RTLItems.HISTORIANS_JOURNAL.get().m_7968_()))
                    give(player, new ItemStack(RTLItems.HISTORIANS_JOURNAL.get()));
                if (!hasItem(player, RTLItems.LOG_POSE.get().m_7968_()))
                    give(player, new ItemStack(RTLItems.LOG_POSE.get()));
            }
            player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.prologue")
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            // Null when the campaign is disabled or already finished, as for graduates from init.
            CampaignQuests.Def first = current(player);
            if (first != null)
                startQuest(player, first);
        }

        if (!cinematic) {
            // Only on first arrival do the voice lines stand in for a cinematic that did not play;
            // on later calls only the cinematic is tried.
            boolean video = CinematicHooks.onPrologue(player);
            // Without the cinematic, voice the prologue lines directly on the first arrival.
            if (!video && firstTime) {
                Voices.playSequenceAfter(player, 60,
                        VoiceLine.PROLOGUE_1, VoiceLine.PROLOGUE_2, VoiceLine.PROLOGUE_3);
            }
        }
    }

    /** Unlocks the Ancient Script once the player can read the roads; true only the first time. */
    public static boolean checkScriptLearned(ServerPlayer player) {
        // setFlag sits second in the condition, so the flag is set only once the roads are
        // readable, and the rewards run once.
        if (canReadRoads(player) && setFlag(player, F_SCRIPT)) {
            player.m_213846_(
                    Component.m_237115_("roadtolaughtale.message.language_learned")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            if (!hasItem(player, RTLItems.HISTORIANS_JOURNAL.get().m_7968_()))
                give(player, new ItemStack(RTLItems.HISTORIANS_JOURNAL.get()));
            giveEternalPose(player);
            RTLAdvancements.grantAncientScript(player);
            CinematicHooks.onOharaMemory(player);
            return true;
        }
        return false;
    }

    private static void giveEternalPose(ServerPlayer player) {
        // Latched by F_ETERNAL, so the pose is given at most once, whether through the
        // reading-lessons quest or through learning the script.
        if (!setFlag(player, F_ETERNAL))
            return;
        give(player, new ItemStack(RTLItems.ETERNAL_POSE.get()));
        player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.eternal_pose").m_130940_(ChatFormatting.AQUA));
    }

    // ------------------------------------------------------------------
    // talking to NPCs
    // ------------------------------------------------------------------

    /**
     * Handles a story NPC's right-click: side quests, the NPC's step of the current quest, or an idle
     * line with a reminder of the current objective.
     */
    public static void onNpcInteract(ServerPlayer player, NpcRole role, @Nullable StoryNpcEntity npc) {
        // Right-clicks within TALK_COOLDOWN ticks of the last one are ignored. Example: last 100,
        // now 110 is blocked; if level time moved backwards, say to 50, the now >= last test lets
        // the click through.
        long now = player.m_284548_().m_46467_();
        Long last = LAST_TALK.get(player.m_20148_());
        if (last != null && now - last < TALK_COOLDOWN && now >= last)
            return;
        LAST_TALK.put(player.m_20148_(), now);

        // Sneaking hands the talk to the side quests first.
        if (player.m_6144_() && SideQuests.onTalk(player, role, true))
            return;

        // With the campaign off, NPCs only offer side quests or an idle line.
        if (!enabled()) {
            if (!SideQuests.onTalk(player, role, false)) {
                idle(player, role, now, true);
                sideHint(player, role);
            }
            return;
        }
        // No unfinished step for this role: side quests come first, then an idle line and a
        // reminder. The idle line is voiced only for CP9 roles or once the player is past the
        // NPC's first quest, otherwise the busy message shows.
        CampaignQuests.Step step = stepFor(player, role);
        if (step == null) {
            // Not their part: a side quest before anything else, else a reminder.
            if (SideQuests.onTalk(player, role, false))
                return;
            EniesLobby.ensureTicket(player, role);
            idle(player, role, now, role.isCp9() || stage(player) > firstQuestOf(role));
            remindObjective(player);
            sideHint(player, role);
            return;
        }
        // The NPC's step is waiting on earlier steps of the same quest, so only a reminder or the
        // busy message is given.
        if (!previousDone(player, step)) {
            if (step.reminder != null)
                say(player, step.reminder);
            else
                player.m_5661_(Component.m_237110_("roadtolaughtale.campaign.npc_busy", role.getName()), true);
            remindObjective(player);
            return;
        }

        switch (step.kind()) {
            // A talk step completes on the right-click itself; update may then advance the quest.
            case TALK -> {
                markDone(player, step);
                say(player, step.line);
                EniesLobby.onTalkDone(player, step);
                update(player);
                RTLQuestHooks.syncAndComplete(player);
            }
            case DELIVER -> deliver(player, step);
            // Kill steps are not completed by talking; the NPC only restates the goal and the
            // current tally.
            case KILL -> {
                say(player, step.reminder);
                player.m_213846_(Component.m_237110_("roadtolaughtale.campaign.kills", data(player).m_128451_(K_KILLS),
                        step.target()).m_130940_(ChatFormatting.RED));
            }
            default -> idle(player, role, now, true);
        }
    }

    /** First quest an NPC appears in, for deciding whether their "done" line fits the player's stage. */
    private static int firstQuestOf(NpcRole role) {
        // Scans quests in order; returns the quest count when the role never appears, so the stage
        // comparison in onNpcInteract is then never true.
        for (CampaignQuests.Def def : CampaignQuests.ALL)
            for (CampaignQuests.Step step : steps(def))
                if (step.role() == role)
                    return def.index();
        return CampaignQuests.ALL.size();
    }

    /**
     * Plays an NPC's idle line at most once per cooldown; otherwise, or when not voiceable, shows the
     * busy message on the actionbar.
     */
    private static void idle(ServerPlayer player, NpcRole role, long now, boolean voiceable) {
        // Cooldown is per player and NPC role. Example: voiced at tick 1000, a second click at
        // 1400 shows the busy message; at 1600 it voices again.
        String key = player.m_20148_() + "|" + role.getId();
        Long last = LAST_IDLE.get(key);
        if (!voiceable || (last != null && now - last < IDLE_COOLDOWN && now >= last)) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.campaign.npc_busy", role.getName()), true);
            return;
        }
        // When more than 512 keys pile up, the whole map is cleared, which also drops the say
        // debounce entries; both only cost a replayed line.
        if (LAST_IDLE.size() > 512)
            LAST_IDLE.clear();
        LAST_IDLE.put(key, now);
        say(player, idleLine(role));
    }

    /** The line each NPC falls back to once their own objective is done. */
    private static VoiceLine idleLine(NpcRole role) {
        // The switch expression has no default, so every NpcRole constant needs a case here or the
        // code does not compile.
        return switch (role) {
            case ICEBURG -> VoiceLine.ICEBURG_IDLE;
            case SHIPWRIGHT -> VoiceLine.SHIPWRIGHT_DONE;
            case VIVI -> VoiceLine.VIVI_DONE;
            case COBRA -> VoiceLine.COBRA_IDLE;
            case GAN_FALL -> VoiceLine.GAN_FALL_DONE;
            case CONIS -> VoiceLine.CONIS_IDLE;
            case RAYLEIGH -> VoiceLine.RAYLEIGH_IDLE;
            case COATER -> VoiceLine.COATER_DONE;
            case NEPTUNE -> VoiceLine.NEPTUNE_IDLE;
            case JINBE -> VoiceLine.JINBE_IDLE;
            case HISTORIAN -> VoiceLine.HISTORIAN_IDLE;
            case LUCCI -> VoiceLine.HATTORI_IDLE;
            case KAKU -> VoiceLine.KAKU_IDLE;
            case KALIFA -> VoiceLine.KALIFA_IDLE;
            case BLUENO -> VoiceLine.BLUENO_IDLE;
        };
    }

    /** Plays a voiced line, debounced per line so one NPC repeated does not re-stack the same audio. */
    private static void say(ServerPlayer player, @Nullable VoiceLine line) {
        // A null line is ignored, so callers can pass optional step lines directly.
        if (line == null)
            return;
        // Keys take the form "uuid|say|lineId" in LAST_IDLE, so forget also clears them.
        String key = player.m_20148_() + "|say";
        Long last = LAST_IDLE.get(key + "|" + line.getId());
        long now = player.m_284548_().m_46467_();
        // Skips only when the same line started less than its own duration ago and the player's
        // voice channel is still busy; a finished line can replay at once.
        if (last != null && now - last < line.getDurationTicks() && now >= last
                && Voices.isBusy(player.m_20148_()))
            return;
        LAST_IDLE.put(key + "|" + line.getId(), now);
        Voices.playSequence(player, line);
    }

    /**
     * Shown only when SideQuests reports side quests for this role.
     */
    private static void sideHint(ServerPlayer player, NpcRole role) {
        if (SideQuests.hasAny(player, role)) {
            player.m_213846_(
                    Component.m_237110_("roadtolaughtale.side.hint", role.getName())
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    private static void remindObjective(ServerPlayer player) {
        // Nothing is shown when there is no active step.
        CampaignQuests.Step step = activeStep(player);
        if (step != null)
            player.m_213846_(Component.m_237110_("roadtolaughtale.campaign.objective", step.title())
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    /** Turns the step's items and belly in, or refuses and says what is missing. */
    private static void deliver(ServerPlayer player, CampaignQuests.Step step) {
        // Creative players skip both the check and the payment, though the step is still marked
        // done.
        boolean creative = player.m_150110_().f_35937_;
        List<Component> missing = new ArrayList<>();
        for (CampaignQuests.Cost cost : step.costs()) {
            // Collects a message for each cost the inventory falls short on, with the shortfall;
            // for example, 4 held against 10 needed reports 6.
            int have = count(player, cost);
            if (have < cost.count())
                missing.add(Component.m_237110_("roadtolaughtale.campaign.missing_item", cost.count() - have,
                        cost.displayName()));
        }
        long belly = step.belly();
        long have = belly(player);
        // Belly shortfall is printed with grouping separators, for example 12,500.
        if (belly > 0 && have < belly)
            missing.add(Component.m_237110_("roadtolaughtale.campaign.missing_belly",
                    String.format("%,d", belly - have)));

        if (!missing.isEmpty() && !creative) {
            // The first failed attempt plays the step's request line, later ones the missing line.
            CompoundTag asked = data(player).m_128469_(K_ASKED);
            boolean firstAsk = !asked.m_128471_(step.key());
            asked.m_128379_(step.key(), true);
            data(player).m_128365_(K_ASKED, asked);
            say(player, firstAsk && step.line != null ? step.line : step.missing);
            player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.needed").m_130940_(ChatFormatting.YELLOW));
            for (Component line : missing)
                player.m_213846_(Component.m_237113_("  - ").m_7220_(line).m_130940_(ChatFormatting.RED));
            return;
        }

        if (!creative) {
            // Payment is attempted again here since the balance was only read before; if it fails,
            // nothing is taken. Items are removed only after belly is paid.
            if (belly > 0 && !pay(player, belly)) {
                say(player, step.missing);
                return;
            }
            for (CampaignQuests.Cost cost : step.costs())
                take(player, cost, cost.count());
        }

        // Marked done after items and belly are gone, then update advances the quest.
        markDone(player, step);
        player.m_6330_(SoundEvents.f_12509_, SoundSource.NEUTRAL, 0.6F, 1.0F);
        player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.delivered").m_130940_(ChatFormatting.GREEN));
        say(player, step.done);
        update(player);
        RTLQuestHooks.syncAndComplete(player);
    }

    /**
     * Sums stack sizes across every inventory slot that the cost matches.
     */
    private static int count(Player player, CampaignQuests.Cost cost) {
        Inventory inventory = player.m_150109_();
        int total = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (cost.matches(stack))
                total += stack.m_41613_();
        }
        return total;
    }

    /**
     * Drains matching stacks in slot order until amount is removed. Example: amount 10 over stacks
     * of 6 and 8 takes 6, then 4, leaving 4. The container is flagged changed at the end.
     */
    private static void take(Player player, CampaignQuests.Cost cost, int amount) {
        Inventory inventory = player.m_150109_();
        int left = amount;
        for (int i = 0; i < inventory.m_6643_() && left > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (cost.matches(stack)) {
                int taken = Math.min(left, stack.m_41613_());
                stack.m_41774_(taken);
                left -= taken;
            }
        }
        inventory.m_6596_();
    }

    public static long belly(ServerPlayer player) {
        // Reports 0 when the player has no stats capability.
        return EntityStatsCapability.get(player).map(IEntityStats::getBelly).orElse(0L);
    }

    private static boolean pay(ServerPlayer player, long amount) {
        Optional<IEntityStats> stats = EntityStatsCapability.get(player);
        // Fails without change when the capability is missing, the balance is short, or alterBelly
        // refuses.
        if (stats.isEmpty() || stats.get().getBelly() < amount)
            return false;
        if (!stats.get().alterBelly(-amount, StatChangeSource.STORE))
            return false;
        // The balance changes server-side, so the client is sent the new stats.
        ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
        return true;
    }

    // ------------------------------------------------------------------
    // monster slaying
    // ------------------------------------------------------------------

    /**
     * Counts an overworld kill toward the active KILL step. Mobs tagged with the step's wave always
     * count; otherwise only hostile mobs standing on the step's own island, and never for boss steps.
     */
    public static void onKill(ServerPlayer player, LivingEntity victim) {
        // Only the active step counts, and only a KILL step.
        CampaignQuests.Step step = activeStep(player);
        if (step == null || step.kind() != CampaignQuests.Kind.KILL)
            return;
        if (!(victim.m_9236_() instanceof ServerLevel level))
            return;
        // A victim whose persistent data names this step's key under the wave tag counts anywhere
        // and for boss steps.
        boolean planted = step.key().equals(victim.getPersistentData().m_128461_("RoadToLaughTaleWave"));
        if (!planted) {
            // Other victims count only when they are Enemy mobs in the overworld, the step is not
            // a boss step, and they stand on the step's island.
            if (step.isBoss() || !(victim instanceof Enemy) || !level.m_46472_().equals(Level.f_46428_))
                return;
            StoryIslandLayout.Placed at = StoryIslandLayout.at(level, victim.m_146903_(), victim.m_146907_());
            if (at == null || at.island() != step.island())
                return;
        }
        CompoundTag data = data(player);
        // Example: target 5 with tally 4 makes 5, so the step is marked done, the tally resets to
        // 0, and update runs; at tally 2 the actionbar shows 3/5.
        int kills = data.m_128451_(K_KILLS) + 1;
        data.m_128405_(K_KILLS, kills);
        if (kills >= step.target()) {
            markDone(player, step);
            data.m_128405_(K_KILLS, 0);
            player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.kills_done").m_130940_(ChatFormatting.GREEN));
            update(player);
            // After the quest moves on, a following talk step gets a chat reminder of where to go.
            CampaignQuests.Step next = activeStep(player);
            if (next != null && next.kind() == CampaignQuests.Kind.TALK)
                remindObjective(player);
        } else {
            player.m_5661_(Component.m_237110_("roadtolaughtale.campaign.kills", kills, step.target())
                    .m_130940_(ChatFormatting.RED), true);
        }
        RTLQuestHooks.syncAndComplete(player);
    }

    /** Ringing the golden bell on Skypiea sets the bell flag. */
    public static void onBellRung(ServerPlayer player, BlockPos pos) {
        // The bell counts once per player; later rings return here.
        if (!enabled() || hasFlag(player, "bell"))
            return;
        ServerLevel level = player.m_284548_();
        boolean ringingBell;
        // With the compat, any bell inside the compat's Giant Jack or Shandora in its Skypiea
        // level counts. With the story layout, the bell must sit on Skypiea above y 200 in a level
        // that hosts Skypiea.
        if (skyMode()) {
            // The bell counts inside the compat's Giant Jack or Shandora structures.
            ringingBell = SkyIslandCompat.isSkypiea(level) && (SkyIslandCompat.inside(level, pos, SkyIslandCompat.GIANT_JACK, false)
                    || SkyIslandCompat.inside(level, pos, SkyIslandCompat.SHANDORA, false));
        } else {
            // Story layout: on Skypiea and high enough up.
            StoryIslandLayout.Placed at = SkyRealm.hosts(level, StoryIsland.SKYPIEA)
                    ? StoryIslandLayout.at(level, pos.m_123341_(), pos.m_123343_()) : null;
            ringingBell = at != null && at.island() == StoryIsland.SKYPIEA && pos.m_123342_() > 200;
        }
        if (!ringingBell)
            return;
        // Cinematic, message and advancement follow only a valid ring.
        setFlag(player, "bell");
        CinematicHooks.onGoldenBell(player, pos);
        player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.bell")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        update(player);
        RTLQuestHooks.syncAndComplete(player);
    }

    /**
     * Watches the player for "facts" that need a position or inventory test rather than an event:
     * having stepped onto a story island, reaching the sky or Shandora, or holding required items.
     */
    public static void tick(ServerPlayer player) {
        // Spectators are skipped entirely, including the prologue.
        if (player.m_5833_())
            return;
        // The prologue runs even with the campaign disabled.
        tryPrologue(player);
        if (!enabled())
            return;
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();
        // Read before any flags are set this tick; update at the end works with the fresh flags.
        CampaignQuests.Def def = current(player);

        // Island visits count in the overworld and the sky realm, for islands that level hosts;
        // Fishman Island is excluded here.
        if (level.m_46472_().equals(Level.f_46428_) || SkyRealm.is(level)) {
            StoryIslandLayout.Placed at = StoryIslandLayout.at(level, pos.m_123341_(), pos.m_123343_());
            if (at != null && at.island() != StoryIsland.FISHMAN_ISLAND && SkyRealm.hosts(level, at.island())) {
                setFlag(player, visitFlag(at.island()));

                // The top of Skypiea is derived from altitude and the horizontal distance to the Shandora spot.
                if (at.island() == StoryIsland.SKYPIEA && pos.m_123342_() > 180) {
                    setFlag(player, "sky_reached");
                    BlockPos shandora = spot(level, StoryIsland.SKYPIEA, "shandora");
                    if (shandora != null && horizontal(pos, shandora) < 30
                            && pos.m_123342_() > shandora.m_123342_() - 8) {
                        setFlag(player, "shandora");
                    }
                }
            }
        }

        // Fact checks need a current quest; update still runs, and returns at once when disabled
        // or finished.
        if (def != null && skyMode())
            skyFacts(player, level, pos, def);
        if (def != null)
            inventoryFacts(player, def);
        update(player);
    }

    /**
     * Euclidean distance in x and z only; height is ignored.
     */
    private static double horizontal(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Sky-island compat: during the Skypiea act, sets flags for being in the Skypiea level and standing
     * inside its structures, or for finding the Knock Up Stream in the overworld.
     */
    private static void skyFacts(ServerPlayer player, ServerLevel level, BlockPos pos, CampaignQuests.Def def) {
        // Runs only during the Skypiea act.
        if (def.act() != CampaignQuests.Act.SKYPIEA)
            return;

        if (SkyIslandCompat.isSkypiea(level)) {
            // Being in the Skypiea level at all counts as arriving and as having found the stream.
            setFlag(player, "sky_dimension");
            setFlag(player, "knock_up_found");
            // Only unmet FLAG steps of the current quest are probed; flags without a matching
            // structure are left to other triggers.
            for (CampaignQuests.Step step : steps(def)) {
                if (step.kind() != CampaignQuests.Kind.FLAG || hasFlag(player, step.flag()))
                    continue;
                ResourceKey<Structure> probe = switch (step.flag()) {
                    case "heaven_gate" -> SkyIslandCompat.HEAVEN_GATE;
                    case "sky_village" -> SkyIslandCompat.VILLAGE;
                    case "shandia_camp" -> SkyIslandCompat.SHANDIA_CAMP;
                    case "shandora" -> SkyIslandCompat.SHANDORA;
                    default -> null;
                };
                if (probe != null && SkyIslandCompat.inside(level, pos, probe, false))
                    setFlag(player, step.flag());
            }
        } else if (level.m_46472_().equals(Level.f_46428_) && !hasFlag(player, "knock_up_found")) {
            // In the overworld only the Knock Up Stream structure is looked for.
            if (SkyIslandCompat.near(level, pos, SkyIslandCompat.KNOCK_UP_STREAM, 16)) {
                setFlag(player, "knock_up_found");
                player.m_213846_(
                        Component.m_237115_("roadtolaughtale.campaign.knock_up_found")
                                .m_130944_(ChatFormatting.AQUA, ChatFormatting.ITALIC));
            }
        }
    }

    /** Watches the player's inventory for the HAVE_* triggers and latches them into flags. */
    private static void inventoryFacts(ServerPlayer player, CampaignQuests.Def def) {
        // Each HAVE_* trigger latches: once set, the flag stays even if the items later leave the
        // inventory.
        for (CampaignQuests.Step step : steps(def)) {
            switch (step.kind()) {
                case HAVE_FOOD -> {
                    if (hasFlag(player, F_FOOD))
                        break;
                    // Compares the total item count of qualifying stacks against the step target,
                    // not the number of stacks.
                    if (foodCount(player) >= step.target())
                        setFlag(player, F_FOOD);
                }
                case HAVE_BOAT -> {
                    if (hasFlag(player, F_BOAT))
                        break;
                    // Any stack carrying either of the two item tags sets the boat flag.
                    if (anyMatch(player, s -> s.m_204117_(ItemTags.f_13155_)
                            || s.m_204117_(ItemTags.f_215864_)))
                        setFlag(player, F_BOAT);
                }
                case SHIP_DEED -> {
                    if (hasFlag(player, F_SHIP_DEED))
                        break;
                    if (anyMatch(player, Campaign::isShipDeed))
                        setFlag(player, F_SHIP_DEED);
                }
                default -> {
                }
            }
        }
    }

    private static boolean isShipDeed(ItemStack stack) {
        // Matches items registered under the roadtolaughtale namespace whose path starts with
        // "ship_deed_", so any deed variant counts.
        if (stack.m_41619_())
            return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.m_135827_().equals("roadtolaughtale")
                && key.m_135815_().startsWith("ship_deed_");
    }

    private static boolean anyMatch(Player player, Predicate<ItemStack> test) {
        Inventory inventory = player.m_150109_();
        // Scans every slot of the inventory container.
        for (int i = 0; i < inventory.m_6643_(); i++)
            if (test.test(inventory.m_8020_(i)))
                return true;
        return false;
    }

    /**
     * Sums stack sizes of non-empty stacks that pass the item check used for the food target.
     */
    private static int foodCount(Player player) {
        Inventory inventory = player.m_150109_();
        int total = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && stack.m_41614_())
                total += stack.m_41613_();
        }
        return total;
    }

    public static void onFrankyMet(ServerPlayer player) {
        if (!enabled())
            return;
        // update and sync run only on the first meeting.
        if (setFlag(player, "franky")) {
            update(player);
            RTLQuestHooks.syncAndComplete(player);
        }
    }

    /** Latches a milestone into its flag and advances the campaign. */
    public static void onFact(ServerPlayer player, String flag) {
        if (!enabled())
            return;
        // Repeat reports of a fact already latched do nothing.
        if (setFlag(player, flag)) {
            update(player);
            RTLQuestHooks.syncAndComplete(player);
        }
    }

    public static void onLogPoseUsed(ServerPlayer player) {
        if (!enabled())
            return;
        // Only the first use advances the campaign.
        if (setFlag(player, "used_log_pose")) {
            update(player);
            RTLQuestHooks.syncAndComplete(player);
        }
    }

    // ------------------------------------------------------------------
    // reporting
    // ------------------------------------------------------------------

    public static List<Component> describe(Player player) {
        // Builds the lines for status display: a disabled notice, the New World hint once
        // finished, or the act, quest and a checklist of steps.
        List<Component> lines = new ArrayList<>();
        if (!enabled()) {
            lines.add(Component.m_237115_("roadtolaughtale.campaign.disabled").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        CampaignQuests.Def def = current(player);
        if (def == null) {
            lines.add(CampaignQuests.Act.NEW_WORLD.getTitle().m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            lines.add(Component.m_237115_("roadtolaughtale.campaign.new_world_hint").m_130940_(ChatFormatting.GRAY));
            return lines;
        }
        lines.add(def.act().getTitle().m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // The quest number shown is one-based out of the total, for example 3/40 for index 2.
        lines.add(Component
                .m_237110_("roadtolaughtale.campaign.quest_line", def.getTitle(), def.index() + 1,
                        CampaignQuests.ALL.size())
                .m_130940_(ChatFormatting.YELLOW));
        for (int i = 0; i < steps(def).size(); i++) {
            CampaignQuests.Step step = steps(def).get(i);
            boolean done = isDone(player, step);
            MutableComponent line = Component.m_237113_(done ? "  [x] " : "  [ ] ")
                    .m_130940_(done ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                    .m_7220_(step.title().m_6881_()
                            .m_130940_(done ? ChatFormatting.DARK_GRAY : ChatFormatting.WHITE));
            // Counts appear only for unfinished steps with a target above 1, as in "(3/5)".
            if (!done && step.target() > 1) {
                line.m_7220_(Component.m_237113_(" (" + (int) progress(player, def, i) + "/" + step.target() + ")")
                        .m_130940_(ChatFormatting.GRAY));
            }
            lines.add(line);
        }
        return lines;
    }

    // ------------------------------------------------------------------
    // dev
    // ------------------------------------------------------------------

    /** Jumps to the first quest of {@code act}. */
    public static void setAct(ServerPlayer player, CampaignQuests.Act act) {
        // Moves to the first index of the act via setStage, with the same trimming of done
        // entries.
        setStage(player, CampaignQuests.firstIndexOf(act));
    }

    /** Jumps to {@code stage}, keeping only done entries of earlier quests. */
    public static void setStage(ServerPlayer player, int stage) {
        CompoundTag data = data(player);
        // Clamped to [0, ALL.size()]; a stage equal to the size leaves the campaign finished.
        int clamped = Math.max(0, Math.min(stage, CampaignQuests.ALL.size()));
        data.m_128405_(K_STAGE, clamped);
        data.m_128405_(K_KILLS, 0);
        // Trim the log so it only ever names steps of quests before the new stage.
        ListTag kept = new ListTag();
        for (String key : doneList(player)) {
            CampaignQuests.Def def = CampaignQuests.byId(key.substring(0, Math.max(0, key.indexOf('#'))));
            if (def != null && def.index() < clamped)
                kept.add(StringTag.m_129297_(key));
        }
        data.m_128365_(K_DONE, kept);
        // Setting the prologue flag stops tryPrologue from handing out starter items or restarting
        // the first quest after the jump.
        setFlag(player, F_PROLOGUE);
        ensureQuestStarted(player);
        update(player);
        RTLQuestHooks.syncAndComplete(player);
    }

    /** Marks the next outstanding step as done and returns it. */
    @Nullable
    public static CampaignQuests.Step forceNext(ServerPlayer player) {
        // Returns null with no current quest.
        CampaignQuests.Def def = current(player);
        if (def == null)
            return null;
        for (CampaignQuests.Step step : steps(def)) {
            if (!isDone(player, step)) {
                markDone(player, step);
                // The tally is cleared so a force-completed KILL step leaves no stale count for
                // the next one.
                data(player).m_128405_(K_KILLS, 0);
                update(player);
                RTLQuestHooks.syncAndComplete(player);
                return step;
            }
        }
        // When every step already counts as done, update may advance the quest, and null is
        // returned.
        update(player);
        return null;
    }

    private static boolean hasItem(Player player, ItemStack sample) {
        // Compares the item only; count and extra data are ignored.
        return anyMatch(player, s -> s.m_150930_(sample.m_41720_()));
    }

    private static void give(Player player, ItemStack stack) {
        // Tries the inventory first and, when that reports false, passes the stack to the
        // player-level fallback call instead.
        if (!player.m_150109_().m_36054_(stack))
            player.m_36176_(stack, false);
    }

    /** Resolves which player a kill should be credited to, including owned summons. */
    @Nullable
    public static ServerPlayer killer(@Nullable Entity entity) {
        // Credits a player directly, or the owner of an ownable entity when that owner is a server
        // player; anything else, including null, yields null.
        if (entity instanceof ServerPlayer player)
            return player;
        if (entity instanceof OwnableEntity ownable && ownable.m_269323_() instanceof ServerPlayer owner)
            return owner;
        return null;
    }

    /**
     * Drops this player's cooldown entries; LAST_IDLE keys start with the UUID string, so one
     * prefix test catches both the idle and the say keys.
     */
    public static void forget(UUID playerId) {
        LAST_TALK.remove(playerId);
        String prefix = playerId.toString();
        LAST_IDLE.keySet().removeIf(k -> k.startsWith(prefix));
    }

    // ------------------------------------------------------------------
    // geometry helpers
    // ------------------------------------------------------------------

    /** Where a beat should play from, or null if it cannot be found yet. */
    @Nullable
    public static BlockPos spot(ServerLevel level, StoryIsland island, String spot) {
        // Fishman Island spots come from its own realm.
        if (island == StoryIsland.FISHMAN_ISLAND)
            return FishmanRealm.is(level) ? FishmanRealm.spot(spot) : null;
        // Shandora sits at a fixed offset in the Skypiea plan of the overworld layout.
        if (island == StoryIsland.SKYPIEA && "shandora".equals(spot)) {
            // Shandora is always worked out from the overworld layout, whatever level is passed,
            // and null is returned when Skypiea has not been placed.
            ServerLevel overworld = level.m_7654_().m_129783_();
            StoryIslandLayout.Placed placed = StoryIslandLayout.of(overworld, island);
            if (placed == null)
                return null;
            StoryPlan plan = StoryPlan.of(overworld.m_7328_(), placed, overworld.m_7726_().m_8481_().m_6337_());
            return plan.world(SHANDORA_U, SHANDORA_Y, SHANDORA_V);
        }
        // Every other spot comes from the layout's NPC spots for that island.
        return StoryIslandLayout.npcSpot(level, island, spot);
    }

    /** The story island an act takes place on, or null. */
    @Nullable
    public static StoryIsland islandOf(CampaignQuests.Act act) {
        // With no default, every Act needs a case; OHARA and NEW_WORLD have no story island.
        return switch (act) {
            case PROLOGUE, WATER_7 -> StoryIsland.WATER_7;
            case ALABASTA -> StoryIsland.ALABASTA;
            case SKYPIEA -> StoryIsland.SKYPIEA;
            case SABAODY -> StoryIsland.SABAODY;
            case FISHMAN_ISLAND -> StoryIsland.FISHMAN_ISLAND;
            case OHARA, NEW_WORLD -> null;
        };
    }

    /** The story island holding a lore Poneglyph, or null. */
    @Nullable
    public static StoryIsland islandOf(LorePoneglyph lore) {
        // Lore pieces not listed fall to default and map to no island.
        return switch (lore) {
            case PLUTON, TWENTY_KINGS -> StoryIsland.ALABASTA;
            case VOICE_OF_ALL_THINGS, URANUS -> StoryIsland.SKYPIEA;
            case JOY_BOY, POSEIDON -> StoryIsland.FISHMAN_ISLAND;
            default -> null;
        };
    }
}
