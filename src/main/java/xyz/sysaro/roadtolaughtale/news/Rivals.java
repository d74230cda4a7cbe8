/*
 * Keeps a per-world saved roster of rival pirate captains and the four Emperor seats, and decides
 * how rivals grow, take seats, spawn and fall. Data is one saved-data object held in the overworld
 * storage. It maps rivals by id in insertion order and lists seat keys: "rival:<id>",
 * "player:<uuid>", or a bare crew id for the default seats. Each public method reads it through
 * Data.get and marks it dirty after the changes it saves. after() applies an expedition result and
 * may call tryPromoteEmperor, which fills a free seat or unseats the holder with the lowest bounty
 * from getEmperorBounty. spawnCaptain tags a mob with the rival id; the tick handler drives tagged
 * mobs, and onDeath pays the killer, halves the bounty and may pass the island on.
 */
package xyz.sysaro.roadtolaughtale.news;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.compat.BaseModFruits;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.world.BossMoves;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.sysaro.roadtolaughtale.world.Legends;
import xyz.sysaro.roadtolaughtale.world.MiniBosses;
import xyz.sysaro.roadtolaughtale.world.Saga;
import xyz.sysaro.roadtolaughtale.world.Territories;

/**
 * Rivaux persistants (prime, fruit, haki) et les Quatre Sieges d'Empereur.
 *
 * <p>Persistance dans la donnee de monde {@code roadtolaughtale_rivals} ; rivaux de depart nommes par
 * des cles de traduction {@code roadtolaughtale.rival.*}, jeunes novices par leur nom libre.</p>
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Rivals {
  /**
   * Persistent-data key holding the rival id on a spawned captain; the tick handler finds captains
   * by it and onDeath reads it back to look up the rival.
   */
  public static final String TAG_RIVAL = "RoadToLaughTaleRival";
  /**
   * Persistent-data key copying the rival's haki bits onto the captain at spawn time.
   */
  public static final String TAG_HAKI = "RoadToLaughTaleHaki";
  /**
   * Persistent-data key for the island the captain was spawned on; onDeath uses it to decide
   * whether that island changes hands.
   */
  private static final String TAG_SPOT = "RoadToLaughTaleRivalSpot";
  /**
   * Upper clamp of level(); level 10 needs steps of at least 9, which means a bounty of roughly 62
   * billion.
   */
  public static final int MAX_LEVEL = 10;

  /**
   * Seed entry: id (also the translation-key suffix), starting bounty, captain body variant id
   * (empty for the generic captain) and fruit item id (empty for none).
   */
  private record Start(String id, long bounty, String body, String fruit) {
  }

  /**
   * Starting roster copied into every new Data; its order becomes the map order, and its fruits
   * are excluded from the pool after() draws from, whoever holds them now.
   */
  private static final List<Start> STARTS = List.of(
      new Start("alvida", 5_000_000L, "", "sube_sube_no_mi"),
      new Start("don_krieg", 17_000_000L, "don_krieg", ""),
      new Start("foxy", 24_000_000L, "foxy", "noro_noro_no_mi"),
      new Start("urouge", 108_000_000L, "", ""),
      new Start("bellamy", 195_000_000L, "bellamy", "bane_bane_no_mi"),
      new Start("hawkins", 320_000_000L, "", "wara_wara_no_mi"),
      new Start("bonney", 320_000_000L, "", ""),
      new Start("capone", 350_000_000L, "", ""),
      new Start("apoo", 350_000_000L, "", "oto_oto_no_mi"),
      new Start("kid", 3_000_000_000L, "kid", "jiki_jiki_no_mi"),
      new Start("law", 3_000_000_000L, "law", "ope_ope_no_mi"),
      new Start("torstein", 2_450_000_000L, "", "zou_zou_no_mi"),
      new Start("level6_unknown", 2_300_000_000L, "", "kachi_kachi_no_mi"),
      new Start("vane", 2_180_000_000L, "", "sui_sui_no_mi"),
      new Start("brenda", 1_920_000_000L, "", "horo_horo_no_mi"),
      new Start("keith", 1_850_000_000L, "", "supa_supa_no_mi"),
      new Start("valerius", 1_780_000_000L, "", "sabi_sabi_no_mi"),
      new Start("grim", 1_720_000_000L, "", "nagi_nagi_no_mi"),
      new Start("silas", 1_680_000_000L, "", "kobu_kobu_no_mi"),
      new Start("zephyr_blade", 1_590_000_000L, "", "karu_karu_no_mi"),
      new Start("douglas_steel", 1_520_000_000L, "", "kira_kira_no_mi"));
  /** Fruits que les rivaux peuvent trouver en expedition. */
  private static final String[] FOUND = {
      "bari_bari_no_mi", "beta_beta_no_mi", "chiyu_chiyu_no_mi", "goe_goe_no_mi", "hiso_hiso_no_mi",
      "horo_horo_no_mi", "horu_horu_no_mi", "kachi_kachi_no_mi", "karu_karu_no_mi",
      "kilo_kilo_no_mi", "kira_kira_no_mi", "kobu_kobu_no_mi", "kuku_kuku_no_mi",
      "mera_mera_no_mi", "mero_mero_no_mi", "mini_mini_no_mi", "mogu_mogu_no_mi",
      "nagi_nagi_no_mi", "ori_ori_no_mi", "sabi_sabi_no_mi", "sai_sai_no_mi",
      "sui_sui_no_mi", "supa_supa_no_mi", "yuki_yuki_no_mi", "zou_zou_no_mi",
      "gura_gura_no_mi", "ushi_ushi_no_mi_model_bison",
      "ryu_ryu_no_mi_model_allosaurus", "tori_tori_no_mi_model_phoenix",
      "sara_sara_no_mi_model_axolotl"};
  /** Nombre de sieges d'Empereur. */
  public static final int MAX_EMPERORS = 4;

  /**
   * One rival's mutable state, shared by reference from the Data map, so field changes reach the
   * save once the data is marked dirty.
   */
  public static final class Rival {
    public final String id;
    /** Non vide si le rival est un jeune novice au nom libre. */
    public String customName = "";
    /**
     * Bounty in berries; it drives level(), fleet(), Emperor eligibility and the kill prize.
     */
    public long bounty;
    /** Id d'item sans prefixe, aucun fruit si vide. */
    public String fruit = "";
    /** Bits de haki : 1 armement, 2 observation, 4 roi. */
    public int haki;
    /** Vrai si ce rival occupe l'un des Quatre Sieges. */
    public boolean emperor;
    /**
     * Game time of the last defeat, set in onDeath and persisted with the rival.
     */
    long beatenAt;

    Rival(String id) {
      this.id = id;
    }

    /**
     * Rookies show their free name as literal text; others translate roadtolaughtale.rival.<id>.
     * onRivalBeaten compares the resolved string, so rivals showing the same text can't be told
     * apart there.
     */
    public Component name() {
      return customName != null && !customName.isEmpty()
          ? Component.m_237113_(customName)
          : Component.m_237115_("roadtolaughtale.rival." + id);
    }

    /** 1 a {@value #MAX_LEVEL}, derive de la prime. */
    public int level() {
      // Ratios below 1 clamp to 1, so bounties under 5,000,000 give level 1; 108,000,000 gives
      // log10(21.6) × 2.2 ≈ 2.94, level 3; 3,000,000,000 gives log10(600) × 2.2 ≈ 6.11, level 7;
      // the 5,000,000,000 cap in after() gives exactly 6.6, level 7.
      double steps = Math.log10(Math.max(1.0, bounty / 5_000_000.0)) * 2.2;
      return Math.max(1, Math.min(MAX_LEVEL, 1 + (int) Math.floor(steps)));
    }

    /** Escadre de navires allies, 0 pour les capitaines isoles. */
    public int fleet() {
      // Integer division truncates toward zero: levels 1 to 4 give 0, 5 and 6 give 1, 7 and 8 give
      // 2, and level 9 or more reaches the clamp of 3.
      return Math.max(0, Math.min(3, (level() - 3) / 2));
    }
  }

  /** Sieges d'Empereur occupes par defaut. */
  public static final List<String> DEFAULT_EMPERORS = List.of(
      "beasts", "big_mom", "red_hair", "blackbeard");

  /**
   * Rivals are keyed by id in insertion order; emperors holds at most MAX_EMPERORS seat keys, and
   * new holders are appended at the end.
   */
  private static final class Data extends SavedData {
    final Map<String, Rival> rivals = new LinkedHashMap<>();
    final List<String> emperors = new ArrayList<>();

    /**
     * Fresh state holds the default seats plus one rival per Start entry; load() builds on it, so
     * a starting rival missing from a save still appears with its seed values.
     */
    Data() {
      emperors.addAll(DEFAULT_EMPERORS);
      for (Start start : STARTS) {
        Rival rival = new Rival(start.id);
        rival.bounty = start.bounty;
        rival.fruit = start.fruit;
        rivals.put(start.id, rival);
      }
    }

    /**
     * Runs load() on first access or creates a fresh Data under roadtolaughtale_rivals; later
     * calls return the same cached instance, so callers mutate it in place and only need to mark
     * it dirty.
     */
    static Data get(MinecraftServer server) {
      return server.m_129783_().m_8895_().m_164861_(
          Data::load, Data::new, "roadtolaughtale_rivals");
    }

    static Data load(CompoundTag tag) {
      Data data = new Data();
      // Drops the constructor's defaults so a saved seat list replaces them instead of adding to
      // them.
      data.emperors.clear();
      // Type 8 selects string elements; a missing or empty list falls back to the default seats,
      // so a world whose seats were all vacated reloads with the four defaults.
      ListTag empList = tag.m_128437_("Emperors", 8);
      if (empList.isEmpty()) {
        data.emperors.addAll(DEFAULT_EMPERORS);
      } else {
        // Stops after MAX_EMPERORS entries, so further saved seats are ignored.
        for (int i = 0; i < empList.size() && data.emperors.size() < MAX_EMPERORS; i++) {
          data.emperors.add(empList.m_128778_(i));
        }
      }
      while (data.emperors.size() > MAX_EMPERORS) {
        data.emperors.remove(data.emperors.size() - 1);
      }
      // Type 10 selects compound elements; each entry overwrites the seeded rival with the same id
      // or appends a new one such as a rookie, and seeded rivals keep their places first.
      ListTag list = tag.m_128437_("Rivals", 10);
      for (int i = 0; i < list.size(); i++) {
        CompoundTag one = list.m_128728_(i);
        String id = one.m_128461_("Id");
        Rival rival = data.rivals.computeIfAbsent(id, Rival::new);
        // Only rookies save a CustomName, so the key is checked to keep the default empty name for
        // everyone else.
        if (one.m_128441_("CustomName")) {
          rival.customName = one.m_128461_("CustomName");
        }
        rival.bounty = one.m_128454_("Bounty");
        rival.fruit = one.m_128461_("Fruit");
        rival.haki = one.m_128451_("Haki");
        rival.beatenAt = one.m_128454_("BeatenAt");
        // The Emperor flag is rebuilt from the seat list, matching either the "rival:" key or the
        // bare id.
        rival.emperor = data.emperors.contains("rival:" + rival.id) || data.emperors.contains(rival.id);
      }
      return data;
    }

    /**
     * Writes every rival with its flag and beaten time, then the seat keys as strings in seat
     * order.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
      ListTag list = new ListTag();
      for (Rival rival : this.rivals.values()) {
        CompoundTag one = new CompoundTag();
        one.m_128359_("Id", rival.id);
        if (rival.customName != null && !rival.customName.isEmpty()) {
          one.m_128359_("CustomName", rival.customName);
        }
        one.m_128356_("Bounty", rival.bounty);
        one.m_128359_("Fruit", rival.fruit);
        one.m_128405_("Haki", rival.haki);
        one.m_128379_("Emperor", rival.emperor);
        one.m_128356_("BeatenAt", rival.beatenAt);
        list.add(one);
      }
      tag.m_128365_("Rivals", list);
      ListTag empList = new ListTag();
      for (String emp : this.emperors) {
        empList.add(StringTag.m_129297_(emp));
      }
      tag.m_128365_("Emperors", empList);
      return tag;
    }
  }

  private Rivals() {
  }

  /**
   * Vrai si {@code id} occupe l'un des Quatre Sièges.
   * Si le serveur n'est pas encore chargé, retourne {@code fallback}.
   */
  public static boolean isEmperor(String id, boolean fallback) {
    // Serves callers that have no server at hand; with no running server the caller's fallback is
    // returned.
    MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    if (server == null) {
      return fallback;
    }
    try {
      Data data = Data.get(server);
      // Matches a seat stored as the bare id or as the "rival:" key; any exception while reading
      // the data also yields the fallback.
      return data.emperors.contains(id) || data.emperors.contains("rival:" + id);
    } catch (Exception e) {
      return fallback;
    }
  }

  /** Liste ordonnee des sieges actifs. */
  public static List<String> activeEmperors(MinecraftServer server) {
    // A read-only view over the live list, so it reflects later seat changes.
    return Collections.unmodifiableList(Data.get(server).emperors);
  }

  /** Vrai si le joueur occupe un des Quatre Sièges. */
  public static boolean isPlayerEmperor(net.minecraft.world.entity.player.Player player) {
    if (player == null) return false;
    net.minecraft.server.MinecraftServer server = player.m_20194_();
    if (server == null) server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    if (server == null) return false;
    try {
      Data data = Data.get(server);
      // Matches a seat keyed by the player's UUID or one keyed by the profile name after
      // "player:".
      return data.emperors.contains("player:" + player.m_20149_()) || data.emperors.contains("player:" + player.m_36316_().getName());
    } catch (Exception e) {
      return false;
    }
  }

  /** Promeut un joueur (PJ) en Empereur s'il a les conditions et depasse le seuil le plus bas. */
  public static boolean tryPromotePlayerEmperor(ServerPlayer player) {
    // Marines and existing Emperors are refused; the player also needs a career bounty of at least
    // 1,500,000,000.
    if (isPlayerEmperor(player) || BaseModFactions.isMarine(player)) return false;
    long bounty = Career.bounty(player);
    if (bounty < 1_500_000_000L) return false;
    MinecraftServer server = player.f_8924_;
    Data data = Data.get(server);
    String playerKey = "player:" + player.m_20149_();
    
    if (data.emperors.contains(playerKey)) return true;

    net.minecraft.network.chat.Component oldName = null;

    // A free seat is taken with no one unseated, leaving oldName null so the plain news body is
    // used.
    if (data.emperors.size() < MAX_EMPERORS) {
      data.emperors.add(playerKey);
    } else {
      // Trouver l'Empereur avec la prime la plus faible
      String lowestId = null;
      long lowestBounty = Long.MAX_VALUE;
      
      // Only a strictly lower bounty replaces the candidate, so ties keep the earlier seat; with
      // seats at 1.5B, 1.0B and 1.0B the second one is chosen.
      for (String empId : data.emperors) {
        long b = getEmperorBounty(server, empId);
        if (b < lowestBounty) {
          lowestBounty = b;
          lowestId = empId;
        }
      }

      // The player must strictly exceed the lowest bounty; an equal bounty leaves every seat
      // unchanged.
      if (lowestId != null && bounty > lowestBounty) {
        data.emperors.remove(lowestId);
        // Si c'etait un Rival, le degrader
        Rival dethroned = byId(server, lowestId.startsWith("rival:") ? lowestId.substring(6) : lowestId);
        if (dethroned != null) {
          dethroned.emperor = false;
        }
        
        oldName = getEmperorName(server, lowestId);
        // The new seat goes to the end of the list, so seat order follows when each seat was
        // taken.
        data.emperors.add(playerKey);
      } else {
        return false; // Trop faible pour detroner
      }
    }

    // Marks the data dirty so the changed seat list is saved.
    data.m_77762_();

    Saga.mark(player, "emperor");
    player.m_6330_(RTLSounds.FANFARE.get(), SoundSource.PLAYERS, 1f, 1f);
    ScreenFx.card(player, Component.m_237115_("roadtolaughtale.career.emperor.card"),
        Component.m_237113_(Legends.berries(bounty)), 0xFFD700, 140);

    // Broadcast
    net.minecraft.network.chat.Component headline = Component.m_237110_(
        "roadtolaughtale.news.player_emperor.h", player.m_7755_())
        .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD);
        
    net.minecraft.network.chat.Component body = oldName == null 
        ? Component.m_237110_("roadtolaughtale.news.player_emperor.b", 
            player.m_7755_(), Legends.berries(bounty))
        : Component.m_237110_("roadtolaughtale.news.player_emperor.dethroned", 
            oldName, player.m_7755_(), Legends.berries(bounty));

    // Importance 98 here, against 95 for a rival's coronation and 90 for a fall.
    WorldEventLog.post(server, NewsEvent.custom(headline, body, 98));

    // A chat line goes to every online player, the new Emperor included.
    for (ServerPlayer sp : server.m_6846_().m_11314_()) {
      sp.m_213846_(Component.m_237110_("roadtolaughtale.news.player_emperor.broadcast",
          player.m_7755_(), Legends.berries(bounty))
          .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
    }
    return true;
  }

  /** Extrait la prime d'un Empereur quelconque (Joueur, Rival NPC ou Pirate existant). */
  public static long getEmperorBounty(MinecraftServer server, String empId) {
    // An online player reports the current career bounty; offline players and keys that don't
    // parse as a UUID count as 1,500,000,000, so a challenger must exceed that to unseat them.
    if (empId.startsWith("player:")) {
      // Un PJ hors ligne compte pour le seuil de promotion.
      String uuidStr = empId.substring(7);
      try {
        java.util.UUID uuid = java.util.UUID.fromString(uuidStr);
        ServerPlayer sp = server.m_6846_().m_11259_(uuid);
        if (sp != null) return Career.bounty(sp);
      } catch (Exception ignored) {
      }
      return 1_500_000_000L;
    }
    // Other seats use the rival's bounty, else the bounty of the Legends crew captain with that
    // id, else 1,000,000,000.
    String clean = empId.startsWith("rival:") ? empId.substring(6) : empId;
    Rival r = byId(server, clean);
    if (r != null) return r.bounty;
    Legends.Crew crew = Legends.crew(clean);
    if (crew != null) {
      for (Legends.Legend m : Legends.members(crew.id())) {
        if (m.id().equals(crew.captain())) return m.bounty();
      }
    }
    return 1_000_000_000L; // Fallback
  }

  /** Obtient le nom d'affichage d'un Empereur (PJ, Rival ou Légende). */
  public static net.minecraft.network.chat.Component getEmperorName(MinecraftServer server, String empId) {
    // An online player shows the display name; otherwise the literal "Capitaine" is used.
    if (empId.startsWith("player:")) {
      String uuidStr = empId.substring(7);
      try {
        java.util.UUID uuid = java.util.UUID.fromString(uuidStr);
        ServerPlayer sp = server.m_6846_().m_11259_(uuid);
        if (sp != null) return sp.m_7755_();
      } catch (Exception ignored) {
      }
      return Component.m_237113_("Capitaine");
    }
    String clean = empId.startsWith("rival:") ? empId.substring(6) : empId;
    Rival r = byId(server, clean);
    if (r != null) return r.name();
    Legends.Crew crew = Legends.crew(clean);
    // A crew seat shows its captain's boss translation key; anything unknown shows the raw key
    // text.
    if (crew != null) return Component.m_237115_("roadtolaughtale.boss." + crew.captain());
    return Component.m_237113_(clean);
  }

  /**
   * Tente de promouvoir le rival s'il a les conditions et depasse le seuil le plus bas.
   */
  public static void tryPromoteEmperor(MinecraftServer server, Rival rival) {
    // Level 7 needs bounty/5,000,000 of at least 10^(6/2.2) ≈ 534, about 2.67 billion, so at 1.5
    // billion a rival is still level 6 and the level test decides.
    if (rival.emperor || rival.bounty < 1_500_000_000L || rival.level() < 7) return;
    Data data = Data.get(server);
    String rivalKey = "rival:" + rival.id;
    // The seat is already held under the rival key, so only the flag is resynced and no news is
    // posted.
    if (data.emperors.contains(rivalKey)) {
      rival.emperor = true;
      return;
    }

    if (data.emperors.size() < MAX_EMPERORS) {
      data.emperors.add(rivalKey);
      rival.emperor = true;
      // Taking a seat also grants bit 4, the King's haki.
      rival.haki = rival.haki | 4;
      data.m_77762_();
      broadcastCoronation(server, rival, null);
    } else {
      // Trouver l'Empereur avec la prime la plus faible
      String lowestId = null;
      long lowestBounty = Long.MAX_VALUE;
      
      for (String empId : data.emperors) {
        long b = getEmperorBounty(server, empId);
        if (b < lowestBounty) {
          lowestBounty = b;
          lowestId = empId;
        }
      }

      // Again a strict comparison; otherwise nothing changes and no news is posted.
      if (lowestId != null && rival.bounty > lowestBounty) {
        data.emperors.remove(lowestId);
        // Si c'etait un Rival, le degrader
        Rival dethroned = byId(server, lowestId.startsWith("rival:") ? lowestId.substring(6) : lowestId);
        if (dethroned != null) {
          dethroned.emperor = false;
        }
        
        net.minecraft.network.chat.Component oldName = getEmperorName(server, lowestId);
        data.emperors.add(rivalKey);
        rival.emperor = true;
        rival.haki = rival.haki | 4;
        data.m_77762_();
        broadcastCoronation(server, rival, oldName);
      }
    }
  }

  /** Annonce le couronnement dans les nouvelles et le chat. */
  private static void broadcastCoronation(MinecraftServer server, Rival rival, @javax.annotation.Nullable net.minecraft.network.chat.Component dethronedName) {
    // The headline is fixed, and the body names the unseated holder when there was one.
    net.minecraft.network.chat.Component headline = Component.m_237115_("roadtolaughtale.news.emperor.h")
        .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD);
        
    net.minecraft.network.chat.Component body = dethronedName == null 
        ? Component.m_237110_("roadtolaughtale.news.emperor.b", 
            rival.name(), Legends.berries(rival.bounty))
        : Component.m_237110_("roadtolaughtale.news.emperor.dethroned", 
            dethronedName, rival.name(), Legends.berries(rival.bounty));

    WorldEventLog.post(server, NewsEvent.custom(headline, body, 95));

    for (ServerPlayer sp : server.m_6846_().m_11314_()) {
      sp.m_213846_(Component.m_237110_("roadtolaughtale.news.emperor.broadcast",
          rival.name(), Legends.berries(rival.bounty))
          .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
    }
  }

  /** Détrône un Empereur via sa clé de siège ou son id. */
  public static void dethrone(MinecraftServer server, String id) {
    Data data = Data.get(server);
    // Tries the id as given, then the rival key, then the player key; the || chain stops at the
    // first removal, so at most one seat is freed.
    boolean removed = data.emperors.remove(id) || data.emperors.remove("rival:" + id) || data.emperors.remove("player:" + id);
    if (removed) {
      data.m_77762_();

      // Strips a "rival:" prefix so the rival's flag is cleared whichever form was passed.
      Rival r = byId(server, id.startsWith("rival:") ? id.substring(6) : id);
      if (r != null) {
        r.emperor = false;
      }
      
      // The news and chat below run only when a seat was actually removed.
      net.minecraft.network.chat.Component name = getEmperorName(server, id);
      WorldEventLog.post(server, NewsEvent.custom(
          Component.m_237110_("roadtolaughtale.news.emperor_fallen.h", name)
              .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD),
          Component.m_237110_("roadtolaughtale.news.emperor_fallen.b", name),
          90));
      for (ServerPlayer sp : server.m_6846_().m_11314_()) {
        sp.m_213846_(Component.m_237110_("roadtolaughtale.news.emperor_fallen.broadcast", name)
            .m_130944_(net.minecraft.ChatFormatting.DARK_RED, net.minecraft.ChatFormatting.BOLD));
      }
    }
  }

  /** Détrône le rival Empereur qui porte ce nom, s'il y en a un. */
  public static void onRivalBeaten(MinecraftServer server, net.minecraft.network.chat.Component name) {
    Data data = Data.get(server);
    for (Rival r : data.rivals.values()) {
      // Only rivals flagged as Emperor are compared, by displayed text, and only the first match
      // is unseated.
      if (r.emperor && r.name().getString().equals(name.getString())) {
        dethrone(server, r.id);
        break;
      }
    }
  }


  /**
   * Returns a copy of the list, but the Rival objects are the live ones from the saved data.
   */
  public static List<Rival> all(MinecraftServer server) {
    return new ArrayList<>(Data.get(server).rivals.values());
  }

  @Nullable
  public static Rival byId(MinecraftServer server, String id) {
    return Data.get(server).rivals.get(id);
  }

  /** Tire un rival au hasard ; un rival de niveau 7+ est le plus souvent retire au sort. */
  public static Rival pick(MinecraftServer server, RandomSource random) {
    List<Rival> list = all(server);
    // The list is never empty because Data always holds the seeded rivals.
    Rival rival = list.get(random.m_188503_(list.size()));
    // A first draw at level 7 or more is redrawn with probability 2/3; the redraw is uniform and
    // may land on a strong rival again.
    if (rival.level() >= 7 && random.m_188503_(3) != 0) {
      rival = list.get(random.m_188503_(list.size()));
    }
    return rival;
  }

  /**
   * Builds the mineminenomi item translation key from the bare item id.
   */
  private static Component fruitName(String item) {
    return Component.m_237115_("item.mineminenomi." + item);
  }

  /**
   * Headline and body share the same arguments, under keys roadtolaughtale.rival.news.<key>.h and
   * .b.
   */
  private static void news(MinecraftServer server, String key, int importance, Object... args) {
    WorldEventLog.post(server, NewsEvent.custom(
        Component.m_237110_("roadtolaughtale.rival.news." + key + ".h", args),
        Component.m_237110_("roadtolaughtale.rival.news." + key + ".b", args),
        importance));
  }

  /**
   * Suite d'une expedition du rival : en cas d'echec sa prime baisse ; sinon elle monte et il peut
   * trouver un fruit, gagner du haki, une flotte, un siege d'Empereur ou une ile libre.
   *
   * @param pirateWin vrai si l'expedition du rival a reussi
   * @param spot      l'ile concernee, ou {@code null}
   */
  public static void after(MinecraftServer server, Rival rival, boolean pirateWin, @Nullable String spot,
      RandomSource random) {
    Data data = Data.get(server);
    // Marked dirty up front because both outcomes change the bounty.
    data.m_77762_();
    int before = rival.level();
    if (!pirateWin) {
      // On failure the bounty drops to 90% with a floor of 1,000,000, e.g. 5,000,000 becomes
      // 4,500,000, and nothing else happens.
      rival.bounty = Math.max(1_000_000L, (long) (rival.bounty * 0.9));
      return;
    }
    // On success the bounty rises by 1.12 to 1.42, is cut down to a multiple of 100,000 and capped
    // at 5,000,000,000; e.g. 17,000,000 × 1.25 = 21,250,000 becomes 21,200,000.
    rival.bounty = Math.min(5_000_000_000L,
        (long) (rival.bounty * (1.12 + random.m_188500_() * 0.30)) / 100_000L * 100_000L);
    int level = rival.level();
    // Level news appears only when this expedition raised the level.
    if (level > before) {
      news(server, "level", 40, rival.name(), Legends.berries(rival.bounty));
    }
    // Un premier fruit trouve pendant l'expedition, parmi ceux que personne ne tient.
    if (rival.fruit.isEmpty() && level >= 2 && random.m_188503_(4) == 0) {
      // The pool is FOUND minus every starting fruit, minus any fruit a rival holds, minus ids the
      // item registry lacks under mineminenomi; an empty pool grants nothing.
      List<String> free = new ArrayList<>(List.of(FOUND));
      for (Start start : STARTS) {
        free.remove(start.fruit());
      }
      for (Rival other : data.rivals.values()) {
        free.remove(other.fruit);
      }
      free.removeIf(item -> !ForgeRegistries.ITEMS.containsKey(
          new ResourceLocation("mineminenomi", item)));
      if (!free.isEmpty()) {
        rival.fruit = free.get(random.m_188503_(free.size()));
        news(server, "fruit", 60, rival.name(), fruitName(rival.fruit));
      }
    }
    // Haki : un par expedition maximum, plus lent pour le Haki du Roi.
    int flag = (rival.haki & 1) == 0 && level >= 4 ? 1
        : (rival.haki & 2) == 0 && level >= 5 ? 2
            : (rival.haki & 4) == 0 && level >= 8 ? 4 : 0;
    // flag is the first missing haki whose level is reached: armament at 4, observation at 5, king
    // at 8. At most one is granted per expedition, with a 1-in-3 chance, or 1-in-6 for king.
    if (flag != 0 && random.m_188503_(flag == 4 ? 6 : 3) == 0) {
      rival.haki |= flag;
      news(server, "haki", flag == 4 ? 70 : 45, rival.name(),
          Component.m_237115_("roadtolaughtale.legend.haki." + (flag == 1 ? "arm"
              : flag == 2 ? "obs" : "king")));
    }
    // Fleet news needs both a fleet and a level rise this expedition; the message gets fleet() +
    // 1.
    if (rival.fleet() > 0 && level > before) {
      news(server, "fleet", 50, rival.name(), rival.fleet() + 1);
    }
    // Checked after the haki roll with the same thresholds tryPromoteEmperor applies.
    if (!rival.emperor && rival.bounty >= 1_500_000_000L && level >= 7) {
      tryPromoteEmperor(server, rival);
    }
    // Conquete d'ile : un rival a partir du niveau 3 prend parfois une ile libre.
    if (spot != null && level >= 3 && random.m_188503_(4) == 0
        && Territories.holder(server, spot).isEmpty()) {
      Territories.npcTake(server, spot, "rival:" + rival.id);
      news(server, "island", 60, rival.name(), Territories.spotName(spot));
    }
  }

  /**
   * First names for rookies, joined with an epithet as "<first> <epithet>"; only the id has to be
   * unique, so two rookies can share a name.
   */
  private static final String[] FIRST_NAMES = {"Silver", "Jack", "Kuro", "Drake", "Marina", "Diego",
      "Barth", "Axe", "Vane", "Morgan", "Scarlet", "Victor", "Tatsu", "Ragnar", "Cobra", "Gale",
      "Kidd", "Zane", "Valentin", "Blaze"};
  private static final String[] EPITHETS = {"le Borgne", "l'Éclair", "le Boucher", "aux Dents d'Acier",
      "le Sans-Pitié", "la Tempête", "l'Insaisissable", "le Sanglant", "la Furie", "des Abîmes",
      "le Traqueur", "Bras d'Acier"};

  /**
   * Fait naitre un jeune novice avec un petit nom tire au hasard (ex. « Jack le Borgne »).
   */
  public static Rival createRookie(MinecraftServer server, RandomSource random) {
    Data data = Data.get(server);
    String fn = FIRST_NAMES[random.m_188503_(FIRST_NAMES.length)];
    String ep = EPITHETS[random.m_188503_(EPITHETS.length)];
    String fullName = fn + " " + ep;
    String id;
    do {
      // Combines the clock's milliseconds modulo 100,000 with a random 0 to 999, drawing again
      // until no rival already uses the id.
      id = "rookie_" + (System.currentTimeMillis() % 100_000L) + "_" + random.m_188503_(1000);
    } while (data.rivals.containsKey(id));

    Rival rookie = new Rival(id);
    rookie.customName = fullName;
    // Un novice debute avec 3M a 14M de primes.
    rookie.bounty = 3_000_000L + (random.m_188503_(12) * 1_000_000L);
    // Stored in the saved roster and marked dirty so the rookie survives a restart.
    data.rivals.put(id, rookie);
    data.m_77762_();

    WorldEventLog.post(server, NewsEvent.custom(
        Component.m_237110_("roadtolaughtale.news.rookie.h", fullName),
        Component.m_237110_("roadtolaughtale.news.rookie.b", Legends.berries(rookie.bounty)),
        35));
    return rookie;
  }

  /** Ligne de badges Haki pour l'affiche ; {@code null} si vierge. */
  @Nullable
  public static Component hakiLine(Rival rival) {
    // Mask 7 covers the three haki bits; any other bits are ignored.
    if ((rival.haki & 7) == 0) {
      return null;
    }
    net.minecraft.network.chat.MutableComponent list = Component.m_237119_();
    boolean first = true;
    // Badges follow the fixed order armament, observation, king, comma-separated; bits 5 list
    // armament then king.
    for (int flag : new int[]{1, 2, 4}) {
      if ((rival.haki & flag) != 0) {
        if (!first) {
          list.m_130946_(", ");
        }
        list.m_7220_(Component.m_237115_("roadtolaughtale.legend.haki."
            + (flag == 1 ? "arm" : flag == 2 ? "obs" : "king")));
        first = false;
      }
    }
    return Component.m_237110_("roadtolaughtale.legend.haki", list);
  }

  /**
   * Fait apparaitre le capitaine du rival sur {@code at}, vie et attaque calees sur son niveau ;
   * {@code null} si aucun capitaine n'a pu etre cree.
   */
  @Nullable
  public static Mob spawnCaptain(ServerLevel level, Rival rival, BlockPos at, String spot) {
    // Only starting rivals have a body; rookies keep the empty string and get the generic captain.
    String body = "";
    for (Start start : STARTS) {
      if (start.id.equals(rival.id)) {
        body = start.body;
      }
    }
    // An unknown body id leaves variant null, which also falls back to the generic captain.
    CaptainEntity.Variant variant = body.isEmpty() ? null : CaptainEntity.Variant.byId(body);
    
    Entity entity;
    if (variant != null) {
      CaptainEntity captain = RTLEntities.CAPTAIN.get().m_20615_(level);
      if (captain != null) {
        captain.setVariant(variant);
      }
      entity = captain;
    } else {
      // Capitaine standard pour les rivaux sans corps exclusif
      ResourceLocation key = new ResourceLocation("mineminenomi", "pirate_notorious_captain");
      // If mineminenomi's notorious captain isn't registered, entity stays null and nothing
      // spawns.
      entity = ForgeRegistries.ENTITY_TYPES.containsKey(key)
          ? ForgeRegistries.ENTITY_TYPES.getValue(key).m_20615_(level) : null;
    }

    // Anything created that is not a Mob is discarded after this block.
    if (entity instanceof Mob mob) {
      int rank = rival.level();
      // Centred on the block with a random yaw.
      mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
          level.f_46441_.m_188501_() * 360f, 0f);
      // If finalizeSpawn fails, the error is logged at debug and setup continues.
      try {
        mob.m_6518_(level, level.m_6436_(at),
                net.minecraft.world.entity.MobSpawnType.EVENT, null, null);
      } catch (RuntimeException e) {
        RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour le rival {}.", rival.id, e);
      }
      AttributeInstance health = mob.m_21051_(Attributes.f_22276_);
      if (health != null) {
        // Max health is 120 + 80 × level, e.g. 440 at level 4, and current health is filled to it.
        double life = 120.0 + 80.0 * rank;
        health.m_22100_(life);
        mob.m_21153_((float) life);
      }
      AttributeInstance attack = mob.m_21051_(Attributes.f_22281_);
      if (attack != null) {
        // Raises the base attack by 2 + level, e.g. by 9 at level 7.
        attack.m_22100_(attack.m_22115_() + 2.0 + rank);
      }
      mob.m_6593_(rival.name().m_6881_().m_130944_(
          net.minecraft.ChatFormatting.RED, net.minecraft.ChatFormatting.BOLD));
      mob.m_20340_(true);
      mob.m_21530_();
      CompoundTag data = mob.getPersistentData();
      // These tags are what the tick and death handlers read back later.
      data.m_128359_(TAG_RIVAL, rival.id);
      data.m_128405_(TAG_HAKI, rival.haki);
      data.m_128359_(TAG_SPOT, spot);
      if (!rival.fruit.isEmpty()) {
        BaseModFruits.feed(mob, rival.fruit);
      }
      // The mob is added to the world only after all setup is done.
      level.m_47205_(mob);
      return mob;
    }
    if (entity != null) {
      entity.m_146870_();
    }
    return null;
  }

  /**
   * Shows a card with the bounty and any fruit, then sends the haki line in chat when the rival
   * has one.
   */
  public static void announce(ServerPlayer player, Rival rival) {
    net.minecraft.network.chat.MutableComponent line = Component.m_237119_()
        .m_7220_(Component.m_237110_("roadtolaughtale.legend.bounty", Legends.berries(rival.bounty)));
    if (!rival.fruit.isEmpty()) {
      line.m_130946_(" · ").m_7220_(fruitName(rival.fruit));
    }
    ScreenFx.card(player, rival.name(), line, 0xE8443A, 110);
    Component haki = hakiLine(rival);
    if (haki != null) {
      player.m_213846_(haki.m_6881_().m_130940_(net.minecraft.ChatFormatting.DARK_PURPLE));
    }
  }

  /** Fait agir les capitaines rivaux vivants, toutes les 40 ticks. */
  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    MinecraftServer server = event.getServer();
    // Acts only in the END phase and when overworld game time modulo 40 is 17; only overworld
    // entities are scanned.
    if (event.phase != TickEvent.Phase.END || server == null
        || server.m_129783_().m_46467_() % 40 != 17) {
      return;
    }
    ServerLevel level = server.m_129783_();
    List<net.minecraft.world.entity.Mob> captains = new ArrayList<>();
    // Keeps only living mobs tagged with TAG_RIVAL, gathering them all before any of them acts.
    for (Entity entity : level.m_8583_()) {
      if (entity instanceof net.minecraft.world.entity.Mob mob && mob.m_6084_()
          && mob.getPersistentData().m_128441_(TAG_RIVAL)) {
        captains.add(mob);
      }
    }
    for (net.minecraft.world.entity.Mob mob : captains) {
      String id = mob.getPersistentData().m_128461_(TAG_RIVAL);
      // A rival id known to MiniBosses uses its own behaviour; others use the generic "rival" one.
      MiniBosses.actAs(level, MiniBosses.byId(id) != null ? id : "rival", mob);
    }
  }

  @SubscribeEvent
  public static void onDeath(LivingDeathEvent event) {
    LivingEntity dead = event.getEntity();
    // A missing tag reads as empty, so deaths of untagged entities return here.
    String id = dead.getPersistentData().m_128461_(TAG_RIVAL);
    if (id.isEmpty() || !(dead.m_9236_() instanceof ServerLevel level)) {
      return;
    }
    Rival rival = byId(level.m_7654_(), id);
    // The winner is a player who dealt the killing blow; otherwise a player found by a second
    // lookup on the dead entity.
    ServerPlayer winner = event.getSource().m_7639_() instanceof ServerPlayer player ? player
        : dead.m_21232_() instanceof ServerPlayer tagged ? tagged : null;
    if (rival == null || winner == null) {
      return;
    }
    // The prize is 10% of the bounty with a floor of 100,000, e.g. 32,000,000 for a 320,000,000
    // bounty.
    long prize = Math.max(100_000L, rival.bounty / 10);
    Berries.give(winner, prize);
    winner.m_213846_(Component.m_237110_("roadtolaughtale.rival.beaten",
        rival.name(), Legends.berries(prize)).m_130940_(net.minecraft.ChatFormatting.GOLD));
    BossMoves.fall(level, dead);
    news(level.m_7654_(), "beaten", 65, rival.name(), winner.m_7755_(),
        Legends.berries(rival.bounty));
    // The career record and news use the bounty before it is halved.
    Career.onRivalDefeated(winner, rival.name(), rival.bounty);
    // Halved with a floor of 1,000,000; the defeat time is stored and the data marked dirty.
    rival.bounty = Math.max(1_000_000L, rival.bounty / 2);
    rival.beatenAt = level.m_46467_();
    Data.get(level.m_7654_()).m_77762_();
    // Vaincre le capitaine sur son ile la fait passer au vainqueur.
    String spot = dead.getPersistentData().m_128461_(TAG_SPOT);
    // The island passes to the winner only while it is still held under this rival's key.
    if (!spot.isEmpty() && ("rival:" + id)
        .equals(Territories.holder(level.m_7654_(), spot))) {
      Territories.take(level, winner, spot, false);
    }
  }
}
