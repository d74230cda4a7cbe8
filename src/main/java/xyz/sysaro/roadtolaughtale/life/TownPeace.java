package xyz.sysaro.roadtolaughtale.life;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.world.AnimeIslands;
import xyz.sysaro.roadtolaughtale.world.Career;

/**
 * Peace in town:
 * <ul>
 *   <li>Garrison soldiers never target or hurt residents of the island they are posted to.</li>
 *   <li>Marines spare players with a bounty under {@link #CODE_1_BOUNTY}, unless the player hurt them.</li>
 *   <li>Vanilla hostile mobs do not spawn inside the Egghead district.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class TownPeace {

    private TownPeace() {}

    /** True if the soldier's garrison post is the resident's island. */
    private static boolean guards(Entity soldier, TownsfolkEntity npc) {
        // A missing tag reads as an empty string, and an empty post never matches a resident.
        String post = soldier.getPersistentData().m_128461_("RoadToLaughTaleGarrison");
        return !post.isEmpty() && post.equals(npc.island());
    }

    public static boolean isMarine(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof CaptainEntity captain) return captain.isMarine();
        if (entity instanceof TownsfolkEntity npc) return BaseModFactions.isMarineNpc(npc);
        if (entity instanceof Cp9Entity) return true;
        // Garrisoned entities count as marines when their post names a marine, Mary Geoise or Egghead post.
        if (entity.getPersistentData().m_128441_("RoadToLaughTaleGarrison")) {
            String post = entity.getPersistentData().m_128461_("RoadToLaughTaleGarrison");
            return post.contains("marine") || post.contains("mary_geoise") || post.contains("egghead");
        }
        // mineminenomi mob types: marine_* and pacifista.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only the mineminenomi namespace is checked; other mods' types with the same paths are
        // not marines.
        if (key != null && "mineminenomi".equals(key.m_135827_())) {
            String path = key.m_135815_();
            return path.startsWith("marine_") || path.equals("pacifista");
        }
        return false;
    }

    /** Whether a marine should leave this player alone. */
    public static boolean shouldMarineSpare(LivingEntity marine, Player player) {
        // These player-state checks run before the hurt check, so they spare the player even after
        // the player has hurt this marine.
        if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) return true;
        // A player who hurt this marine is not spared.
        if (marine.m_21188_() == player) return false;
        if (BaseModFactions.isMarine(player)) return true;
        // The test is strictly below, so a bounty of exactly 1,000,000 is not spared.
        return Career.bounty(player) < CODE_1_BOUNTY;
    }

    /** Bounty from which marines stop sparing a player. */
    private static final long CODE_1_BOUNTY = 1_000_000;

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // The garrison rule runs first and returns, so a resident target never reaches the marine
        // check.
        if (event.getNewTarget() instanceof TownsfolkEntity npc && guards(event.getEntity(), npc)) {
            // A garrison never targets residents of its own island.
            event.setCanceled(true);
            return;
        }
        if (event.getNewTarget() instanceof Player player
                && (isMarine(event.getEntity()) && shouldMarineSpare(event.getEntity(), player))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Residents can't be hurt by their own island's garrison, whether as causing or direct entity.
        if (event.getEntity() instanceof TownsfolkEntity npc) {
            Entity attacker = event.getSource().m_7639_();
            Entity direct = event.getSource().m_7640_();
            if ((attacker != null && guards(attacker, npc))
                    || (direct != null && guards(direct, npc))) {
                event.setCanceled(true);
                return;
            }
        }
        // Marines don't hurt players they should spare.
        if (event.getEntity() instanceof Player player && event.getSource().m_7639_() instanceof LivingEntity marine
                && (isMarine(marine) && shouldMarineSpare(marine, player))) {
            event.setCanceled(true);
        }
    }

    /** True inside the inner 78% of the Egghead island's radius in the overworld. */
    public static boolean inEgghead(ServerLevel level, double x, double z) {
        if (!level.m_46472_().equals(Level.f_46428_)
                || !AnimeIslands.exists()) return false;
        // Math.floor keeps negative coordinates on the right block: -0.5 maps to -1, while a plain
        // cast would give 0.
        AnimeIslands.Island island = AnimeIslands.at(level, (int) Math.floor(x), (int) Math.floor(z));
        if (island == null || !"egghead".equals(island.def().id())) return false;
        double dx = x - island.x();
        double dz = z - island.z();
        // With a radius of 200, reach is 156; squared distances are compared, so no square root is
        // needed.
        double reach = island.def().radius() * 0.78;
        return dx * dx + dz * dz <= reach * reach;
    }

    /** Blocks fresh vanilla hostile mobs from joining inside the Egghead district. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk are let through, so hostiles already saved inside the district
        // stay; a mob must be both Enemy and LivingEntity to be blocked.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Enemy) || !(event.getEntity() instanceof LivingEntity)) return;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
        // Only the minecraft namespace is blocked; modded hostile mobs may still spawn here.
        if (key != null && "minecraft".equals(key.m_135827_())
                && inEgghead(level, event.getEntity().m_20185_(), event.getEntity().m_20189_())) {
            event.setCanceled(true);
        }
    }
}
