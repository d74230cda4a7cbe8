package xyz.sysaro.roadtolaughtale.campaign;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.entities.SeaKingEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;

/**
 * Les ombres des abysses (quete {@code shadows_of_the_deep}) : tant que l'etape
 * {@link CampaignQuests#F_SEA_KING} est la prochaine, un Sea King monte des profondeurs vers le
 * joueur qui s'aventure en eau profonde, hors de la bulle de l'ile des Hommes-Poissons ou sous
 * la mer pres du site de plongee. Abattre un Sea King sauvage pose le drapeau.
 */
public final class DeepSea {

    /** Donnee persistante du Sea King : le joueur pour qui il est monte des abysses. */
    public static final String TAG = "RoadToLaughTaleDeepSea";

    /** 1 chance sur N par verification (toutes les 2 s) qu'il surgisse. */
    private static final int ODDS = 3;
    /** Un Sea King deja monte pour ce joueur dans ce rayon suffit. */
    private static final double KEEP = 96.0;
    /** Dans l'overworld : rayon autour du site de plongee, et profondeur sous la mer. */
    private static final double SITE_REACH = FishmanRealm.DIVE_RANGE + 30.0;
    private static final int DEPTH = 8;

    private DeepSea() {
    }

    public static void tick(ServerPlayer player) {
        if (!Campaign.enabled() || player.m_5833_() || !player.m_6084_()) {
            return;
        }
        CampaignQuests.Step step = Campaign.activeStep(player);
        if (step == null || step.kind() != CampaignQuests.Kind.FLAG
                || !CampaignQuests.F_SEA_KING.equals(step.flag())) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (!inDeep(player, level)) {
            return;
        }
        boolean risen = !level.m_6443_(SeaKingEntity.class, player.m_20191_().m_82400_(KEEP),
                king -> king.m_6084_() && risenFor(king, player.m_20148_())).isEmpty();
        if (risen || level.f_46441_.m_188503_(ODDS) != 0) {
            return;
        }
        rise(player, level);
    }

    /**
     * En eau profonde : a la nage ou a bord d'un navire, dans la dimension des Hommes-Poissons hors
     * de la bulle, ou dans l'overworld pres du site de plongee (sous la mer, ou en navire).
     */
    private static boolean inDeep(ServerPlayer player, ServerLevel level) {
        boolean aboard = player.m_20201_() instanceof ShipEntity;
        if (!aboard && !player.m_20069_()) {
            return false;
        }
        if (FishmanRealm.is(level)) {
            return !FishmanRealm.inBubble(player);
        }
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        BlockPos site = FishmanRealm.diveSite(level.m_7654_());
        if (site == null) {
            return false;
        }
        double dx = player.m_20185_() - (site.m_123341_() + 0.5);
        double dz = player.m_20189_() - (site.m_123343_() + 0.5);
        if (dx * dx + dz * dz > SITE_REACH * SITE_REACH) {
            return false;
        }
        return aboard || player.m_20186_() < level.m_5736_() - DEPTH;
    }

    private static boolean risenFor(SeaKingEntity king, UUID player) {
        CompoundTag data = king.getPersistentData();
        return data.m_128403_(TAG) && player.equals(data.m_128342_(TAG));
    }

    /** Fait monter un Sea King dans l'eau, a 18-30 blocs du joueur et un peu plus bas que lui. */
    private static void rise(ServerPlayer player, ServerLevel level) {
        RandomSource random = level.f_46441_;
        int top = level.m_5736_() - 4;
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2;
            double dist = 18 + random.m_188500_() * 12;
            double x = player.m_20185_() + Math.cos(angle) * dist;
            double z = player.m_20189_() + Math.sin(angle) * dist;
            double y = Math.min(top, player.m_20186_() - 4 - random.m_188503_(5));
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (!level.m_46805_(pos)) {
                continue; // jamais de chargement de chunk depuis la boucle serveur
            }
            if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                    || !level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_)
                    || !level.m_6425_(pos.m_7495_()).m_205070_(FluidTags.f_13131_)) {
                continue;
            }
            SeaKingEntity king = RTLEntities.SEA_KING.get().m_20615_(level);
            if (king == null) {
                return;
            }
            king.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, random.m_188501_() * 360f, 0f);
            king.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
            king.getPersistentData().m_128362_(TAG, player.m_20148_());
            level.m_7967_(king);
            king.m_6710_(player);
            level.m_5594_(null, pos, SoundEvents.f_11878_, SoundSource.HOSTILE, 3.0f, 0.5f);
            player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.deep_sea")
                    .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
            return;
        }
    }

    /**
     * Un Sea King sauvage abattu : le fait {@link CampaignQuests#F_SEA_KING} pour le tueur, et pour
     * le joueur vers qui il etait monte des abysses s'il est en ligne.
     */
    public static void onSlain(ServerPlayer killer, SeaKingEntity king) {
        Campaign.onFact(killer, CampaignQuests.F_SEA_KING);
        CompoundTag data = king.getPersistentData();
        if (data.m_128403_(TAG) && !killer.m_20148_().equals(data.m_128342_(TAG))) {
            ServerPlayer hunted = killer.f_8924_.m_6846_().m_11259_(data.m_128342_(TAG));
            if (hunted != null) {
                Campaign.onFact(hunted, CampaignQuests.F_SEA_KING);
            }
        }
    }
}
