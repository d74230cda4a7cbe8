package xyz.sysaro.roadtolaughtale.cinematic;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Reglages des cinematiques au niveau SERVEUR, sous forme de regles de jeu.
 */
public final class CinematicGameRules {

    /** Autorise les cinematiques. */
    public static final GameRules.Key<GameRules.BooleanValue> CINEMATICS =
            GameRules.m_46189_("rtlCinematics", GameRules.Category.MISC,
                    GameRules.BooleanValue.m_46250_(true));

    /** Autorise les joueurs a sauter les cinematiques. */
    public static final GameRules.Key<GameRules.BooleanValue> SKIP =
            GameRules.m_46189_("rtlCinematicSkip", GameRules.Category.MISC,
                    GameRules.BooleanValue.m_46250_(true));

    private CinematicGameRules() {
    }

    /**
     * Calling this loads the class, and loading runs the static fields that create both rule keys.
     */
    static void init() {
    }

    /**
     * A client-side level falls through to the server lookup below.
     */
    public static boolean get(@Nullable Level level, GameRules.Key<GameRules.BooleanValue> key) {
        // Cote serveur on lit le monde ; sinon le serveur courant, et vrai s'il n'y en a pas.
        if (level != null && !level.f_46443_) {
            return level.m_46469_().m_46207_(key);
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || server.m_129900_().m_46207_(key);
    }
}
