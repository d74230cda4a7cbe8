package xyz.sysaro.roadtolaughtale.quests;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * Base commune des quetes de l'addon : titres d'objectifs localises derives de la cle
 * de la quete, plus recompense non-item via les statistiques du mod.
 */
public abstract class RTLQuest extends Quest {

    /** Cle de la quete utilisee en langue ({@code quest.roadtolaughtale.<key>.objective.N}). */
    private final String questKey;

    protected RTLQuest(QuestId<? extends Quest> core, String questKey) {
        // This unchecked cast lets subclasses pass their own QuestId type to the base Quest
        // constructor.
        super((QuestId<Quest>) core);
        this.questKey = questKey;
    }

    protected Component objectiveTitle(int index, Object... args) {
        // For questKey "foo" and index 2, the key is quest.roadtolaughtale.foo.objective.2.
        return Component.m_237110_("quest.roadtolaughtale." + this.questKey + ".objective." + index, args);
    }

    /**
     * Recompense non-item : {@code alterBelly}/{@code alterBounty}/{@code alterDoriki} sur les
     * statistiques du joueur (montants nuls ignores), synchronisation des statistiques vers le
     * client, puis annonce de la recompense en chat.
     */
    protected Quest.ICompleteQuestEvent reward(long belly, long bounty, double doriki) {
        return player -> {
            // Stats change only when the capability is present, but the chat announcement below is
            // sent either way. Zero amounts are skipped, and negative amounts are applied as
            // given.
            EntityStatsCapability.getLazy(player).ifPresent((IEntityStats cap) -> {
                if (belly != 0) cap.alterBelly(belly, StatChangeSource.QUEST);
                if (bounty != 0) cap.alterBounty(bounty, StatChangeSource.QUEST);
                if (doriki != 0) cap.alterDoriki(doriki, StatChangeSource.QUEST);
                // Sync explicite (multi-modifs non-item).
                if (player instanceof ServerPlayer sp) {
                    // A single packet is sent after all the changes, and only to a ServerPlayer.
                    ModNetwork.sendTo(new SSyncEntityStatsPacket(sp), sp);
                }
            });
            announce(player, belly, bounty, doriki);
        };
    }

    /** Annonce la recompense au joueur (titre de quete + montants) pour rendre le gain visible. */
    private void announce(Player player, long belly, long bounty, double doriki) {
        player.m_213846_(Component.m_237110_("roadtolaughtale.quest.completed", this.getCore().getTitle())
                .m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));
        if (belly != 0) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.quest.reward_belly", belly)
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (bounty != 0) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.quest.reward_bounty", bounty)
                    .m_130940_(ChatFormatting.RED));
        }
        if (doriki != 0) {
            // Doriki is shown truncated to a whole number, so 12.9 is announced as 12.
            player.m_213846_(Component.m_237110_("roadtolaughtale.quest.reward_doriki", (long) doriki)
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

}
