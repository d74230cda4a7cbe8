package xyz.sysaro.roadtolaughtale.compat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityExplosion;

/**
 * Empêche les explosions de techniques de Mine Mine no Mi lancées par les capitaines, les agents
 * du CP9 et les gardes de garnison de casser des blocs ou d'allumer des feux.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class BaseModGriefing {

    /**
     * Only the first failure is logged.
     */
    private static boolean warned;

    private BaseModGriefing() {
    }

    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        Explosion explosion = event.getExplosion();
        Entity source = explosion.m_252906_();
        // Sans source directe, on prend l'entité à l'origine du tir.
        if (source == null) {
            source = explosion.m_253049_();
        }
        // Les gardes de garnison portent ce marqueur dans leurs données persistantes.
        boolean garrison = source != null
                && source.getPersistentData().m_128441_("RoadToLaughTaleGarrison");
        // Explosions from any other source, players included, are left as they are.
        if (!(source instanceof CaptainEntity) && !(source instanceof Cp9Entity) && !garrison) {
            return;
        }
        try {
            // Only base ability explosions are changed; other explosions from these mobs keep
            // their normal effect on blocks.
            if (explosion instanceof AbilityExplosion blast) {
                // Set at Start, before the explosion touches any block.
                blast.setDestroyBlocks(false);
                blast.setFireAfterExplosion(false);
            }
        } catch (RuntimeException | LinkageError e) {
            if (!warned) {
                warned = true;
                RoadToLaughTale.LOGGER.warn("Explosions de Mine Mine no Mi : impossible de "
                        + "proteger le decor ({}).", e.toString());
            }
        }
    }
}
