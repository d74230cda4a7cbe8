package xyz.sysaro.roadtolaughtale.campaign;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.CampaignWorldData;
import xyz.sysaro.roadtolaughtale.entities.FrankyEntity;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.features.OharaLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;

/**
 * Fait respawn les PNJ de la campagne autour du joueur, sans jamais creer un deuxieme
 * exemplaire d'un PNJ deja la. Un seul chemin pour tous les PNJ, via {@link CampaignWorldData} :
 * <ul>
 *   <li>{@code uuid} connu et vivant → rien a faire ;</li>
 *   <li>on en voit un dans le rayon {@link #SEARCH} → on reclame cette entite (les doublons
 *       sont retires) ;</li>
 *   <li>rien dans le rayon → absent : on note depuis quand, et on ne re-cree qu'apres le delai
 *       de respawn configure.</li>
 * </ul>
 */
public final class NpcSpawner {
    /** Rayon de recherche d'un PNJ deja present autour de sa place. */
    private static final double SEARCH = 56.0;
    /** Distance a Ohara sous laquelle l'historien est suivi. */
    private static final double OHARA_REACH = 78.0;

    private NpcSpawner() {
    }

    public static void tick(ServerPlayer player) {
        if (!Campaign.enabled() || !RTLConfig.spawnStoryNpcs() || player.m_5833_()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // L'ile des Hommes-Poissons vit dans sa propre dimension.
        if (FishmanRealm.is(level)) {
            for (NpcRole role : NpcRole.ALL) {
                if (role.getIsland() == StoryIsland.FISHMAN_ISLAND) {
                    // The "fishman_realm:" keys are tracked apart from the island-prefixed keys
                    // built by key().
                    ensure(level, "fishman_realm:" + role.getId(), FishmanRealm.spot(role.getId()), role);
                }
            }
            return;
        }
        boolean overworld = level.m_46472_().equals(Level.f_46428_);
        // Hors overworld, seul le royaume celeste accueille des PNJ.
        if (!overworld && !SkyRealm.is(level)) {
            return;
        }

        StoryIslandLayout.Placed at = StoryIslandLayout.at(level, player.m_146903_(), player.m_146907_());
        if (at != null && SkyRealm.hosts(level, at.island())) {
            for (NpcRole role : NpcRole.ALL) {
                if (role.getIsland() != at.island()) {
                    continue;
                }
                // une fois le CP9 demasque, ses membres ne sont plus ancres comme habitants.
                if (role.isCp9() && EniesLobby.cp9Unmasked(player)) {
                    continue;
                }
                ensure(level, key(at.island(), role.getId()), StoryIslandLayout.npcSpot(level, at.island(), role.getId()), role);
            }
            // Franky n'est ni un StoryNpcEntity ni dans NpcRole : il a sa propre entite.
            if (at.island() == StoryIsland.WATER_7) {
                ensure(level, key(StoryIsland.WATER_7, "franky"), StoryIslandLayout.npcSpot(level, StoryIsland.WATER_7, "franky"), null);
            }
        }
        // Ohara : a part, car l'historien n'a pas d'ile de campagne ; rien si OmpWorldCompat est la.
        if (overworld && RTLConfig.spawnOhara() && !OmpWorldCompat.isAvailable()) {
            int[] center = OharaLayout.center(level);
            double dx = player.m_20185_() - center[0];
            double dz = player.m_20189_() - center[1];
            // This compares squared distances on the horizontal plane only: 78² = 6084.
            if (dx * dx + dz * dz <= OHARA_REACH * OHARA_REACH) {
                ensure(level, "ohara:historian", historianSpot(level), NpcRole.HISTORIAN);
            }
        }
    }

    /** Cle de {@link CampaignWorldData} : prefixee, pour qu'un role d'une ile ne puisse jamais
        recuperer par erreur l'{@code uuid} d'un PNJ memorise pour une autre. */
    private static String key(StoryIsland island, String role) {
        // Keys look like "<island id>:vivi" and are saved in CampaignWorldData. Changing this
        // format loses track of already-stored uuids.
        return island.getId() + ":" + role;
    }

    /** Place de l'historien, decalee du centre d'Ohara ; {@code null} si Ohara est desactive. */
    @Nullable
    public static BlockPos historianSpot(ServerLevel level) {
        if (!RTLConfig.spawnOhara()) {
            return null;
        }
        ServerLevel ohara = level.m_7654_().m_129783_();
        int[] c = OharaLayout.center(ohara);
        // The spot is offset +3 on x and +18 on z, so a centre of (100, 200) gives (103, 218).
        int x = c[0] + 3;
        int z = c[1] + 18;
        // When this check fails, the height is one above OharaLayout.coreY() instead of the
        // heightmap value.
        if (!ohara.m_46805_(new BlockPos(x, 0, z))) {
            return new BlockPos(x, OharaLayout.coreY() + 1, z);
        }
        int y = ohara.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /** {@code role} {@code null} → Franky ; sinon un {@link StoryNpcEntity} de ce role. */
    private static void ensure(ServerLevel level, String key, @Nullable BlockPos spot, @Nullable NpcRole role) {
        // With no usable spot, nothing is recorded. The same check runs again on the next tick.
        if (spot == null || !level.m_46805_(spot) || !level.m_143340_(spot)) {
            return;
        }
        CampaignWorldData data = CampaignWorldData.get(level.m_7654_());
        CampaignWorldData.Npc npc = data.npc(key);
        if (npc.uuid != null) {
            Entity known = level.m_8791_(npc.uuid);
            if (known != null && known.m_6084_()) {
                if (npc.missingSince != 0L) {
                    data.setNpc(key, npc.uuid, 0L); // il est revenu
                }
                return;
            }
        }
        // Aucun PNJ connu vivant : on cherche un exemplaire deja present dans le rayon.
        List<? extends Entity> near = role != null
                ? level.m_6443_(StoryNpcEntity.class, new AABB(spot).m_82400_(SEARCH), e -> e.m_6084_() && e.getRole() == role)
                : level.m_6443_(FrankyEntity.class, new AABB(spot).m_82400_(SEARCH), Entity::m_6084_);
        if (!near.isEmpty()) {
            // The first entity returned is claimed. Every other match is discarded, including ones
            // another key might have tracked.
            data.setNpc(key, near.get(0).m_20148_(), 0L);
            // les autres exemplaires du meme role sont des doublons : on les retire.
            for (int i = 1; i < near.size(); i++) {
                near.get(i).m_146870_();
            }
            return;
        }
        // The 0L value means "not missing". It is written whenever the NPC is confirmed present or
        // freshly spawned.
        long now = level.m_46467_();
        // With no stored uuid, the role has never been spawned here, so it is created at once
        // without a delay.
        if (npc.uuid != null) {
            // Jamais observé comme manquant : on commence par constater, on ne re-cree pas.
            if (npc.missingSince == 0L) {
                data.setNpc(key, npc.uuid, now);
                return;
            }
            // Minutes become ticks at 20 ticks per second, so 5 minutes is 6000 ticks. The 60L
            // keeps the product in long arithmetic.
            long wait = RTLConfig.npcRespawnMinutes() * 60L * 20L;
            // If the clock is earlier than missingSince, this does not wait and falls through to a
            // respawn.
            if (now - npc.missingSince < wait && now >= npc.missingSince) {
                return;
            }
        }
        Entity spawned = spawn(level, spot, role);
        // A failed spawn leaves the stored data unchanged, so it is retried on later ticks.
        if (spawned != null) {
            data.setNpc(key, spawned.m_20148_(), 0L);
        }
    }

    /** Pose l'entite du role ; {@code null} = Franky. Renvoie {@code null} si la pose echoue. */
    @Nullable
    public static Entity spawn(ServerLevel level, BlockPos pos, @Nullable NpcRole role) {
        try {
            // Catching here keeps one failing NPC from aborting the rest of this player's tick.
            return role == null ? FrankyEntity.spawnAt(level, pos) : StoryNpcEntity.spawn(level, pos, role);
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.warn("PNJ {} impossible a poser en {}.", role == null ? "franky" : role.getId(), pos, e);
            return null;
        }
    }
}
