package xyz.sysaro.roadtolaughtale.handlers;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.entities.PoneglyphGuardianEntity;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.LaughTale;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.ShrineBuilder;

/**
 * Carries progress across respawns, handles forging the road log pose, counts treasures and
 * credits guardian kills for the quest.
 */
public class PoneglyphHandler {

    /**
     * Return point stored as a compound in the player's persistent data.
     */
    private static final String TAG_RETURN = "RoadToLaughTaleReturn";
    /** Marque qu'un gardien a déjà été crédité pour la quête. */
    private static final String TAG_GUARDIAN_CREDITED = "RoadToLaughTaleGuardianCredited";
    /**
     * Rayon (en blocs) autour du gardien tombé pour créditer la quête
     * aux joueurs présents.
     */
    private static final double GUARDIAN_CREDIT_RADIUS = 24.0;

    /** Seuil du premier trésor (voix TREASURE_FOUND). */
    private static final int TREASURE_FIRST = 1;
    /** Seuil de la collection complète (voix TREASURE_ALL). */
    private static final int TREASURE_ALL = 20;

    /**
     * The new player entity starts with its own persistent data, so progress and return point have
     * to be copied by hand.
     */
    @SubscribeEvent
    public void onClone(PlayerEvent.Clone event) {
        // Copie la progression et le point de retour du joueur d'origine vers le nouveau.
        PoneglyphProgress.copy(event.getOriginal(), event.getEntity());

        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.contains(TAG_RETURN, Tag.TAG_COMPOUND)) {
            // copy() keeps the old and new entities from sharing the same tag.
            event.getEntity().getPersistentData().put(TAG_RETURN, old.getCompound(TAG_RETURN).copy());
        }
    }

    @SubscribeEvent
    public void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Only server players count.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack result = event.getCrafting();
        if (!result.is(RTLItems.ROAD_LOG_POSE.get())) return;

        // Returns before the forge flag, the advancement and the quest hook.
        if (!PoneglyphProgress.hasAllRoads(player)) {
            player.sendSystemMessage(Component.translatable("roadtolaughtale.message.pose_unread",
                            PoneglyphProgress.countRoads(player), RoadPoneglyph.ALL.length)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // The voice line and message play only on the first forge; the advancement and quest hook
        // run on every craft.
        if (!PoneglyphProgress.hasForgedPose(player)) {
            PoneglyphProgress.setForgedPose(player, true);
            Voices.play(player, VoiceLine.POSE_FORGED);
            player.sendSystemMessage(Component.translatable("roadtolaughtale.message.pose_ready")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        }
        RTLAdvancements.grantRedLogPose(player);
        // Hook quêtes : la forge du pose est un objectif à part entière.
        RTLQuestHooks.onPoseCrafted(player);
    }

    /**
     * Enregistre {@code count} trésors trouvés par le joueur.
     *
     * <p>Joue en plus les voix <strong>seulement au franchissement</strong>
     * d'un seuil (premier trésor / collection complète) — on ne spamme
     * jamais le joueur si le seuil est déjà atteint.</p>
     */
    public static void onTreasureFound(ServerPlayer player, int count) {
        // Zero or a negative count changes nothing and triggers no hook or voice.
        if (count <= 0) return;
        int before = PoneglyphProgress.getTreasures(player);
        PoneglyphProgress.addTreasures(player, count);
        int after = before + count;

        // Ledger expédition Laugh Tale : une entrée par trésor trouvé.
        MinecraftServer server = player.getServer();
        if (server != null && LaughTale.isLaughTale(player.level())) {
            LaughTaleData data = LaughTaleData.get(server);
            LaughTaleData.Expedition expedition = data.find(player);
            if (expedition != null) {
                // One ledger entry per treasure: count 3 gives three addTreasure calls.
                for (int i = 0; i < count; i++) data.addTreasure(expedition);
            }
        }

        // Hook quêtes : un trésor a été ramené.
        RTLQuestHooks.onTreasurePicked(player);

        // else-if: a single call that crosses both thresholds (before 0, count 20) plays only
        // TREASURE_FOUND.
        if (before < TREASURE_FIRST && after >= TREASURE_FIRST) {
            Voices.play(player, VoiceLine.TREASURE_FOUND);
        } else if (before < TREASURE_ALL && after >= TREASURE_ALL) {
            Voices.play(player, VoiceLine.TREASURE_ALL);
        }
    }

    /**
     * Suit les morts de gardien de sanctuaire / île tierce pour alimenter
     * la quête des gardiens. Sont pris en compte :
     * <ul>
     *   <li>Gardien de sanctuaire → marqué par {@code ShrineBuilder}.</li>
     *   <li>Gardien d'île tierce → gardien configuré pour la route ET on est
     *       dans l'overworld sur une île {@code RoadIslandLayout}.</li>
     *   <li>Tout le reste → ignoré.</li>
     * </ul>
     *
     * <p>Le gardien {@link PoneglyphGuardianEntity} est exclu explicitement.</p>
     *
     * <p>Anti-double-crédit : {@code RoadToLaughTaleGuardianCredited} sur le
     * mob.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onLivingDeath(LivingDeathEvent event) {
        // LOWEST priority lets other handlers cancel first. A cancelled death gives no credit.
        if (event.isCanceled()) return;
        LivingEntity entity = event.getEntity();
        if (entity instanceof PoneglyphGuardianEntity) return;
        if (!(entity.level() instanceof ServerLevel level)) return;

        CompoundTag data = entity.getPersistentData();
        // Checked before the costlier island lookup. A death that fires again does not credit
        // twice.
        if (data.getBoolean(TAG_GUARDIAN_CREDITED)) return;
        if (!isForeignGuardian(level, entity)) return;

        // Marked before crediting, so every later death event for this mob stops at the check
        // above.
        data.putBoolean(TAG_GUARDIAN_CREDITED, true);

        // Stratégie : killer joueur > dernier joueur ayant blessé le mob >
        // tous les joueurs non spectateurs dans GUARDIAN_CREDIT_RADIUS blocs.
        Set<ServerPlayer> winners = new LinkedHashSet<>();

        // The source entity is the one responsible, so a projectile fired by a player credits that
        // player.
        if (event.getSource().getEntity() instanceof ServerPlayer killer) {
            winners.add(killer);
        } else if (entity.getLastHurtByPlayer() instanceof ServerPlayer credited) {
            winners.add(credited);
        } else {
            // Aucun joueur direct → on balaie géographiquement.
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class,
                    entity.getBoundingBox().inflate(GUARDIAN_CREDIT_RADIUS))) {
                // The set removes duplicates and keeps the order found.
                if (!p.isSpectator()) winners.add(p);
            }
        }

        for (ServerPlayer p : winners) {
            RTLQuestHooks.onGuardianKilled(p);
        }
    }

    /**
     * Vrai si l'entité est un gardien valable pour la quête : gardien de
     * sanctuaire marqué OU gardien configuré d'une île de la route.
     */
    private static boolean isForeignGuardian(ServerLevel level, LivingEntity entity) {
        if (ShrineBuilder.isMarkedGuardian(entity)) return true;
        // Foreign islands exist only in the overworld; marked shrine guardians count in any
        // dimension.
        if (level.dimension() != Level.OVERWORLD) return false;
        RoadPoneglyph road = islandAt(level, entity.blockPosition());
        if (road == null) return false;
        // The configuration decides which entity types count as a guardian for this road.
        return RTLConfig.isCustomGuardian(entity.getType(), road);
    }

    // --- Helpers ---

    /** Renvoie la route de l'île contenant (x, z), null hors de toute île. */
    @Nullable
    private static RoadPoneglyph islandAt(ServerLevel level, BlockPos pos) {
        RoadIslandLayout.Island island = RoadIslandLayout.islandAt(level, pos.getX(), pos.getZ());
        return island == null ? null : island.road();
    }
}
