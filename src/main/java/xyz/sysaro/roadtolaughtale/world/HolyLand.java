package xyz.sysaro.roadtolaughtale.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.life.Culture;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.Neighbours;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

/**
 * Keeps newly spawned pirates out of Mary Geoise: a pirate joining the level inside its bounds
 * and above its lower shore is cancelled.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class HolyLand {

    private HolyLand() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only fresh spawns on the server are judged; entities loaded back from saved chunks are
        // always kept.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Players and non-living entities are never turned away.
        if (!(event.getEntity() instanceof LivingEntity entity)
                || entity instanceof Player) return;

        boolean pirate;
        if (entity instanceof TownsfolkEntity npc) {
            // crew members are never treated as pirates here
            pirate = !Crew.member(npc)
                    && (npc.kind().role() == Kind.Role.PIRATE || npc.culture() == Culture.PIRATE_HAVEN);
        } else {
            // other mods' mobs are judged by their registry id
            var id = ForgeRegistries.ENTITY_TYPES.getKey(entity.getType());
            pirate = Neighbours.who(id) == Neighbours.Who.PIRATE;
        }
        if (!pirate) return;

        // With no anchor, Mary Geoise is not placed in this level and nothing is guarded.
        MaryGeoise.Anchor anchor = MaryGeoise.anchor(level);
        if (anchor == null) return;
        // Only the horizontal bounds are checked here; height is judged against the floor next,
        // e.g. floor 150 lets spawns at y 138 and below through.
        if (!anchor.contains(entity.getBlockX(), entity.getBlockZ())) return;
        // Spawns along the lower shore are left alone; only those up in the holy land itself are turned away.
        if (entity.getY() <= anchor.floor() - 12) return;

        event.setCanceled(true);
    }
}
