package xyz.sysaro.roadtolaughtale.data;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.MiniBosses;

/**
 * Cadena de pistas por jefes: cada siglo lo revela UN guardián específico al
 * ser derrotado. Con la regla de pistas apagada, o si el guardián no existe,
 * el siglo queda libre.
 */
public final class RoadClues {

    /**
     * One guardian per road. An EnumMap iterates in enum order, so unlockedBy returns the first
     * road that a boss guards.
     */
    private static final Map<RoadPoneglyph, String> SOURCE = new EnumMap<>(RoadPoneglyph.class);

    static {
        SOURCE.put(RoadPoneglyph.ELBAPH, "mr_3");
        SOURCE.put(RoadPoneglyph.ZOU, "caesar_clown");
        SOURCE.put(RoadPoneglyph.WHOLE_CAKE, "doflamingo");
        SOURCE.put(RoadPoneglyph.WANO, "jack");
    }

    private RoadClues() {}

    /** El nombre de la isla del siglo, para los mensajes (no el id técnico). */
    private static Component isle(RoadPoneglyph road) {
        return Component.m_237115_("roadtolaughtale.story.island." + road.getId());
    }

    public static String source(RoadPoneglyph road) {
        return SOURCE.get(road);
    }

    public static boolean has(Player player, RoadPoneglyph road) {
        // Client-side players and a disabled rule (default on) always pass.
        if (!(player instanceof ServerPlayer sp) || !RTLGameRules.bool(sp.m_284548_(),
                RTLGameRules.ROAD_CLUES, true)) {
            return true;
        }
        if (PoneglyphProgress.hasRoad(player, road)) return true;
        String source = SOURCE.get(road);
        // A road without a source, or whose boss id is not registered, stays open.
        return source == null || MiniBosses.byId(source) == null
                || MiniBosses.defeated(sp, source);
    }

    /** El siglo que destraba un jefe concreto (null si no custodia ninguno). */
    @Nullable
    public static RoadPoneglyph unlockedBy(String boss) {
        for (Map.Entry<RoadPoneglyph, String> entry : SOURCE.entrySet()) {
            if (entry.getValue().equals(boss)) return entry.getKey();
        }
        return null;
    }

    /**
     * El siguiente jefe de la cadena para el jugador (el primer siglo sin
     * cumplir, en el orden de {@link RoadPoneglyph}), o null si no le falta ninguno.
     */
    @Nullable
    public static Component hint(ServerPlayer player) {
        for (RoadPoneglyph road : RoadPoneglyph.values()) {
            if (PoneglyphProgress.hasRoad(player, road) || has(player, road)) continue;
            MiniBosses.Def def = MiniBosses.byId(SOURCE.get(road));
            // Roads whose guardian is not registered give no hint; the loop moves on to the next
            // road.
            if (def == null) continue;
            return Component.m_237110_("roadtolaughtale.clue.hint",
                    MiniBosses.name(def), Component.m_237115_(def.place()), isle(road))
                    .m_130940_(ChatFormatting.YELLOW);
        }
        return null;
    }

    /** Un guardián cayó: si custodiaba un siglo, lo revela. */
    public static void onDefeated(ServerPlayer winner, String boss) {
        RoadPoneglyph road = unlockedBy(boss);
        // Nothing is saved here; this only sends the message and the card.
        if (road == null || PoneglyphProgress.hasRoad(winner, road)) return;
        if (!RTLGameRules.bool(winner.m_284548_(), RTLGameRules.ROAD_CLUES, true)) return;
        winner.m_213846_(Component.m_237110_("roadtolaughtale.clue.found", isle(road))
                .m_130940_(ChatFormatting.GOLD));
        ScreenFx.card(winner, Component.m_237115_("roadtolaughtale.clue.card"),
                isle(road), 0xF2C14E, 110);
    }
}
