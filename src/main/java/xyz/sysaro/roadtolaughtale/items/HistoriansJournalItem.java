/*
 * Prints a chat report of the player's progress. It shows a title, each lore poneglyph with a
 * found count, each road poneglyph, campaign lines when the campaign is enabled, a single stage
 * line and, when lore is only partly collected, a note. line builds each checklist entry and
 * attaches the inscription as hover text only for entries already found. Nothing is sent on the
 * client or for a non-ServerPlayer.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * 歴史家の手記 — 使用すると {@link LorePoneglyph} と {@link RoadPoneglyph} の
 * 発見状況、キャンペーンの進行、現在の段階をチャットに表示する。
 */
public class HistoriansJournalItem extends Item {

    public HistoriansJournalItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        level.m_5594_(null, player.m_20183_(), RTLSounds.PONEGLYPH_READ.get(), SoundSource.PLAYERS, 0.6f, 1.3f);

        serverPlayer.m_213846_(Component.m_237113_("")
                .m_7220_(Component.m_237115_("roadtolaughtale.journal.title")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)));

        // ロアポーネグリフの一覧
        int loreFound = PoneglyphProgress.countLore(player);
        serverPlayer.m_213846_(Component.m_237110_("roadtolaughtale.journal.lore_header",
                loreFound, LorePoneglyph.ALL.length).m_130940_(ChatFormatting.AQUA));
        for (LorePoneglyph lore : LorePoneglyph.ALL) {
            boolean known = PoneglyphProgress.hasLore(player, lore);
            Component name = known ? lore.getName()
                    : Component.m_237115_("roadtolaughtale.journal.unknown");
            // The lore inscription receives the number of lore found, so the text shown can vary
            // with overall progress.
            Component view = known ? lore.getInscription(loreFound) : null;
            // Lore entries always use aqua when found, while road entries use each road's own
            // color.
            serverPlayer.m_213846_(line(known, name, view, ChatFormatting.AQUA));
        }

        int roads = PoneglyphProgress.countRoads(player);
        serverPlayer.m_213846_(Component.m_237110_("roadtolaughtale.journal.road_header",
                roads, RoadPoneglyph.ALL.length).m_130940_(ChatFormatting.RED));
        
        // ロードポーネグリフの一覧。発見済みなら碑文をホバーで表示する
        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
            boolean known = PoneglyphProgress.hasRoad(player, road);
            Component name = known ? road.getName()
                    : Component.m_237115_("roadtolaughtale.journal.unknown");
            Component view = known ? road.getInscription() : null;
            serverPlayer.m_213846_(line(known, name, view, road.getColor()));
        }

        // キャンペーンが有効ならその進行を表示する
        if (Campaign.enabled()) {
            serverPlayer.m_213846_(Component.m_237115_("roadtolaughtale.journal.campaign_header")
                    .m_130940_(ChatFormatting.GOLD));
            for (Component line : Campaign.describe(serverPlayer)) {
                serverPlayer.m_213846_(line);
            }
        }

        // 歩み —— プレイヤーの現在の段階を示す
        String stage;
        // Stages are tested from the most advanced down, and the first match wins. A player who
        // beat Roger but is not king shows "roger_beaten", even if every road is also done.
        if (PoneglyphProgress.isPirateKing(player)) {
            stage = "king";
        } else if (PoneglyphProgress.hasDefeatedRoger(player)) {
            stage = "roger_beaten";
        } else if (PoneglyphProgress.hasReachedLaughTale(player)) {
            stage = "on_laugh_tale";
        } else if (PoneglyphProgress.hasAllRoads(player)) {
            stage = "roads_done";
        } else if (Campaign.canReadRoads(player)) {
            stage = "can_read";
        } else {
            // With no progress the fallback key depends only on whether the campaign is enabled.
            stage = Campaign.enabled() ? "campaign" : "beginning";
        }
        // 必要なロア数を引数として渡す
        serverPlayer.m_213846_(Component.m_237110_("roadtolaughtale.journal.stage." + stage,
                        Campaign.loreRequired())
                .m_130944_(ChatFormatting.YELLOW, ChatFormatting.ITALIC));

        // ロアが一部しか集まっていない場合の注記
        if (loreFound > 0 && LorePoneglyph.isPartial(loreFound)) {
            // The note appears only when at least one lore is found and LorePoneglyph.isPartial
            // accepts the count. Its second argument is the fixed value 6.
            serverPlayer.m_213846_(Component.m_237110_("roadtolaughtale.journal.partial",
                            loreFound, 6)
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }

        return InteractionResultHolder.m_19090_(stack);
    }

    /** チェック欄と名前の1行。発見済みは指定色、未発見はグレーで表示し、碑文があればホバーに付ける。 */
    private static Component line(boolean known, Component name, Component inscription,
                                  ChatFormatting accent) {
        // Found entries get a green "[x]" and the name in the accent color. Unknown entries get a
        // dark gray "[ ]" and a dark gray name.
        MutableComponent text = Component.m_237113_(known ? "  [x] " : "  [ ] ")
                .m_130940_(known ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                .m_7220_(name.m_6881_().m_130940_(known ? accent : ChatFormatting.DARK_GRAY));
        if (inscription != null) {
            // The hover event is attached to the style of the whole line, so hovering over the
            // checkbox also shows the inscription.
            text = text.m_130938_(style -> style.m_131144_(
                    new HoverEvent(HoverEvent.Action.f_130831_, inscription)));
        }
        return text;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.historians_journal.tooltip")
                .m_130940_(ChatFormatting.GRAY));
    }
}
