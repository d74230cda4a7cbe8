package xyz.sysaro.roadtolaughtale.quests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.SideQuests;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLQuests;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.pixelatedw.mineminenomi.api.quests.Quest;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;
import xyz.pixelatedw.mineminenomi.api.quests.objectives.Objective;
import xyz.pixelatedw.mineminenomi.config.ServerConfig;
import xyz.pixelatedw.mineminenomi.data.entity.quest.IQuestData;
import xyz.pixelatedw.mineminenomi.data.entity.quest.QuestCapability;
import xyz.pixelatedw.mineminenomi.handlers.entity.QuestsHandler;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncQuestDataPacket;

/**
 * Cable les étapes de l'histoire aux quêtes du mod Mine Mine no Mi (API publique).
 * Appelée côté serveur depuis nos handlers de poneglyphes / trésor / accostage.
 * Démarrage direct via {@code createQuest().onQuestStart}, progression d'objectif via
 * {@code Objective#setProgress} : toute la mécanique quête est côté mod, pas dupliquée.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class RTLQuestHooks {

    private RTLQuestHooks() {}

    // --- roadtolaughtale:echoes_of_the_void ---------------------------------------------------

    /** Un poneglyphe d'histoire a ete copie : un lore de plus est lu. */
    public static void onLorePoneglyphCopied(ServerPlayer player) {
        start(player, RTLQuests.ECHOES_OF_THE_VOID);
        // STONE_GUARDIANS opens only once the campaign is complete and at least one lore poneglyph
        // has been read. onCampaignComplete handles the case where these two events happen in the
        // other order.
        if (Campaign.isComplete(player)) start(player, RTLQuests.STONE_GUARDIANS);
        RTLAdvancements.syncFromProgress(player);
        syncAndComplete(player);
    }

    /** La campagne vient d'etre bouclee : on lance les quetes qui en dependent. */
    public static void onCampaignComplete(ServerPlayer player) {
        // This mirrors the check in onLorePoneglyphCopied, for when the campaign ends after the
        // first lore poneglyph.
        if (PoneglyphProgress.countLore(player) > 0) start(player, RTLQuests.STONE_GUARDIANS);
        syncAndComplete(player);
    }

    // --- roadtolaughtale:road_to_the_end ------------------------------------------------------

    /** Un poneglyphe de route a ete copie : une route apprise de plus. */
    public static void onRoadPoneglyphCopied(ServerPlayer player) {
        start(player, RTLQuests.ROAD_TO_THE_END);
        // THE_RED_COMPASS is also started from onPoseCrafted. start ignores a quest that is
        // already in progress, so both paths can fire.
        if (PoneglyphProgress.hasAllRoads(player)) start(player, RTLQuests.THE_RED_COMPASS);
        RTLAdvancements.syncFromProgress(player);
        syncAndComplete(player);
    }

    // --- roadtolaughtale:stone_guardians ------------------------------------------------------

    /** Une créature-pierre vient d'être vaincue : un guardian de plus. */
    public static void onGuardianKilled(ServerPlayer player) {
        // The counter is raised before the quest starts, so the recount in tryStart or
        // syncAndComplete already includes this kill.
        PoneglyphProgress.addGuardianDefeated(player);
        RTLAdvancements.grantGuardian(player);
        start(player, RTLQuests.STONE_GUARDIANS);
        syncAndComplete(player);
    }

    // --- roadtolaughtale:the_red_compass ------------------------------------------------------

    /** Le Road Log Pose vient d'être forgé : on lance L'Aiguille Rouge. */
    public static void onPoseCrafted(ServerPlayer player) {
        start(player, RTLQuests.THE_RED_COMPASS);
        // The pose is crafted rather than picked up, so one stack is passed to the mod's collect
        // handler by hand to count it.
        refreshItems(player, new ItemStack(RTLItems.ROAD_LOG_POSE.get()), 1);
        syncAndComplete(player);
        // Le trajet jusqu'à Laugh Tale commence avec la pose.
        start(player, RTLQuests.ARRIVAL_AT_LAUGH_TALE);
    }

    // --- roadtolaughtale:arrival_at_laugh_tale ------------------------------------------------

    /** Le joueur vient d'accoster à Laugh Tale : l'arrivée est close, la suite s'ouvre. */
    public static void onReachedLaughTale(ServerPlayer player) {
        // Starting the quest first puts it in progress, because completeFirstObjective does
        // nothing for a quest that is not in progress.
        start(player, RTLQuests.ARRIVAL_AT_LAUGH_TALE);
        completeFirstObjective(player, RTLQuests.ARRIVAL_AT_LAUGH_TALE);
        syncAndComplete(player);
        start(player, RTLQuests.THE_WILL_OF_D);
        // These starts come after the completion, so if they require the arrival quest, it already
        // reads as finished.
        start(player, RTLQuests.KINGS_TREASURE);
    }

    // --- roadtolaughtale:the_will_of_d --------------------------------------------------------

    /** Roger vient d'être vaincu : la quête se boucle, la suite s'ouvre. */
    public static void onRogerDefeated(ServerPlayer player) {
        RTLAdvancements.grantRoger(player);
        // This follows the same order as onReachedLaughTale: start, fill the objective, complete,
        // then open the next quest.
        start(player, RTLQuests.THE_WILL_OF_D);
        completeFirstObjective(player, RTLQuests.THE_WILL_OF_D);
        syncAndComplete(player);
        start(player, RTLQuests.BECOME_PIRATE_KING);
    }

    // --- roadtolaughtale:become_pirate_king ---------------------------------------------------

    /** La couronne a été portée : l'objectif du One Piece est recompté. */
    public static void onCrowned(ServerPlayer player) {
        start(player, RTLQuests.BECOME_PIRATE_KING);
        refreshItems(player, new ItemStack(RTLItems.ONE_PIECE.get()), 1);
        syncAndComplete(player);
    }

    // --- roadtolaughtale:treasure_hunt --------------------------------------------------------

    /** Un trésor du Roi a été ramassé (toutefois, le joueur doit avoir atteint Laugh Tale). */
    public static void onTreasurePicked(ServerPlayer player) {
        // Without the arrival flag the pickup is ignored entirely; it is not queued.
        if (PoneglyphProgress.hasReachedLaughTale(player)) {
            start(player, RTLQuests.TREASURE_HUNT);
        }
    }

    // --- Mécanique partagée (API publique de Mine Mine no Mi) ---------------------------------

    /**
     * Issue d'une tentative de démarrage.
     * <ul>
     *   <li>{@code HANDLED} : rien à faire plus tard (déjà en cours/terminée, indisponible,
     *       ou démarrée à l'instant).</li>
     *   <li>{@code FULL} : conditions remplies mais le mod n'a pas ajouté la quête. À
     *       ré-essayer plus tard.</li>
     *   <li>{@code LOCKED} : une quête requise n'est pas encore terminée.</li>
     * </ul>
     */
    private enum StartResult { HANDLED, FULL, LOCKED }

    /**
     * Démarre une quête de l'addon ; si la tentative n'aboutit pas ({@code FULL} ou
     * {@code LOCKED}), l'id est mis en attente ({@link PoneglyphProgress#addPendingQuest}) et
     * {@link #syncAndComplete} le réessaie plus tard. Le joueur n'est prévenu de la mise en
     * attente que dans le cas {@code FULL}.
     */
    public static void start(ServerPlayer player, RegistryObject<? extends QuestId<? extends Quest>> holder) {
        StartResult result = tryStart(player, holder);
        if (result == StartResult.HANDLED) return;
        // addPendingQuest is evaluated first, so it runs for both FULL and LOCKED. Swapping the
        // operands would leave LOCKED quests out of the queue. The chat notice is sent only for
        // FULL, and only when addPendingQuest returns true.
        if (PoneglyphProgress.addPendingQuest(player, holder.getId()) && result == StartResult.FULL) {
            player.m_213846_(Component.m_237110_(
                    "roadtolaughtale.quest.queued", holder.get().getTitle()
            ).m_130940_(ChatFormatting.YELLOW));
        }
    }

    /**
     * Une tentative de démarrage. {@code HANDLED} si la quête est démarrée, déjà en cours, déjà
     * terminée (non relançable) ou indisponible ; {@code LOCKED} si une quête requise manque ;
     * {@code FULL} si le mod n'a pas ajouté la quête après {@code Quest.onQuestStart} (détecté
     * par {@code hasInProgressQuest} après l'appel).
     */
    private static StartResult tryStart(ServerPlayer player, RegistryObject<? extends QuestId<? extends Quest>> holder) {
        // This runs on every attempt until the disabled-progression notice has been logged once.
        checkProgressionConfig();
        IQuestData props = QuestCapability.get(player).orElse(null);
        // A missing capability or an unregistered quest counts as HANDLED, so start never queues
        // it and drainPending drops it.
        if (props == null || !holder.isPresent()) return StartResult.HANDLED;
        QuestId<?> id = holder.get();

        if (props.hasInProgressQuest(id)) return StartResult.HANDLED;
        // Terminee : on ne la relance que si elle est repetable et que le cooldown est ecoule.
        if (isFinished(props, id) && (!id.isRepeatable() || props.isQuestOnCooldown(id))) {
            return StartResult.HANDLED;
        }
        // Verrou de chaîne : une quête requise n'est pas terminée.
        if (!requirementsMet(props, id)) return StartResult.LOCKED;

        Quest quest = id.createQuest();
        // A null quest is treated as dealt with, which also removes it from the pending queue.
        if (quest == null) return StartResult.HANDLED;
        // Whether the mod accepted the start can only be known by checking hasInProgressQuest
        // afterwards. A refusal returns FULL.
        quest.onQuestStart(player);
        // Conditions remplies mais refus du mod : la quête repart en attente.
        if (!props.hasInProgressQuest(id)) return StartResult.FULL;

        // Recompte la progression selon l'état réel du joueur.
        Quest live = props.getInProgressQuest(id);
        // The quest may start with objectives already met by earlier progress. They are raised
        // here, before the client sync. Completion is left to syncAndComplete or drainPending.
        if (live != null) syncObjectives(player, live);
        ModNetwork.sendTo(new SSyncQuestDataPacket(player), player);
        player.m_213846_(Component.m_237110_("roadtolaughtale.quest.started", id.getTitle())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        return StartResult.HANDLED;
    }

    /** La quête figure-t-elle parmi les quêtes terminées du joueur ? */
    private static boolean isFinished(IQuestData props, QuestId<?> id) {
        return props.getFinishedQuest(id) != null;
    }

    /** Les quêtes requises sont-elles toutes terminées ? */
    private static boolean requirementsMet(IQuestData props, QuestId<?> id) {
        List<RegistryObject<? extends QuestId<? extends Quest>>> required = id.getRequirements();
        // A null requirement list means the quest has no prerequisites.
        if (required == null) return true;
        for (RegistryObject<? extends QuestId<? extends Quest>> req : required) {
            // Un requis absent du registre ne bloque pas.
            if (!req.isPresent()) continue;
            if (!isFinished(props, req.get())) return false;
        }
        return true;
    }

    /**
     * Vérifie une seule fois si la progression des quêtes du mod est désactivée et, le cas
     * échéant, le signale dans le log pour que l'absence d'effet ne passe pas pour un bug.
     */
    private static volatile boolean progressionWarned = false;

    private static void checkProgressionConfig() {
        // The flag is set only when progression is disabled, so while it is enabled the config is
        // read on every call. An exception leaves the flag false, and the check runs again next
        // time.
        if (progressionWarned) return;
        try {
            if (ServerConfig.isQuestProgressionEnabled()) return;
            progressionWarned = true;
            RoadToLaughTale.LOGGER.info(
                    "La progression des quetes de Mine Mine no Mi est desactivee : l'addon suit lui-meme les quetes terminees pour que l'histoire continue.");
        } catch (Exception ignored) {
            // config pas encore disponible : on retentera au prochain démarrage.
        }
    }

    /** La quête peut-elle être proposée : ni en cours, ni en attente, et pas terminée sauf si
     * elle est répétable et hors cooldown. */
    public static boolean isAvailable(ServerPlayer player, RegistryObject<? extends QuestId<? extends Quest>> holder) {
        IQuestData props = QuestCapability.get(player).orElse(null);
        if (props == null || !holder.isPresent()) return false;
        QuestId<?> id = holder.get();
        if (props.hasInProgressQuest(id)) return false;
        // A quest that is waiting in the queue is not offered again.
        if (PoneglyphProgress.getPendingQuests(player).contains(holder.getId())) return false;
        // This is the same finished rule as in tryStart: a finished quest is offered again only if
        // it is repeatable and off cooldown.
        if (isFinished(props, id) && !(id.isRepeatable() && !props.isQuestOnCooldown(id))) return false;
        return true;
    }

    /** La quête est-elle suivie : en cours, ou en attente de démarrage ? */
    public static boolean isTracked(ServerPlayer player, RegistryObject<? extends QuestId<? extends Quest>> holder) {
        IQuestData props = QuestCapability.get(player).orElse(null);
        if (props == null || !holder.isPresent()) return false;
        return props.hasInProgressQuest(holder.get())
                || PoneglyphProgress.getPendingQuests(player).contains(holder.getId());
    }

    /** Marque le premier objectif d'une quête en cours comme complet. Si la quête n'est pas
     * en cours ou n'a pas d'objectif, rien ne se passe. */
    private static void completeFirstObjective(ServerPlayer player,
                                                RegistryObject<? extends QuestId<? extends Quest>> holder) {
        IQuestData props = QuestCapability.get(player).orElse(null);
        if (props == null) return;
        Quest quest = props.getInProgressQuest(holder.get());
        if (quest == null || quest.getObjectives().isEmpty()) return;
        // Sets the first objective to 1.0 and sends the quest data right away. The other
        // objectives are left unchanged.
        quest.getObjectives().get(0).setProgress(player, 1.0f, true);
        ModNetwork.sendTo(new SSyncQuestDataPacket(player), player);
    }

    /** Recale les objectifs d'une quête démarrée selon l'état réel du joueur. Retourne si
     * quelque chose a changé. */
    private static boolean syncObjectives(ServerPlayer player, Quest quest) {
        QuestId<?> id = quest.getCore();
        List<Objective> obj = quest.getObjectives();
        boolean changed = false;

        // Each branch maps the player's own progress onto objectives. A quest that matches no
        // branch is left as it is, and false is returned.
        if (quest instanceof CampaignQuest cq) {
            // Un objectif par étape, dans l'ordre de la définition.
            for (int i = 0; i < obj.size(); i++)
                changed |= raise(player, obj, i, Campaign.progress(player, cq.getDef(), i));
        } else if (quest instanceof SideQuest sq) {
            // Only objective 0 of a side quest is recounted.
            changed |= raise(player, obj, 0, SideQuests.progress(player, sq.getSide()));
        } else if (is(id, RTLQuests.ECHOES_OF_THE_VOID)) {
            changed |= raise(player, obj, 0, PoneglyphProgress.countLore(player));
        } else if (is(id, RTLQuests.STONE_GUARDIANS)) {
            changed |= raise(player, obj, 0, PoneglyphProgress.getGuardiansDefeated(player));
        } else if (is(id, RTLQuests.ROAD_TO_THE_END)) {
            // Un objectif par route : seules les routes réellement apprises sont validées.
            for (int i = 0; i < RoadPoneglyph.ALL.length; i++) {
                // Objective i stands for RoadPoneglyph.ALL[i]. Reordering ALL changes which
                // objective each road fills.
                if (PoneglyphProgress.hasRoad(player, RoadPoneglyph.ALL[i]))
                    changed |= raise(player, obj, i, 1f);
            }
        } else if (is(id, RTLQuests.THE_RED_COMPASS)) {
            // objectif 0 = Pose forgée.
            if (PoneglyphProgress.hasForgedPose(player)) changed |= raise(player, obj, 0, 1f);
        } else if (is(id, RTLQuests.ARRIVAL_AT_LAUGH_TALE)) {
            if (PoneglyphProgress.hasReachedLaughTale(player))
                changed |= raise(player, obj, 0, 1f);
        } else if (is(id, RTLQuests.THE_WILL_OF_D)) {
            if (PoneglyphProgress.hasDefeatedRoger(player))
                changed |= raise(player, obj, 0, 1f);
        } else if (is(id, RTLQuests.BECOME_PIRATE_KING)) {
            // Validée si le joueur est Roi des Pirates ou a déjà réclamé Rio.
            if (PoneglyphProgress.isPirateKing(player) || PoneglyphProgress.hasClaimedRio(player))
                changed |= raise(player, obj, 0, 1f);
        }
        return changed;
    }

    /** L'entrée correspond-elle à cette quête ? (condition de branche sur l'id) */
    private static boolean is(QuestId<?> id, RegistryObject<? extends QuestId<? extends Quest>> holder) {
        // The comparison is by identity against the registered instance. An unregistered holder
        // matches nothing.
        return holder.isPresent() && holder.get() == id;
    }

    /**
     * Fait monter un objectif : on n'avance que si la valeur est positive et dépasse la
     * progression actuelle d'un objectif pas encore complet ; jamais de recul.
     */
    private static boolean raise(ServerPlayer player, List<Objective> obj, int index, float progress) {
        // An index past the end of the objective list, or a count of zero or below, is ignored, so
        // callers can pass raw counters. Progress never goes down: with 3 stored, a count of 2
        // changes nothing.
        if (index >= obj.size() || progress <= 0f) return false;
        Objective objective = obj.get(index);
        if (objective.isComplete() || objective.getProgress() >= progress) return false;
        objective.setProgress(player, progress, false);
        return true;
    }

    /**
     * Relance le compte d'un objectif "objet" via le handler de collecte du mod, pour les
     * objets obtenus autrement que par ramassage.
     */
    private static void refreshItems(ServerPlayer player, ItemStack stack, int amount) {
        QuestsHandler.handleCollectItemObjective(player, stack, amount);
    }

    /** Recale toutes les quêtes de l'addon en cours, complète celles qui le peuvent et
     * relance les démarrages en attente. */
    public static void syncAndComplete(ServerPlayer player) {
        IQuestData props = QuestCapability.get(player).orElse(null);
        if (props == null) return;
        boolean changed = false;
        boolean completedAny = false;

        // Only this addon's quests are recounted here. Other in-progress quests are not touched.
        for (RegistryObject<? extends QuestId<? extends Quest>> holder : RTLQuests.all()) {
            if (!holder.isPresent()) continue;
            QuestId<?> id = holder.get();
            if (!props.hasInProgressQuest(id)) continue;
            Quest quest = props.getInProgressQuest(id);
            if (quest == null) continue;

            changed |= syncObjectives(player, quest);

            // Complète seulement si tous les objectifs sont remplis.
            if (quest.isComplete() && quest.tryComplete(player)) {
                changed = true;
                completedAny = true;
            }
        }
        // One packet covers every change made in this pass. The queue is then drained, so quests
        // unlocked by a completion here can start.
        if (changed) ModNetwork.sendTo(new SSyncQuestDataPacket(player), player);
        // Relance la file d'attente si une quête vient de se terminer ou s'il y en a.
        if (completedAny || !PoneglyphProgress.getPendingQuests(player).isEmpty()) drainPending(player);
    }

    /** Filet : toutes les {@link #CHECK_INTERVAL} ticks, recale les quêtes de chaque joueur
     * connecté selon son état réel. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only END phases are counted, so CHECK_INTERVAL 40 means every 40 server ticks, which is
        // 2 seconds at the normal 20 ticks per second.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // The counter is shared by all players, so every online player is resynced in the same
        // tick.
        if (++tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) syncAndComplete(player);
    }

    private static int tickCounter = 0;
    private static final int CHECK_INTERVAL = 40;

    /**
     * Rejoue la file d'attente : chaque quête en attente est retentée via {@code tryStart} ;
     * celles qui aboutissent (ou sont écartées) sortent de la file, les autres y restent.
     * Les quêtes démarrées déjà complètes sont ensuite complétées immédiatement.
     */
    private static void drainPending(ServerPlayer player) {
        List<ResourceLocation> pending = PoneglyphProgress.getPendingQuests(player);
        if (pending.isEmpty()) return;

        List<ResourceLocation> stillPending = new ArrayList<>();
        boolean startedAny = false;
        for (ResourceLocation id : pending) {
            RegistryObject<? extends QuestId<? extends Quest>> holder = byId(id);
            // Ids that are no longer in RTLQuests.all() are not added to stillPending, so they
            // drop out of the queue.
            if (holder == null) continue;                       // quête de l'addon disparue
            StartResult result = tryStart(player, holder);
            // HANDLED = démarrée ou écartée -> on la retire de la file.
            // FULL / LOCKED = toujours bloquée -> on la GARDE.
            if (result == StartResult.HANDLED) startedAny = true;
            else {
                stillPending.add(id);
            }
        }

        // stillPending can only lose entries, so an equal size means nothing changed and the write
        // is skipped.
        if (stillPending.size() != pending.size()) PoneglyphProgress.setPendingQuests(player, stillPending);

        // Une quête qui vient de démarrer avec des conditions déjà tenues est complétée tout
        // de suite, puis synchronisée.
        if (startedAny) {
            // This pass only completes quests whose objectives are already full, since tryStart
            // recounted them. A quest completed here does not drain the queue again. The next
            // syncAndComplete does that, at most 40 ticks later.
            IQuestData props = QuestCapability.get(player).orElse(null);
            if (props == null) return;
            boolean completedAny = false;
            for (RegistryObject<? extends QuestId<? extends Quest>> holder : RTLQuests.all()) {
                if (!holder.isPresent() || !props.hasInProgressQuest(holder.get())) continue;
                Quest quest = props.getInProgressQuest(holder.get());
                if (quest == null || !quest.isComplete()) continue;
                if (quest.tryComplete(player)) completedAny = true;
            }
            if (completedAny) ModNetwork.sendTo(new SSyncQuestDataPacket(player), player);
        }
    }

    /** Retrouve l'entrée registre d'une quête de l'addon depuis son id. */
    private static RegistryObject<? extends QuestId<? extends Quest>> byId(ResourceLocation id) {
        for (RegistryObject<? extends QuestId<? extends Quest>> holder : RTLQuests.all()) {
            // Linear search over RTLQuests.all(). Returns null when the id is not found.
            if (holder.getId().equals(id)) return holder;
        }
        return null;
    }

    /** À la connexion : aligne les advancements sur la progression et recale les quêtes. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Quests are recounted and pending starts are retried at every login, not only when a
        // story event fires.
        RTLAdvancements.syncFromProgress(player);
        syncAndComplete(player);
    }

}
