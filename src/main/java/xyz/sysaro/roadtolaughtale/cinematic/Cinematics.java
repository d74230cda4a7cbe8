package xyz.sysaro.roadtolaughtale.cinematic;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;

/**
 * Le director de cinematiques (logique serveur).
 *
 * <p>Il possede les sessions joueur, rend le joueur intouchable (degats annules, ciblage
 * refuse), fige la cible, et deplace le joueur vers le lieu de la scene (saveReturn au
 * depart) puis l'y ramene en fin de cinematique. Une position de retour restee en suspens
 * est traitee a la reconnexion du joueur.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Cinematics {

  public static final String TAG = "rtl_cinematic";
  private static final String NBT_RETURN = "RoadToLaughTaleCinematicReturn";
  private static final String NBT_SEEN = "RoadToLaughTaleCinematics";
  /**
   * In server ticks: 200 is 10 s at 20 ticks per second.
   */
  private static final int READY_TIMEOUT = 200;

  /** Distance au-dela de laquelle on voyage vers le lieu de la scene. */
  private static final double TRAVEL_DISTANCE = 64;

  /** Delai (3 s) entre le voyage et le demarrage de la cinematique. */
  private static final int TRAVEL_DELAY = 60;

  /**
   * At most one session per player UUID.
   */
  private static final Map<UUID, Session> SESSIONS = new HashMap<>();
  /**
   * Filled at login, drained on the next server tick.
   */
  private static final Set<UUID> PENDING_RETURN = new HashSet<>();
  /**
   * Incremented for each session; ids let onReady and onSkip ignore packets meant for an earlier
   * session.
   */
  private static int nextSession = 1;

  private Cinematics() {}

  // ----- lecture ----------------------------------------------------------------------------

  /** Joue une cinematique pour tous les joueurs proches du point. */
  public static int playForNearby(ServerLevel level, BlockPos pos, double radius,
                                  ResourceLocation id) {
    return playForNearby(level, Vec3.m_82539_(pos), radius, id, 0, null, false);
  }

  /**
   * Joue une cinematique pour tous les joueurs proches d'un point precis. Les joueurs au
   * dela du rayon ne sont pas concernes.
   */
  public static int playForNearby(ServerLevel level, Vec3 anchor, double radius,
                                  ResourceLocation id, float anchorYaw,
                                  @Nullable Entity focus, boolean once) {
    if (!enabled(level)) {
      return 0;
    }
    int count = 0;
    // The box is square; the filter keeps only players within the sphere. Example: radius 10, a
    // player at offset (8, 0, 8) is in the box, but 128 > 100 excludes it.
    var box = new AABB(anchor, anchor).m_82400_(radius);
    for (var player : level.m_6443_(ServerPlayer.class, box,
        p -> p.m_20238_(anchor) <= radius * radius)) {
      // force is false, so players already in a cinematic are skipped.
      boolean played = once
          ? playOnce(player, id, anchor, anchorYaw, focus)
          : play(player, id, anchor, anchorYaw, focus, false);
      if (played) {
        count++;
      }
    }
    return count;
  }

  /** Coupe la cinematique en cours du joueur (les voix restantes sont rejouees). */
  public static boolean stop(ServerPlayer player) {
    var session = SESSIONS.get(player.m_20148_());
    if (session == null) {
      return false;
    }
    finish(player, session, true, true);
    return true;
  }

  public static boolean isPlaying(Player player) {
    return SESSIONS.containsKey(player.m_20148_());
  }

  /** Les cinematiques peuvent etre coupees globalement par la gamerule du mod. */
  public static boolean enabled(@Nullable Level level) {
    return CinematicGameRules.get(level, CinematicGameRules.CINEMATICS);
  }

  public static boolean hasSeen(Player player, ResourceLocation id) {
    var persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
    return persisted.m_128469_(NBT_SEEN).m_128471_(id.toString());
  }

  /** Marque la cinematique comme vue. */
  public static void markSeen(Player player, ResourceLocation id) {
    var tag = player.getPersistentData();
    var persisted = tag.m_128469_(Player.PERSISTED_NBT_TAG);
    var seen = persisted.m_128469_(NBT_SEEN);
    // The nested compounds are put back explicitly so the flag is stored whether or not the
    // lookups returned stored instances.
    seen.m_128379_(id.toString(), true);
    persisted.m_128365_(NBT_SEEN, seen);
    tag.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
  }

  public static void resetSeen(Player player) {
    var tag = player.getPersistentData();
    var persisted = tag.m_128469_(Player.PERSISTED_NBT_TAG);
    persisted.m_128473_(NBT_SEEN);
    tag.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
  }

  // ----- lancement --------------------------------------------------------------------------

  /**
   * Joue une cinematique pour ce joueur, au point donne (ou a son emplacement si point nul).
   * Au-dela de {@link #TRAVEL_DISTANCE}, le joueur VOYAGE vers le point et la cinematique
   * demarre a l'arrivee.
   */
  public static boolean play(ServerPlayer player, ResourceLocation id, @Nullable BlockPos anchor) {
    if (anchor == null) {
      // Sans point : la cinematique se joue a la position du joueur, sans voyage.
      return play(player, id, null, 0, null, true);
    }
    return playAt(player, id, player.m_284548_(), Vec3.m_82539_(anchor), 0, true);
  }

  /**
   * Joue une cinematique pour ce joueur, au point donne. Au-dela de {@link #TRAVEL_DISTANCE}
   * (ou dans une autre dimension), le joueur VOYAGE vers le point avant que ça commence.
   *
   * @param level le niveau du point (pour le voyage)
   * @param anchor point de reference de la cinematique
   * @param anchorYaw orientation de reference
   * @param force {@code false} pour ne lancer que si aucune ne tourne deja
   * @return {@code true} si elle vient d'etre lancee
   */
  public static boolean playAt(ServerPlayer player, ResourceLocation id,
                               ServerLevel level, Vec3 anchor, float anchorYaw,
                               boolean force) {
    return begin(player, id, anchor, anchorYaw, null, force, level);
  }

  /**
   * Comme {@link #playAt}, mais seulement si le joueur ne l'a pas encore vue. Elle n'est
   * marquee vue que si elle part vraiment.
   */
  public static boolean playOnceAt(ServerPlayer player, ResourceLocation id,
                                   ServerLevel level, Vec3 anchor, float anchorYaw) {
    // Not marked as seen when a scene is already running (force is false), so it can be tried
    // again later.
    if (!enabled(player.m_9236_()) || hasSeen(player, id)) {
      return false;
    }
    if (playAt(player, id, level, anchor, anchorYaw, false)) {
      markSeen(player, id);
      return true;
    }
    return false;
  }

  /** Variante avec cible optionnelle. Sans voyage : reste sur place. */
  public static boolean play(ServerPlayer player, ResourceLocation id,
                             @Nullable Vec3 anchor, float anchorYaw,
                             @Nullable Entity focus, boolean force) {
    return begin(player, id, anchor, anchorYaw, focus, force, null);
  }

  /**
   * @param travelLevel si non nul et que le point est trop loin : le joueur voyage vers la
   *     scene, qui ne demarre qu'apres un delai.
   */
  private static boolean begin(ServerPlayer player, ResourceLocation id,
                               @Nullable Vec3 anchor, float anchorYaw,
                               @Nullable Entity focus, boolean force,
                               @Nullable ServerLevel travelLevel) {
    var def = CinematicLoader.get(id);
    if (def == null) {
      RoadToLaughTale.LOGGER.warn("Cinematique inconnue : {}", id);
      return false;
    }
    if (!player.m_6084_() || player.m_9232_()) {
      return false;
    }
    var old = SESSIONS.get(player.m_20148_());
    if (old != null) {
      if (!force) {
        return false;
      }
      // The old session ends before the anchor is read below, so a scene without an anchor starts
      // where the player stands after any return. voices=false keeps the replaced scene's
      // remaining lines from being queued.
      finish(player, old, true, false);
    }
    var pos = anchor != null ? anchor : player.m_20182_();
    float yaw = anchor != null ? anchorYaw : player.m_146908_();
    // A stage definition replaces the given anchor and yaw and never travels; its own move happens
    // at stage.at().
    if (def.stage != null) {
      // Cinematique de lieu : ancrage et orientation propres a la scene.
      pos = def.stage.anchor();
      yaw = 0;
    }

    boolean travelled = false;
    // Only the playAt path passes travelLevel, and only when an anchor is given.
    if (travelLevel != null && anchor != null && def.stage == null && tooFar(player, travelLevel, anchor)) {
      travelled = travel(player, travelLevel, anchor, anchorYaw);
    }

    // The session is registered only after travel, so a dimension change raised by that move finds
    // no session of this player to stop; its expected dimension is read after the move.
    var session = new Session(nextSession++, player.m_20148_(), def, pos, yaw,
        focus, player.m_9236_().m_46472_());
    // away makes finish move the player back; travelPos holds the player at the arrival point.
    if (travelled) {
      session.away = true;
      session.travelPos = anchor;
      session.startDelay = TRAVEL_DELAY;
    }
    SESSIONS.put(player.m_20148_(), session);
    if (def.clearVoices) {
      Voices.clear(player.m_20148_());
    }

    player.m_20049_(TAG);
    calmMobs(player);
    // For travel, Start is sent by tick once the delay runs out.
    if (session.startDelay <= 0) {
      sendStart(player, session);
    }
    return true;
  }

  /** Donne le signal de demarrage cote client. Differe en cas de voyage. */
  private static void sendStart(ServerPlayer player, Session session) {
    var def = session.def;
    // The client is shown the skip option only if both the definition and the gamerule allow it.
    boolean skippable = def.skippable && CinematicGameRules.get(player.m_9236_(), CinematicGameRules.SKIP);
    CinematicNetwork.sendTo(player,
        new CinematicNetwork.Start(session.id, def.id, def.json,
            session.anchor.f_82479_, session.anchor.f_82480_, session.anchor.f_82481_, session.anchorYaw,
            session.focus != null ? session.focus.m_19879_() : -1, skippable));
  }

  /** Le joueur est-il assez loin (autre dimension ou > {@link #TRAVEL_DISTANCE}) pour qu'on voyage ? */
  private static boolean tooFar(ServerPlayer player, ServerLevel level, Vec3 anchor) {
    // Another level always counts as too far, whatever the coordinates.
    if (player.m_9236_() != level) {
      return true;
    }
    double dx = player.m_20185_() - anchor.f_82479_;
    double dz = player.m_20189_() - anchor.f_82481_;
    // Horizontal distance only; Y is ignored. Example: dx = 50, dz = 45 gives 4525 > 4096, so the
    // player travels; dx = dz = 40 gives 3200, so the scene plays in place.
    return (dx * dx + dz * dz) > TRAVEL_DISTANCE * TRAVEL_DISTANCE;
  }

  /**
   * Deplace le joueur vers le point (autre dimension comprise) : position de retour
   * memorisee, teleportation, puis joueur invisible et aveugle pendant le demarrage
   * differe. @return faux si la teleportation n'a pas abouti.
   */
  private static boolean travel(ServerPlayer player, ServerLevel level,
                                Vec3 anchor, float yaw) {
    // The origin is saved before moving. If the player did not reach the level, the saved return
    // is dropped so neither finish nor login moves the player back.
    saveReturn(player);
    player.m_8127_();
    player.m_8999_(level, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, yaw, 0);
    if (player.m_9236_() != level) {
      // Teleportation refusee : pas de voyage.
      player.getPersistentData().m_128473_(NBT_RETURN);
      return false;
    }
    player.m_6842_(true);
    player.m_20256_(Vec3.f_82478_);
    // Lasts TRAVEL_DELAY + 20 = 80 ticks, 20 more than the delayed start. finish removes it for
    // staged or travelled sessions.
    player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
        TRAVEL_DELAY + 20, 0, false, false, false));
    return true;
  }

  /** Memorise la position d'origine du joueur (dimension, position, orientation, monture). */
  private static void saveReturn(ServerPlayer player) {
    var tag = new CompoundTag();
    // Stored as text; returnPlayer sends the player to spawn if it cannot be resolved.
    tag.m_128359_("Dim", player.m_9236_().m_46472_().m_135782_().toString());
    tag.m_128347_("X", player.m_20185_());
    tag.m_128347_("Y", player.m_20186_());
    tag.m_128347_("Z", player.m_20189_());
    tag.m_128350_("Yaw", player.m_146908_());
    tag.m_128350_("Pitch", player.m_146909_());
    var vehicle = player.m_20202_();
    if (vehicle != null) {
      tag.m_128362_("Vehicle", vehicle.m_20148_());
    }
    player.getPersistentData().m_128365_(NBT_RETURN, tag);
  }

  /**
   * Joue une cinematique si le joueur ne l'a pas encore vue. Elle n'est marquee vue que si
   * elle part vraiment.
   */
  public static boolean playOnce(ServerPlayer player, ResourceLocation id,
                                 @Nullable Vec3 anchor, float anchorYaw,
                                 @Nullable Entity focus) {
    if (!enabled(player.m_9236_()) || hasSeen(player, id)) {
      return false;
    }
    if (play(player, id, anchor, anchorYaw, focus, false)) {
      markSeen(player, id);
      return true;
    }
    return false;
  }

  // ----- session & boucle serveur ----------------------------------------------------------

  static final class Session {
    final int id;
    final UUID player; // UUID du ServerPlayer

    final CinematicDef def;
    final Vec3 anchor; // monde (etage : point de la scene)
    final float anchorYaw;
    @Nullable
    final Entity focus;
    /** Position de la cible au lancement (gel) ; {@code null} si pas de gel / pas de cible. */
    @Nullable
    final Vec3 freeze;

    /**
     * Mutable: stage moves it to the stage dimension, or back on a refused move.
     */
    ResourceKey<Level> expectedDimension;
    int tick;
    int eventIndex;
    /**
     * A new session waits for phase 0 ready before its scene time advances.
     */
    boolean waiting = true;
    int waitPhase;
    int waitTicks;
    int startDelay;
    boolean staged;
    /** {@code true} tant que le joueur a quitte sa place (etage ou voyage). */
    boolean away;
    /**
     * Position atteinte par VOYAGE vers le lieu de cinematique (le joueur y est retenu).
     * {@code null} si la cinematique a demarre sur place.
     */
    @Nullable
    Vec3 travelPos;

    Session(int id, UUID player, CinematicDef def, Vec3 anchor, float anchorYaw,
            @Nullable Entity focus, ResourceKey<Level> dimension) {
      this.id = id;
      this.player = player;
      this.def = def;
      this.anchor = anchor;
      this.anchorYaw = anchorYaw;
      this.focus = focus;
      // Captured once, at creation, only when the definition freezes its focus.
      this.freeze = (focus != null && def.freezeFocus) ? focus.m_20182_() : null;
      this.expectedDimension = dimension;
    }
  }

  /** Paquet ready recu du client pour la phase en attente. */
  static void onReady(ServerPlayer player, int sessionId, int phase) {
    var session = SESSIONS.get(player.m_20148_());
    // Packets from another session id, for another phase, or arriving when nothing is awaited are
    // ignored.
    if (session == null || session.id != sessionId || !session.waiting
        || session.waitPhase != phase) {
      return;
    }
    session.waiting = false; // la scene reprend au prochain tick
  }

  /** Paquet skip venu du client ; le serveur decide. */
  static void onSkip(ServerPlayer player, int sessionId) {
    var session = SESSIONS.get(player.m_20148_());
    if (session == null || session.id != sessionId) {
      return;
    }
    // Both the definition flag and the gamerule are checked again here, whatever the client was
    // told in Start.
    if (!session.def.skippable
        || !CinematicGameRules.get(player.m_9236_(), CinematicGameRules.SKIP)) {
      return; // l'autorite serveur refuse
    }
    finish(player, session, true, true);
  }

  // ----- tick serveur ----------------------------------------------------------------------

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
      return;
    }
    var server = event.getServer();

    // Retour programme au login : recupere les joueurs encore connectes.
    if (!PENDING_RETURN.isEmpty()) {
      // Iterates over a copy because entries are removed in the loop. Each UUID is dropped whether
      // or not the player is still online, so a login triggers at most one rescue.
      for (var uuid : new ArrayList<>(PENDING_RETURN)) {
        var player = server.m_6846_().m_11259_(uuid);
        PENDING_RETURN.remove(uuid);
        if (player != null) {
          rescue(player);
        }
      }
    }
    if (SESSIONS.isEmpty()) {
      return;
    }
    // Copy: finish removes entries from SESSIONS during the loop.
    for (var session : new ArrayList<>(SESSIONS.values())) {
      var player = server.m_6846_().m_11259_(session.player);
      if (player == null) {
        // Dropped without finish, so NBT_RETURN stays in persistent data and onLogin schedules the
        // return.
        SESSIONS.remove(session.player); // le retour est traite au login
        continue;
      }
      try {
        tick(player, session);
      } catch (RuntimeException e) {
        RoadToLaughTale.LOGGER.error("Cinematique {} : erreur, arret", session.def.id, e);
        finish(player, session, true, true);
      }
    }
  }

  private static void tick(ServerPlayer player, Session session) {
    keepSafe(player, session);

    if (session.startDelay > 0) {
      // Depart differe (voyage en cours) : rien d'autre ne bouge avant le feu vert.
      if (--session.startDelay == 0) {
        sendStart(player, session);
      }
      return;
    }
    if (session.waiting) {
      // After 200 ticks without a ready packet the scene continues anyway.
      if (++session.waitTicks < READY_TIMEOUT) {
        return;
      }
      session.waiting = false; // delai d'attente depasse : on ne bloque pas la scene
    }

    var def = session.def;
    // Runs once per session. It returns without advancing tick: after a successful move the scene
    // waits for phase 1; after a refused one, waiting stays false and the scene resumes in place
    // on the next tick.
    if (def.stage != null && !session.staged && session.tick >= def.stage.at()) {
      stage(player, session); // s'il a reussi a voyager, la scene continue la-bas
      return;
    }

    // Events are consumed in list order and the loop stops at the first one still in the future,
    // so the list must be ordered by t. Several events with the same t fire on the same tick.
    while (session.eventIndex < def.events.size()
        && def.events.get(session.eventIndex).t() <= session.tick) {
      serverEvent(player, session, def.events.get(session.eventIndex));
      session.eventIndex++;
    }

    session.tick++;
    if (session.tick >= def.duration) {
      finish(player, session, false, true);
    }
  }

  /** Execute cote serveur un evenement de la cinematique (voix, projection). */
  private static void serverEvent(ServerPlayer player, Session session, CinematicDef.Event event) {
    var data = event.data();
    switch (event.type()) {
      case "voice" -> {
        // Unknown or missing line names are logged and play nothing.
        var line = voiceLine(GsonHelper.m_13851_(data, "line", ""));
        if (line != null) {
          Voices.playNow(player, line);
        }
      }
      case "launch" -> launch(player, session, data);
      default -> {
      }
    }
  }

  /** Projette le joueur en parabole vers la position calculee cote serveur (autorite). */
  private static void launch(ServerPlayer player, Session session, JsonObject data) {
    // Also skipped when the player is not in the expected dimension, for example after a refused
    // stage move.
    if (player.m_20159_() || !player.m_9236_().m_46472_().equals(session.expectedDimension)) {
      return;
    }
    var focus = session.focus != null ? session.focus.m_20182_() : null;
    var local = CinematicDef.vec(data, "pos", Vec3.f_82478_);
    // Defaults to ANCHOR when absent.
    var space = CinematicDef.Space.parse(GsonHelper.m_13851_(data, "space", null),
        CinematicDef.Space.ANCHOR);
    var pos = CinematicDef.toWorld(local, space, session.anchor, session.anchorYaw,
        player.m_20182_(), focus);
    // Motion is authored in the scene frame and rotated by the anchor yaw.
    var motion = CinematicDef.rotate(CinematicDef.vec(data, "motion", Vec3.f_82478_), session.anchorYaw);

    double dx = pos.f_82479_ - player.m_20185_();
    double dz = pos.f_82481_ - player.m_20189_();
    // 64 blocks horizontally, as in TRAVEL_DISTANCE. Example: dx = 60, dz = 30 gives 4500 > 4096,
    // so the launch is dropped.
    if (dx * dx + dz * dz > 64 * 64) {
      return; // saut suspect : trop loin
    }
    player.m_8999_(player.m_284548_(), pos.f_82479_, pos.f_82480_, pos.f_82481_,
        player.m_146908_(), player.m_146909_());
    player.m_20256_(motion);
    player.f_19864_ = true;
    player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
    // The same field keepSafe clears every tick.
    player.f_19789_ = 0;
  }

  @Nullable
  private static VoiceLine voiceLine(String name) {
    try {
      return VoiceLine.valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      RoadToLaughTale.LOGGER.warn("Cinematique : replique inconnue {}", name);
      return null;
    }
  }

  /** Annule la chute, maintient le joueur au lieu de la scene et fige la cible. */
  private static void keepSafe(ServerPlayer player, Session session) {
    player.f_19789_ = 0;
    // En etage : ramene le joueur s'il s'est eloigne du point de la scene.
    if (session.away && session.def.stage != null && player.f_19797_ % 20 == 0) {
      var at = session.def.stage.pos();
      if (player.m_20238_(at) > 9) {
        player.m_8999_(player.m_284548_(), at.f_82479_, at.f_82480_, at.f_82481_,
            session.def.stage.yaw(), 0);
      }
    }
    // En voyage : ramene le joueur au point d'arrivee s'il s'en est eloigne.
    if (session.away && session.travelPos != null && player.f_19797_ % 20 == 0
        && player.m_20238_(session.travelPos) > 9) {
      var at = session.travelPos;
      player.m_8999_(player.m_284548_(), at.f_82479_, at.f_82480_, at.f_82481_,
          player.m_146908_(), player.m_146909_());
    }
    var focus = session.focus;
    if (session.freeze != null && focus != null && focus.m_6084_()) {
      if (focus instanceof Mob mob) {
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
      }
      // 0.0025 is 0.05 squared: smaller drifts are left alone.
      if (focus.m_20238_(session.freeze) > 0.0025) {
        focus.m_6021_(session.freeze.f_82479_, session.freeze.f_82480_, session.freeze.f_82481_);
      }
      // Horizontal speed is zeroed; vertical speed is kept only when downward, so the focus can
      // fall but not rise.
      focus.m_20334_(0, Math.min(0, focus.m_20184_().f_82480_), 0);
    }
  }

  /** Transition d'etage : teleportation vers la scene puis attente du client. */
  private static void stage(ServerPlayer player, Session session) {
    var stage = session.def.stage;
    session.staged = true;
    var server = player.m_20194_();
    var target = server == null ? null : server.m_129880_(ResourceKey.m_135785_(
        Registries.f_256858_, stage.dimension()));
    if (target == null) {
      RoadToLaughTale.LOGGER.warn("Cinematique {} : dimension {} absente",
          session.def.id, stage.dimension());
      finish(player, session, true, true);
      return;
    }
    // Stage definitions never travel (begin requires def.stage == null for that), so this never
    // overwrites a return saved by travel.
    saveReturn(player);
    // Set before the move, so the dimension change caused by staging matches and does not end the
    // session.
    session.expectedDimension = target.m_46472_();
    var pos = stage.pos();
    player.m_8999_(target, pos.f_82479_, pos.f_82480_, pos.f_82481_, stage.yaw(), 0);
    if (player.m_9236_().m_46472_().equals(target.m_46472_())) {
      session.away = true;
      player.m_6842_(true);
      player.m_20256_(Vec3.f_82478_);
      session.waiting = true;
      session.waitPhase = 1;
      session.waitTicks = 0;
    } else {
      // Teleportation refusee : on reste la ou on est.
      player.getPersistentData().m_128473_(NBT_RETURN);
      // Refused move: the current dimension becomes the expected one.
      session.expectedDimension = player.m_9236_().m_46472_();
    }
  }

  /**
   * Fin de session : retour si le joueur est parti, puis, si demande, les voix essentielles
   * restantes (cinematique passee) et les voix de fin.
   */
  private static void finish(ServerPlayer player, Session session, boolean skipped,
                             boolean voices) {
    // Removes the entry only if it still maps to this session, so a newer session under the same
    // UUID is kept.
    if (SESSIONS.get(session.player) == session) {
      SESSIONS.remove(session.player);
    }
    if (session.away) {
      returnPlayer(player);
    }
    player.m_20137_(TAG);
    // Only stage or travel definitions reset these, even if the stage move never happened.
    if (session.def.stage != null || session.travelPos != null) {
      player.m_6842_(player.m_21023_(MobEffects.f_19609_));
      player.m_21195_(MobEffects.f_19610_);
    }
    player.f_19789_ = 0;
    CinematicNetwork.sendTo(player, new CinematicNetwork.Stop(session.id, skipped));
    if (!voices) {
      return;
    }
    var queue = new ArrayList<VoiceLine>();
    // On skip, the essential lines not yet played are queued first; lines count as essential
    // unless marked false.
    if (skipped) {
      var events = session.def.events;
      for (int i = session.eventIndex; i < events.size(); i++) {
        var event = events.get(i);
        if ("voice".equals(event.type()) && GsonHelper.m_13855_(event.data(), "essential", true)) {
          var line = voiceLine(GsonHelper.m_13851_(event.data(), "line", ""));
          if (line != null) {
            queue.add(line);
          }
        }
      }
    }
    // After-voices are queued whenever voices is true, skipped or not.
    for (var name : session.def.afterVoices) {
      var line = voiceLine(name);
      if (line != null) {
        queue.add(line);
      }
    }
    if (!queue.isEmpty()) {
      Voices.playSequence(player, queue.toArray(VoiceLine[]::new));
    }
  }

  // ----- retour --------------------------------------------------------------------------

  /** Ramene le joueur a sa position sauvegardee (sinon a son point de reapparition). */
  private static void returnPlayer(ServerPlayer player) {
    var server = player.m_20194_();
    // The return is read and removed before any other check, so a saved position is used at most
    // once, even when the server is null.
    var back = player.getPersistentData().m_128469_(NBT_RETURN);
    player.getPersistentData().m_128473_(NBT_RETURN);
    if (server == null) {
      return;
    }
    ServerLevel level = null;
    if (back.m_128441_("Dim")) {
      var id = ResourceLocation.m_135820_(back.m_128461_("Dim"));
      level = id == null ? null : server.m_129880_(ResourceKey.m_135785_(
          Registries.f_256858_, id));
    }
    // The memory dimension is never used as a return target.
    if (level == null || MemoryDimension.is(level)) {
      // Point d'origine perdu ou dans la Zone des Souvenirs : point de reapparition.
      toSpawn(player);
      return;
    }
    player.m_8999_(level, back.m_128459_("X"), back.m_128459_("Y"), back.m_128459_("Z"),
        back.m_128457_("Yaw"), back.m_128457_("Pitch"));
    player.m_20256_(Vec3.f_82478_);
    player.f_19789_ = 0;
    // Remounts only if the vehicle is found alive in the return level.
    if (back.m_128403_("Vehicle")) {
      var vehicle = level.m_8791_(back.m_128342_("Vehicle"));
      if (vehicle != null && vehicle.m_6084_()) {
        player.m_7998_(vehicle, true);
      }
    }
  }

  /** Point de reapparition du joueur, sinon le spawn du monde principal. */
  private static void toSpawn(ServerPlayer player) {
    var server = player.m_20194_();
    if (server == null) {
      return;
    }
    ServerLevel level = server.m_129880_(player.m_8963_());
    BlockPos pos = player.m_8961_();
    // Falls back to the main world spawn; the memory dimension is never a spawn target.
    if (level == null || pos == null || MemoryDimension.is(level)) {
      level = server.m_129783_();
      pos = level.m_220360_();
    }
    // Example: block (10, 64, -3) gives (10.5, 64.1, -2.5), the centre of the block, slightly
    // above it.
    player.m_8999_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.1, pos.m_123343_() + 0.5,
        player.m_146908_(), 0);
  }

  private static void rescue(ServerPlayer player) {
    player.m_20137_(TAG);
    // Retour programme s'il existe, sinon sortie de la Zone des Souvenirs.
    boolean inMemories = MemoryDimension.is(player.m_9236_());
    boolean away = player.getPersistentData().m_128441_(NBT_RETURN);
    if (away) {
      returnPlayer(player);
    } else if (inMemories) {
      toSpawn(player);
    }
    // Same visibility rule as finish.
    if (inMemories || away) {
      // Retire l'invisibilite laissee par la scene, sauf effet d'invisibilite actif.
      player.m_6842_(player.m_21023_(MobEffects.f_19609_));
    }
  }

  /** Les mobs proches qui ciblent le joueur l'oublient. */
  private static void calmMobs(ServerPlayer player) {
    for (var mob : player.m_284548_().m_6443_(Mob.class,
        player.m_20191_().m_82400_(48.0), m -> m.m_5448_() == player)) {
      mob.m_6710_(null);
    }
  }

  // ----- garde-fous d'evenements ---------------------------------------------------------

  private static boolean protectedPlayer(@Nullable Entity entity) {
    // Protection follows the tag, not SESSIONS: any player carrying it is protected.
    return entity instanceof ServerPlayer player && player.m_19880_().contains(TAG);
  }

  @SubscribeEvent
  public static void onAddReloadListeners(AddReloadListenerEvent event) {
    event.addListener(CinematicLoader.INSTANCE);
  }

  @SubscribeEvent
  public static void onRegisterCommands(RegisterCommandsEvent event) {
    CinematicCommand.register(event.getDispatcher());
  }

  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onAttack(LivingAttackEvent event) {
    if (protectedPlayer(event.getEntity())
        && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onHurt(LivingHurtEvent event) {
    if (protectedPlayer(event.getEntity())
        && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
      event.setCanceled(true);
    }
  }

  /** Aucun mob ne peut cibler un joueur en cinematique. */
  @SubscribeEvent
  public static void onChangeTarget(LivingChangeTargetEvent event) {
    var target = event.getNewTarget();
    // Only new targets are refused; existing ones are cleared by calmMobs at start.
    if (target != null && protectedPlayer(target)) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onDeath(LivingDeathEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    // Death ends the session without finish: no return move and no voices. The saved return is
    // discarded.
    var session = SESSIONS.remove(player.m_20148_());
    player.getPersistentData().m_128473_(NBT_RETURN); // la position de retour est oubliee
    if (session != null) {
      player.m_20137_(TAG);
      // Previent le client que la scene est coupee.
      CinematicNetwork.sendTo(player, new CinematicNetwork.Stop(session.id, true));
    }
  }

  @SubscribeEvent
  public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    var session = SESSIONS.get(player.m_20148_());
    // A dimension change that does not match the expected one ends the session.
    if (session != null && !event.getTo().equals(session.expectedDimension)) {
      // Ce n'est pas la cinematique qui l'a deplace : on arrete.
      finish(player, session, true, true);
    }
  }

  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    // A tag left from before the disconnect would keep the player protected without a session.
    player.m_20137_(TAG); // le tag ne survit pas a la deconnexion
    if (player.getPersistentData().m_128441_(NBT_RETURN)
        || MemoryDimension.is(player.m_9236_())) {
      // Deferred to the next server tick, where rescue does the move.
      PENDING_RETURN.add(player.m_20148_()); // retour au prochain tick serveur
    }
  }

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Logout ends the session without a return move. NBT_RETURN is kept, so the next login queues
    // the return.
    var session = SESSIONS.remove(event.getEntity().m_20148_());
    PENDING_RETURN.remove(event.getEntity().m_20148_());
    if (session != null) {
      event.getEntity().m_20137_(TAG);
      // Visibility is reset only for stage or travel definitions.
      if (session.def.stage != null || session.travelPos != null) {
        event.getEntity().m_6842_(false);
      }
    }
  }

  /** Seuls les joueurs entrent dans la Zone des Souvenirs. */
  @SubscribeEvent
  public static void onJoinLevel(EntityJoinLevelEvent event) {
    // Only non-player entities on the server side are refused in the memory dimension.
    if (!event.getLevel().m_5776_()
        && MemoryDimension.is(event.getLevel())
        && !(event.getEntity() instanceof Player)) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    // nextSession is not reset, so ids keep growing across restarts of the same process.
    SESSIONS.clear();
    PENDING_RETURN.clear();
  }
}
