package xyz.sysaro.roadtolaughtale.story;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;

/**
 * Toutes les voix passent par ici. Une voix ne joue pas par-dessus une autre : si une ligne demande
 * à parler alors qu'une autre est en cours, elle part dans la file et attend la fin de la précédente
 * — file bornée (MAX_WAITING), une par joueur. Les demandes qui ne peuvent pas attendre passent par
 * {@link #playNow}.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Voices {

    /** Au-delà, les nouvelles demandes de {@link #play} sont ignorées. */
    private static final int MAX_WAITING = 3;

    private Voices() {}

    private record Queued(VoiceLine line, boolean around, double radius) {}

    private static final Map<UUID, Deque<Queued>> QUEUES = new HashMap<>();
    /** Ticks restant avant la prochaine autorisation de parler (couvre la ligne en lecture + une courte pause). */
    private static final Map<UUID, Integer> COOLDOWN = new HashMap<>();
    /** Dernière ligne lue par joueur : sert à {@link #play} pour ne pas enchaîner deux fois la même. */
    private static final Map<UUID, VoiceLine> LAST = new HashMap<>();

    // --- lecture ---------------------------------------------------------------------------------

    /**
     * Lecture immédiate, sans attendre le tour.
     */
    public static void playNow(ServerPlayer player, VoiceLine line) {
        send(player, line);
    }

    /**
     * Lecture normale : si rien ne parle, la ligne part tout de suite ; sinon elle rejoint la file
     * derrière la ligne en cours. File bornée et sans la même ligne enchaînée deux fois.
     */
    public static void play(ServerPlayer player, VoiceLine line) {
        // Duplicate and bound checks apply only while busy; an idle player always hears the line
        // at once.
        UUID id = player.m_20148_();
        if (isBusy(id)) {
            Deque<Queued> queue = QUEUES.computeIfAbsent(id, u -> new ArrayDeque<>());
            Queued tail = queue.peekLast();
            // Duplicates are matched by identity against the last queued line, or, with an empty
            // queue, against the line still playing.
            VoiceLine lastPlayed = tail != null ? tail.line : LAST.get(id);
            // A rejected request is dropped, not retried. Only this method enforces the bound and
            // the duplicate rule; playSequence can push past MAX_WAITING.
            if (lastPlayed == line || queue.size() >= MAX_WAITING) return;
            queue.addLast(new Queued(line, false, 0));
        } else {
            send(player, line);
        }
    }

    private static void send(ServerPlayer player, VoiceLine line) {
        UUID id = player.m_20148_();
        StoryNetwork.sendTo(player, StoryNetwork.Voice.personal(line, voicesOn(player.m_9236_())));
        sendChatLine(player, line);
        LAST.put(id, line);
        // The cooldown covers the line plus 8 ticks of silence: a 60-tick line keeps the player
        // busy for 68 ticks.
        COOLDOWN.put(id, line.getDurationTicks() + 8);
        // This is needed even with nothing queued. onServerTick only walks QUEUES, so without an
        // entry this cooldown would never count down and the player would stay busy.
        QUEUES.computeIfAbsent(id, u -> new ArrayDeque<>());
    }

    /** Voix spatiale pour les joueurs proches ; un joueur en cinématique la reçoit par sa file. */
    public static void playAround(Entity source, VoiceLine line, double radius) {
        if (!(source.m_9236_() instanceof ServerLevel level)) return;
        boolean allow = voicesOn(level);
        AABB box = source.m_20191_().m_82400_(radius);
        for (ServerPlayer player : level.m_45976_(ServerPlayer.class, box)) {
            // En cinématique, la voix proche joue dans l'audio du joueur (même file, même cooldown).
            if (Cinematics.isPlaying(player)) {
                // This goes through play, so a busy player may have the line queued, or lose it to
                // MAX_WAITING or the duplicate check.
                play(player, line);
                continue;
            }
            StoryNetwork.sendTo(player, StoryNetwork.Voice.at(
                    line, allow, source.m_20185_(), source.m_20186_(), source.m_20189_(), 2.0f));
            sendChatLine(player, line);
        }
    }

    // --- affichage ---------------------------------------------------------------------------------

    public static void showTitle(ServerPlayer player, Component mainTitle, Component subTitle,
                                 int fadeIn, int stay, int fadeOut) {
        StoryNetwork.sendTo(player,
                new StoryNetwork.Title(mainTitle, subTitle, fadeIn, stay, fadeOut));
    }

    private static boolean voicesOn(Level level) {
        return RTLGameRules.bool(level, RTLGameRules.VOICES);
    }

    /**
     * « Transcription en chat » (gamerule) : la réplique est aussi envoyée au joueur en message
     * système.
     */
    private static void sendChatLine(ServerPlayer player, VoiceLine line) {
        if (RTLGameRules.bool(player.m_9236_(), RTLGameRules.VOICE_CHAT_LINES)) {
            player.m_213846_(line.getChatLine());
        }
    }

    // --- séquences ---------------------------------------------------------------------------------

    /**
     * Répliques enchaînées sans se couper : la boucle serveur ne lâche la suivante que lorsque le
     * cooldown de la précédente est à zéro.
     */
    public static void playSequence(ServerPlayer player, VoiceLine... lines) {
        // There is no bound or duplicate check here. With nothing busy, the first line goes out at
        // the end of the next server tick.
        if (lines.length == 0) return;
        Deque<Queued> queue = QUEUES.computeIfAbsent(player.m_20148_(), u -> new ArrayDeque<>());
        for (VoiceLine line : lines) {
            queue.addLast(new Queued(line, false, 0));
        }
    }

    /**
     * Variante différée : si rien n'attend, la première réplique n'arrive qu'au terme d'un cooldown
     * d'au moins {@code delayTicks}.
     *
     * <p>Ne s'ajoute à aucune attente déjà en cours : si une réplique patiente, le délai se confond
     * avec elle.</p>
     */
    public static void playSequenceAfter(ServerPlayer player, int delayTicks, VoiceLine... lines) {
        if (lines.length == 0) return;
        UUID id = player.m_20148_();
        Deque<Queued> queued = QUEUES.get(id);
        if (queued == null || queued.isEmpty()) {
            // Keeps the longer of the current cooldown and the delay, with negative delays counted
            // as zero. For example, a cooldown of 5 and a delay of 40 gives 40.
            COOLDOWN.merge(id, Math.max(0, delayTicks), Math::max);
        }
        playSequence(player, lines);
    }

    /**
     * Les mêmes répliques, mais spatialisées autour du joueur d'ancrage, dans le rayon donné.
     */
    public static void playSequenceAround(ServerPlayer anchor, double radius, VoiceLine... lines) {
        // An empty call still leaves an empty queue, which is removed once the cooldown reaches
        // zero.
        Deque<Queued> queue = QUEUES.computeIfAbsent(anchor.m_20148_(), u -> new ArrayDeque<>());
        for (VoiceLine line : lines) {
            queue.addLast(new Queued(line, true, radius));
        }
    }

    // --- boucle serveur ----------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || QUEUES.isEmpty()) return;
        // les lectures modifient les maps : elles partent après l'itération
        List<Runnable> speak = new ArrayList<>();
        QUEUES.entrySet().removeIf(entry -> {
            UUID id = entry.getKey();
            Deque<Queued> queue = entry.getValue();
            int cd = COOLDOWN.getOrDefault(id, 0);
            // One tick is taken off per server tick. The entry stays so the countdown goes on.
            if (cd > 0) { COOLDOWN.put(id, cd - 1); return false; }
            // Done and idle: dropping the entry makes isBusy false. LAST is kept.
            if (queue.isEmpty()) { COOLDOWN.remove(id); return true; }

            ServerPlayer player = findPlayer(event, id);
            // The player is looked up only after the cooldown has run out, so the state of a
            // departed player lingers until then.
            if (player == null) { COOLDOWN.remove(id); LAST.remove(id); return true; }
            Queued next = queue.pollFirst();
            // send later replaces this with duration plus 8. Only the spatial path outside a
            // cinematic keeps plus 10.
            COOLDOWN.put(id, next.line.getDurationTicks() + 10);
            speak.add(() -> speak(player, id, next));
            return false;
        });
        speak.forEach(Runnable::run);
    }

    /** Lecture tirée de la file : une voix spatiale passe dans l'audio du joueur s'il est en cinématique. */
    private static void speak(ServerPlayer player, UUID id, Queued next) {
        if (next.around && Cinematics.isPlaying(player)) {
            // le joueur l'entend directement, les autres l'entendent autour de lui
            send(player, next.line);
            // le joueur lui-même est exclu : il a déjà reçu la voix
            for (ServerPlayer other : player.m_284548_()
                    .m_45976_(ServerPlayer.class,
                            player.m_20191_().m_82400_(next.radius))) {
                if (other == player) continue;
                StoryNetwork.sendTo(other, StoryNetwork.Voice.at(
                        next.line, voicesOn(other.m_9236_()), player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), 2.0f));
                sendChatLine(other, next.line);
            }
        } else if (next.around) {
            playAround(player, next.line, next.radius);
            // playAround does not touch the anchor's LAST or cooldown, so they are set here.
            LAST.put(id, next.line);
            COOLDOWN.put(id, next.line.getDurationTicks() + 10);
        } else {
            send(player, next.line);
        }
    }

    private static ServerPlayer findPlayer(TickEvent.ServerTickEvent event, UUID id) {
        // A missing server is treated like a logged-out player, and the queue is dropped.
        return event.getServer() == null ? null : event.getServer().m_6846_().m_11259_(id);
    }

    // --- accès ---------------------------------------------------------------------------------------

    /** Nombre de répliques en attente pour ce joueur (hors celle en cours). */
    public static int waiting(UUID playerId) {
        Deque<Queued> queue = QUEUES.get(playerId);
        return queue == null ? 0 : queue.size();
    }

    /** Vrai tant qu'une réplique est en attente ou que le cooldown court encore. */
    public static boolean isBusy(UUID playerId) {
        Deque<Queued> queue = QUEUES.get(playerId);
        return (queue != null && !queue.isEmpty()) || COOLDOWN.getOrDefault(playerId, 0) > 0;
    }

    public static void clear(UUID playerId) {
        QUEUES.remove(playerId);
        COOLDOWN.remove(playerId);
        LAST.remove(playerId);
    }
}
