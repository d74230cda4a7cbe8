package xyz.sysaro.roadtolaughtale.init;

import net.minecraft.advancements.Advancement;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.CampaignQuests;
import xyz.sysaro.roadtolaughtale.campaign.EniesLobby;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 *  Thin server-side helpers that grant campaign advancements when story
 *  milestones happen. Advancements themselves are datapack data under
 *  {@code advancements/story/*.json}; criteria are awarded manually here.
 *
 *  <p>Pure hook-ups against ids shipped in the datapack: keep the two in
 *  sync when renaming advancements. Grants no-op when the
 *  datapack id is missing.
 * </p>
 */
public final class RTLAdvancements {

    // Advancement ids (datapack paths under advancements/, without extension)
    public static final String ANCIENT_SCRIPT = "story/ancient_script";
    public static final String FIRST_ROAD = "story/first_road";
    public static final String ALL_ROADS = "story/all_roads";
    public static final String RED_LOG_POSE = "story/red_log_pose";
    public static final String GUARDIAN = "story/guardian";
    public static final String ROGER = "story/roger";
    public static final String CP9_UNMASKED = "story/cp9_unmasked";
    public static final String FLAG_BURNED = "story/flag_burned";

    private RTLAdvancements() {}

    /** Grants an advancement + criterion by datapack id (no-op if missing). */
    public static void grant(ServerPlayer player, String advancementId, String criterion) {
        // When the player has no server, the grant does nothing instead of throwing.
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // The id is namespaced through RoadToLaughTale.id. A lookup that finds nothing is skipped,
        // so a renamed or removed datapack file fails silently.
        Advancement advancement = server.m_129889_().m_136041_(RoadToLaughTale.id(advancementId));
        if (advancement != null) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }

    /** Criterion name used for a rubbing made of a specific road poneglyph. */
    public static String roadCriterion(RoadPoneglyph road) {
        // FIRST_ROAD and ALL_ROADS both use this name, so their datapack criteria must be named
        // rubbing_ followed by the road id.
        return "rubbing_" + road.getId();
    }

    // ── milestone hooks ──

    public static void grantAncientScript(ServerPlayer player) {
        grant(player, ANCIENT_SCRIPT, "learned");
    }

    public static void grantRoad(ServerPlayer player, RoadPoneglyph road) {
        // The same criterion goes to both advancements; how many criteria each one needs is set by
        // its datapack file.
        grant(player, FIRST_ROAD, roadCriterion(road));
        grant(player, ALL_ROADS, roadCriterion(road));
    }

    public static void grantRedLogPose(ServerPlayer player) {
        grant(player, RED_LOG_POSE, "forged");
    }

    public static void grantGuardian(ServerPlayer player) {
        grant(player, GUARDIAN, "kill");
    }

    public static void grantRoger(ServerPlayer player) {
        grant(player, ROGER, "defeated");
    }

    public static void grantAct(ServerPlayer player, CampaignQuests.Act act) {
        // Act ids are built here rather than kept as constants, so each act needs a story/act_
        // file in the datapack or its grant is a no-op.
        grant(player, "story/act_" + act.getId(), "done");
    }

    public static void grantCp9Unmasked(ServerPlayer player) {
        grant(player, CP9_UNMASKED, "revealed");
    }

    public static void grantFlagBurned(ServerPlayer player) {
        grant(player, FLAG_BURNED, "burned");
    }

    /**
     * Re-derives every story advancement from existing persistent state so a
     * world with prior progress shows the right unlocks without the player
     * redoing any milestone. Already-granted advancements stay granted.
     */
    public static void syncFromProgress(ServerPlayer player) {
        // Every check reads saved state, and granting twice is harmless, so this can be called
        // repeatedly.
        if (Campaign.canReadRoads(player)) grantAncientScript(player);
        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
            if (PoneglyphProgress.hasRoad(player, road)) grantRoad(player, road);
        }
        // the Red Log Pose finale advancement needs the pose plus every road
        if (PoneglyphProgress.hasForgedPose(player) && PoneglyphProgress.hasAllRoads(player)) {
            grantRedLogPose(player);
        }
        // Any guardian count above zero is enough.
        if (PoneglyphProgress.getGuardiansDefeated(player) > 0) grantGuardian(player);
        if (PoneglyphProgress.hasDefeatedRoger(player)) grantRoger(player);

        int stage = Campaign.stage(player);
        for (CampaignQuests.Act act : CampaignQuests.Act.ALL) {
            // NEW_WORLD is never granted here, and a stage of zero or below grants no act.
            if (act == CampaignQuests.Act.NEW_WORLD || stage <= 0) continue;
            // An act is done once the stage reaches its end index; for example, end index 3 grants
            // at stage 3 and above.
            if (stage >= CampaignQuests.endIndexOf(act)) grantAct(player, act);
        }

        if (EniesLobby.cp9Unmasked(player)) grantCp9Unmasked(player);
        // The flag is a plain string and has to equal the one the campaign records.
        if (Campaign.hasFlag(player, "wg_flag_burned")) grantFlagBurned(player);
    }
}
