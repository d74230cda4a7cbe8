package xyz.sysaro.roadtolaughtale.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Pose de blocs directement dans le chunk chargé, sans passer par la pose de blocs habituelle du monde,
 * puis signale le changement au cache de chunks pour l'envoi aux clients.
 *
 * N'appeler que depuis le thread serveur.
 */
public final class FastBlocks {

    private FastBlocks() {
    }

    /**
     * @return false si le bloc n'a pas pu être posé (position hors monde, chunk non chargé, rien de changé).
     */
    public static boolean set(ServerLevel level, BlockPos pos, BlockState state) {
        // Positions outside the level bounds are rejected before any chunk lookup.
        if (level.m_151570_(pos)) {
            return false; // hors des bornes du monde
        }
        // Shifting by 4 gives the chunk coordinate and rounds down, e.g. x = -1 gives chunk -1 and
        // x = 17 gives chunk 1.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState old = chunk.m_6978_(pos, state, false);
        if (old == null) {
            return false; // rien n'a changé
        }
        // This runs only when the chunk reported a change.
        level.m_7726_().m_8450_(pos);
        return true;
    }
}
