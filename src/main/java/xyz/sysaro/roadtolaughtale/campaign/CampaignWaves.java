package xyz.sysaro.roadtolaughtale.campaign;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;

/**
 * Vagues d'ennemis des etapes de combat : pour une etape KILL de la campagne (hors boss) ou une
 * quete annexe de combat, les mobs de la vague (ses deux ids d'entite) surgissent pres du lieu de
 * l'etape quand le joueur y est, et sont marques a son nom pour que leurs morts comptent
 * ({@link Campaign#onKill}, {@link SideQuests#onKill}).
 * <p>
 * Marque (donnees persistantes du mob) : {@value #TAG} = cle de la vague ({@code <quete>#<n>} ou
 * {@code side:<id>}), plus le joueur et l'heure de la pose. Les mobs d'une vague qui n'est plus
 * active pour leur joueur se dissipent.
 */
public final class CampaignWaves {

    /** Cle de la vague ; lue telle quelle par Campaign.onKill et SideQuests.onKill. */
    public static final String TAG = "RoadToLaughTaleWave";
    private static final String TAG_OWNER = "RoadToLaughTaleWaveOwner";
    private static final String TAG_TIME = "RoadToLaughTaleWaveTime";

    /** Le joueur doit etre a moins de cette distance (horizontale) du lieu de l'etape. */
    private static final double REACH = 48.0;
    /** Au plus autant de mobs d'une meme vague en vie a la fois. */
    private static final int WAVE_SIZE = 4;
    /** Les mobs apparaissent entre 6 et 12 blocs du lieu. */
    private static final double RING_MIN = 6.0;
    private static final double RING_MAX = 12.0;
    /** Rayon de recherche des mobs d'une vague autour du lieu et du joueur. */
    private static final double SEARCH = 64.0;
    /** Un mob de vague qui traine depuis plus longtemps (1 h de jeu) se dissipe. */
    private static final long MAX_AGE = 72_000L;

    private CampaignWaves() {
    }

    /** Toutes les 10 s : complete les vagues des etapes de combat en cours, dissipe les perimees. */
    public static void tick(ServerPlayer player) {
        if (player.m_5833_() || !player.m_6084_()) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Set<String> active = new HashSet<>();

        if (Campaign.enabled()) {
            CampaignQuests.Step step = Campaign.activeStep(player);
            if (step != null && step.kind() == CampaignQuests.Kind.KILL && !step.isBoss()) {
                active.add(step.key());
                maintain(player, level, step.key(), step.island(), step.spot(), step.wave(),
                        step.target() - Campaign.kills(player));
            } else if (step != null && step.isBoss()) {
                // les boss des etages sont poses par EniesLobby avec la meme marque
                active.add(step.key());
            }
        }
        for (SideQuests.Side side : SideQuests.activeKills(player)) {
            active.add(side.waveKey());
            maintain(player, level, side.waveKey(), side.island(), side.spot(), side.wave(),
                    SideQuests.remaining(player, side));
        }
        dismissStale(player, level, active);
    }

    /** Vrai si {@code entity} appartient a la vague {@code key} de ce joueur. */
    public static boolean owned(Entity entity, String key, ServerPlayer player) {
        CompoundTag data = entity.getPersistentData();
        return key.equals(data.m_128461_(TAG)) && data.m_128403_(TAG_OWNER)
                && player.m_20148_().equals(data.m_128342_(TAG_OWNER));
    }

    /** Marque {@code mob} comme membre de la vague {@code key} de ce joueur ; il ne disparait plus de lui-meme. */
    public static void tag(Mob mob, String key, ServerPlayer player, long gameTime) {
        CompoundTag data = mob.getPersistentData();
        data.m_128359_(TAG, key);
        data.m_128362_(TAG_OWNER, player.m_20148_());
        data.m_128356_(TAG_TIME, gameTime);
        mob.m_21530_();
    }

    /** Garde la vague {@code key} a sa taille pres du lieu de l'etape, si le joueur y est. */
    private static void maintain(ServerPlayer player, ServerLevel level, String key, @Nullable StoryIsland island,
                                 @Nullable String spotName, List<String> wave, int remaining) {
        if (remaining <= 0 || wave.isEmpty() || island == null || spotName == null) {
            return;
        }
        BlockPos spot = Campaign.spot(level, island, spotName);
        if (spot == null || !level.m_46805_(spot)) {
            return;
        }
        double dx = player.m_20185_() - (spot.m_123341_() + 0.5);
        double dz = player.m_20189_() - (spot.m_123343_() + 0.5);
        if (dx * dx + dz * dz > REACH * REACH) {
            return;
        }
        int alive = level.m_6443_(Mob.class, new AABB(spot).m_82400_(SEARCH),
                mob -> mob.m_6084_() && owned(mob, key, player)).size();
        int missing = Math.min(remaining, WAVE_SIZE) - alive;
        int spawned = 0;
        for (int i = 0; i < missing; i++) {
            // un « costaud » sur trois, le reste en hommes de main
            String id = wave.size() > 1 && (alive + i) % 3 != 0 ? wave.get(1) : wave.get(0);
            if (spawn(player, level, key, id, spot)) {
                spawned++;
            }
        }
        if (spawned > 0) {
            level.m_5594_(null, spot, SoundEvents.f_12052_, SoundSource.HOSTILE, 1.2f, 0.8f);
        }
    }

    /** Pose un mob de la vague autour du lieu, sur un sol libre ; faux si rien n'a pu etre pose. */
    private static boolean spawn(ServerPlayer player, ServerLevel level, String key, String id, BlockPos spot) {
        ResourceLocation typeId = ResourceLocation.m_135820_(id);
        EntityType<?> type = typeId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null) {
            RoadToLaughTale.LOGGER.debug("Vague {} : type d'entite inconnu {}", key, id);
            return false;
        }
        BlockPos pos = standingSpot(level, spot, level.f_46441_);
        if (pos == null) {
            return false;
        }
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob mob)) {
            if (entity != null) {
                entity.m_146870_();
            }
            return false;
        }
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
        mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
        // les agents du CP9 des vagues sont des agents masques, pas des boss
        if (mob instanceof Cp9Entity agent) {
            agent.setupMasked(Cp9Entity.Variant.byIndex(level.f_46441_.m_188503_(Cp9Entity.Variant.ALL.length)));
        }
        tag(mob, key, player, level.m_46467_());
        level.m_7967_(mob);
        mob.m_6710_(player);
        return true;
    }

    /** Un bloc libre (deux blocs d'air sur un sol plein) a 6-12 blocs du lieu, a peu pres a sa hauteur. */
    @Nullable
    private static BlockPos standingSpot(ServerLevel level, BlockPos spot, RandomSource random) {
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2;
            double dist = RING_MIN + random.m_188500_() * (RING_MAX - RING_MIN);
            int x = spot.m_123341_() + (int) Math.round(Math.cos(angle) * dist);
            int z = spot.m_123343_() + (int) Math.round(Math.sin(angle) * dist);
            for (int dy = 4; dy >= -4; dy--) {
                BlockPos pos = new BlockPos(x, spot.m_123342_() + dy, z);
                if (!level.m_46805_(pos)) {
                    break;
                }
                if (level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()
                        && level.m_8055_(pos.m_7495_()).m_280296_()) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Dissipe les mobs de vague de ce joueur (autour de lui) dont la vague n'est plus active, ou
     * qui trainent depuis trop longtemps.
     */
    private static void dismissStale(ServerPlayer player, ServerLevel level, Set<String> active) {
        UUID owner = player.m_20148_();
        long now = level.m_46467_();
        for (Mob mob : level.m_6443_(Mob.class, player.m_20191_().m_82400_(SEARCH), mob -> {
            CompoundTag data = mob.getPersistentData();
            if (!data.m_128441_(TAG) || !data.m_128403_(TAG_OWNER) || !owner.equals(data.m_128342_(TAG_OWNER))) {
                return false;
            }
            long age = now - data.m_128454_(TAG_TIME);
            return !active.contains(data.m_128461_(TAG)) || age > MAX_AGE || age < 0;
        })) {
            level.m_8767_(ParticleTypes.f_123755_, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                    12, 0.3, 0.6, 0.3, 0.02);
            mob.m_146870_();
        }
    }
}
