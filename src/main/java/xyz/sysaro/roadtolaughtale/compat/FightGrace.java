package xyz.sysaro.roadtolaughtale.compat;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;

/**
 * Suspend la surveillance anti-vol du serveur pendant les combats contre un capitaine.
 *
 * <p>Toutes les 20 ticks, si un capitaine ou un agent du CP9 est à moins de 40 blocs du joueur,
 * son compteur de temps en l'air est remis à zéro par réflexion, pour qu'il ne soit pas expulsé
 * pour vol. Si la réflexion échoue, la grâce est abandonnée et un avertissement conseille
 * {@code allow-flight=true} sur un serveur dédié.</p>
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class FightGrace {

    /**
     * Looked up once, then reused on every later tick.
     */
    private static Field floating;
    /**
     * Once set, grace stays off until restart; this test comes first so nothing else runs.
     */
    private static boolean broken;

    private FightGrace() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (broken) {
            return;
        }
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Une fois par seconde, et seulement avec une connexion active.
        if (player.f_19797_ % 20 != 3 || player.f_8906_ == null) {
            return;
        }
        // Un capitaine ou un agent du CP9 à proximité.
        if (player.m_284548_()
                .m_6443_(Mob.class, player.m_20191_().m_82400_(40.0),
                        mob -> mob instanceof CaptainEntity || mob instanceof Cp9Entity)
                .isEmpty()) {
            return;
        }
        try {
            if (floating == null) {
                floating = ObfuscationReflectionHelper.findField(
                        ServerGamePacketListenerImpl.class, "f_9737_");
            }
            // Resetting once every 20 ticks helps only if the server's limit on time in the air is
            // longer than that.
            floating.setInt(player.f_8906_, 0);
        } catch (RuntimeException | IllegalAccessException e) {
            broken = true;
            RoadToLaughTale.LOGGER.warn("Combat de capitaine : impossible de suspendre la "
                    + "surveillance du vol ({}). Sur un serveur dedie, mettre "
                    + "allow-flight=true.", e.toString());
        }
    }
}
