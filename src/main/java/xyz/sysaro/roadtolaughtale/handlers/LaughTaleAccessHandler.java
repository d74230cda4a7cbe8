/*
 * Gates travel into the Laugh Tale dimension and runs the arrival story once a player is there.
 * onTravel cancels a player's trip unless isAllowed passes, and cancels any other entity's trip
 * unless one of its riders passes that same check. After a completed change of dimension,
 * onChangedDimension records progress, notifies the quest hooks, plays music and voice lines, and
 * greets expedition members by crew name. Logout clears what Voices holds for the player.
 */
package xyz.sysaro.roadtolaughtale.handlers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.sysaro.roadtolaughtale.cinematic.CinematicHooks;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.LaughTale;

/**
 * Enforces the Road restriction: only crews carrying a Road, and creative/op staff,
 * may enter Laugh Tale. Uses mod-specific translatable lines — never
 * vanilla message keys.
 */
public class LaughTaleAccessHandler {

    @SubscribeEvent
    public void onTravel(EntityTravelToDimensionEvent event) {
        // Trips to any other dimension are left alone.
        if (!event.getDimension().equals(LaughTale.DIMENSION)) return;

        var entity = event.getEntity();
        if (entity instanceof ServerPlayer player) {
            // With no server the handler returns without cancelling, so the trip is not blocked
            // here.
            if (player.m_20194_() == null) return;
            if (!isAllowed(player)) {
                event.setCanceled(true);
                player.m_213846_(Component.m_237115_("roadtolaughtale.message.no_road")
                        .m_130940_(ChatFormatting.DARK_RED));
            }
        } else if (!carriesAllowedPlayer(entity)) {
            // Vehicles/mobs only travel with an authorized player aboard.
            event.setCanceled(true);
        }
    }

    /** Creative/op players are always allowed; everyone else needs a Road. */
    private static boolean isAllowed(ServerPlayer player) {
        if (player.m_20194_() == null) return false;
        // Permission level 2 alone is not enough: the bypass needs that level and creative mode
        // together.
        if (player.m_20310_(2) && player.m_7500_()) return true;
        // Otherwise the player needs an entry in the server-wide Laugh Tale data; a null result
        // from find refuses entry.
        return LaughTaleData.get(player.m_20194_()).find(player) != null;
    }

    private static boolean carriesAllowedPlayer(Entity entity) {
        // One allowed rider lets the whole vehicle or mob through; an entity with no riders always
        // fails.
        for (var passenger : entity.m_146897_()) {
            if (passenger instanceof ServerPlayer player && isAllowed(player)) return true;
        }
        return false;
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) return;
        if (!event.getTo().equals(LaughTale.DIMENSION)) return;

        var data = LaughTaleData.get(player.m_20194_());
        var expedition = data.find(player);

        // First arrival ever: the full spoken sequence plus the arrival cinematic.
        // Repeat trips only get the first line.
        boolean first = !PoneglyphProgress.hasReachedLaughTale(player);
        // first is read before this flag is set, so only the very first arrival gets the full
        // sequence and the cinematic.
        PoneglyphProgress.setReachedLaughTale(player, true);
        RTLQuestHooks.onReachedLaughTale(player);
        player.m_6330_(RTLSounds.LAUGH_TALE_MUSIC.get(), SoundSource.MUSIC, 0.6f, 1.0f);
        if (first) {
            Voices.playSequence(player, VoiceLine.ARRIVAL_1, VoiceLine.ARRIVAL_2, VoiceLine.ARRIVAL_3);
            CinematicHooks.onLaughTaleArrival(player);
        } else {
            Voices.play(player, VoiceLine.ARRIVAL_1);
        }
        // Players let in by the creative bypass may have no expedition, and then they get no
        // welcome lines.
        if (expedition != null) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.message.welcome_laugh_tale",
                    expedition.crewName).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            player.m_213846_(Component.m_237115_("roadtolaughtale.message.laugh_tale_hint")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Voices.clear(event.getEntity().m_20148_());
    }
}
