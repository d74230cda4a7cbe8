package xyz.sysaro.roadtolaughtale.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;

import xyz.sysaro.roadtolaughtale.campaign.EniesLobby;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;

/**
 * Ambient island story: entering a road island or story island shows a title card,
 * plays a one-shot voice arrival sequence on the first discovery, and warns once
 * when tagged pirate mobs are nearby on a road island.
 *
 * <p>Entities are tagged where they are defined so the story needs no spawner hooks:
 * <ul>
 *   <li>{@link #PIRATE_TAG} — mobs whose proximity warns the player.</li>
 *   <li>{@link #CAPTAIN_TAG}(road id) — the island gate boss.  Defeating it plays
 *       that road's captain voice line around the corpse.</li>
 * </ul>
 */
public class IslandStoryHandler {

    /**
     * Persistent-data string marking pirates of the island.
     */
    public static final String PIRATE_TAG = "RoadToLaughTalePirate";
    /**
     * Persistent-data string marking the gate captain (value = road id).
     */
    public static final String CAPTAIN_TAG = "RoadToLaughTaleCaptain";

    /**
     * Root key for this handler's compound in the player's persistent data. onClone carries it
     * across player clones.
     */
    public static final String TAG = "RoadToLaughTaleIslands";
    /**
     * Set on the captain entity itself, so a repeated death event for the same entity cannot
     * replay the story or pay twice.
     */
    private static final String CAPTAIN_DONE_TAG = "RoadToLaughTaleCaptainStory";
    private static final String KEY_VISITED = "visited_";
    private static final String KEY_WARNED  = "warned_";
    private static final String KEY_CAPTAIN = "captain_";

    private static final int CHECK_INTERVAL = 20;                // once per second
    private static final double PIRATE_WARN_RADIUS = 24;
    private static final double CAPTAIN_RADIUS = 48;

    private static final int TITLE_FADE_IN = 10;
    private static final int TITLE_STAY = 60;
    private static final int TITLE_FADE_OUT = 20;

    /** Delay between the title card appearing and the first voice line. */
    private static final int ARRIVAL_DELAY = 90;
    /** Minimum game-time ticks between re-showing a title for the same island. */
    private static final long TITLE_COOLDOWN = 1200;

    /** Currently-entered island (or story-island) key per player, so entry is detected once. */
    private final Map<UUID, String> current = new HashMap<>();
    /** Last island key the player was titled for, and when — throttles re-entry spam only. */
    private final Map<UUID, String> lastTitled = new HashMap<>();
    /**
     * Game-time tick at which lastTitled was shown. These maps live in memory only and are cleared
     * on logout.
     */
    private final Map<UUID, Long> lastTitledAt = new HashMap<>();

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per server-side player tick, after the tick's own work.
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER
                || !(event.player instanceof ServerPlayer player)) return;
        // During a cinematic, current is left untouched. An island entered mid-scene is titled on
        // the first check after the scene ends.
        if (player.f_19797_ % CHECK_INTERVAL != 0 || Cinematics.isPlaying(player)) return;

        var id = player.m_20148_();

        // Inside the Fishman Island bubble.
        if (FishmanRealm.inBubble(player) && !player.m_5833_()) {
            var bubbleKey = "story:" + StoryIsland.FISHMAN_ISLAND.getId();
            // put returns the previous key, so entry fires only when the key changes, including
            // from none.
            if (!bubbleKey.equals(current.put(id, bubbleKey))) {
                onEnterStory(player, StoryIsland.FISHMAN_ISLAND, bubbleKey);
            }
            // The bubble takes precedence: no road-island or pirate checks run while inside it.
            return;
        }

        // Only the overworld and the sky realm hold islands; spectators are ignored.
        boolean sky = SkyRealm.is(player.m_9236_());
        if (!(player.m_9236_().m_46472_().equals(Level.f_46428_) || sky)
                || player.m_5833_()) {
            // Forgetting the key makes a return count as a fresh entry. The title cooldown still
            // applies.
            current.remove(id);
            return;
        }

        var level = player.m_284548_();
        int px = player.m_146903_();
        int pz = player.m_146907_();
        // Road islands are never looked up in the sky realm.
        var island = sky ? null : RoadIslandLayout.islandAt(level, px, pz);
        // A road-less island, or a position outside its radius, falls through to the story-island
        // check.
        if (island != null && island.road() != null && inside(island, px, pz)) {
            var road = island.road();
            // One key per island instance, so entry fires once while standing on it.
            String key = road.getId() + "@" + island.x() + "," + island.z();
            if (!key.equals(current.put(id, key))) {
                onEnter(player, road, key);
            }
            // Pirates are checked every second while on the island, not just on entry.
            checkPirates(player, level, road);
            return;
        }

        // Arc story islands (Water 7, Alabasta, Skypiea, Sabaody...): same landing
        // experience, keyed the same way.  The fish-man isle is bubble-gated above, so
        // it is skipped here.
        var story = StoryIslandLayout.at(level, px, pz);
        // Only islands that SkyRealm.hosts accepts for this level are treated as landings here.
        if (story != null && story.island() != StoryIsland.FISHMAN_ISLAND
                && SkyRealm.hosts(level, story.island())) {
            var islandKey = "story:" + story.island().getId();
            if (!islandKey.equals(current.put(id, islandKey))) {
                onEnterStory(player, story.island(), islandKey);
            }
        } else {
            // Off every island: clearing the key lets stepping back on count as a new entry.
            current.remove(id);
        }
    }

    private static boolean inside(RoadIslandLayout.Island island, int x, int z) {
        // Long arithmetic keeps the squares from overflowing. For example, dx = 50000 gives 2.5e9,
        // which is past Integer.MAX_VALUE. The boundary is inclusive.
        long dx = x - island.x();
        long dz = z - island.z();
        long r = island.radius();
        return dx * dx + dz * dz <= r * r;
    }

    private void onEnter(ServerPlayer player, RoadPoneglyph road, String key) {
        var data = data(player);
        // The visited flag is per road, not per island instance. A second island of the same road
        // gets a title but no arrival voices.
        boolean first = !data.m_128471_(KEY_VISITED + road.getId());
        long now = player.m_284548_().m_46467_();
        var id = player.m_20148_();
        // A repeat entry is only throttled when it's the same island and within the
        // cooldown — stepping straight onto a different island titles immediately.
        if (!first && key.equals(lastTitled.get(id))
                && now - lastTitledAt.getOrDefault(id, Long.MIN_VALUE / 2) < TITLE_COOLDOWN) return;
        lastTitled.put(id, key);
        lastTitledAt.put(id, now);

        showTitle(player, road);

        if (first) {
            // The flag is set before the voices are scheduled, so a later entry cannot replay the
            // arrival sequence.
            data.m_128379_(KEY_VISITED + road.getId(), true);
            player.m_6330_(RTLSounds.ROAD_UNLOCK.get(), SoundSource.AMBIENT, 0.9f, 0.7f);
            Voices.playSequenceAfter(player, ARRIVAL_DELAY, arrivalLines(road));
        }
    }

    /**
     * Landing at an arc story island: the island card, and a one-shot arrival
     * sequence on first discovery.  Water 7 also plays the Aqua Laguna cinematic.
     * No pirate warnings are given here.
     */
    private void onEnterStory(ServerPlayer player, StoryIsland island, String key) {
        var data = data(player);
        // Story flags use a "visited_story_" prefix, so they never collide with road-island flags.
        var flag = KEY_VISITED + "story_" + island.getId();
        boolean first = !data.m_128471_(flag);
        long now = player.m_284548_().m_46467_();
        var id = player.m_20148_();
        if (!first && key.equals(lastTitled.get(id))
                && now - lastTitledAt.getOrDefault(id, Long.MIN_VALUE / 2) < TITLE_COOLDOWN) return;
        lastTitled.put(id, key);
        lastTitledAt.put(id, now);

        Voices.showTitle(player,
                island.getName().m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.m_237115_("roadtolaughtale.story_island." + island.getId() + ".subtitle")
                        .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                TITLE_FADE_IN, TITLE_STAY, TITLE_FADE_OUT);

        if (first) {
            data.m_128379_(flag, true);
            player.m_6330_(RTLSounds.ROAD_UNLOCK.get(), SoundSource.AMBIENT, 0.8f, 0.9f);
            if (island == StoryIsland.WATER_7) {
                EniesLobby.cinematic(player, "water7_aqua_laguna", null);
            }
            Voices.playSequenceAfter(player, ARRIVAL_DELAY, storyArrivalLines(island));
        }
    }

    private static VoiceLine[] storyArrivalLines(StoryIsland island) {
        // This switch expression has no default, so a new StoryIsland constant must be added here
        // or compilation fails.
        return switch (island) {
            case WATER_7 -> new VoiceLine[]{VoiceLine.WATER_7_ARRIVAL_1, VoiceLine.WATER_7_ARRIVAL_2};
            case ALABASTA -> new VoiceLine[]{VoiceLine.ALABASTA_ARRIVAL_1, VoiceLine.ALABASTA_ARRIVAL_2};
            case SKYPIEA -> new VoiceLine[]{VoiceLine.SKYPIEA_ARRIVAL_1, VoiceLine.SKYPIEA_ARRIVAL_2};
            case SABAODY -> new VoiceLine[]{VoiceLine.SABAODY_ARRIVAL_1, VoiceLine.SABAODY_ARRIVAL_2};
            case FISHMAN_ISLAND -> new VoiceLine[]{VoiceLine.FISHMAN_ISLAND_ARRIVAL_1, VoiceLine.FISHMAN_ISLAND_ARRIVAL_2};
            case ENIES_LOBBY -> new VoiceLine[]{VoiceLine.ENIES_LOBBY_ARRIVAL_1, VoiceLine.ENIES_LOBBY_ARRIVAL_2};
        };
    }

    private static void showTitle(ServerPlayer player, RoadPoneglyph road) {
        Voices.showTitle(player,
                road.getIslandName().m_6881_().m_130944_(road.getColor(), ChatFormatting.BOLD),
                road.getIslandEpithet().m_6881_().m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                TITLE_FADE_IN, TITLE_STAY, TITLE_FADE_OUT);
    }

    /**
     * Warns the player once per road, by voice line, when tagged pirates are
     * close by on the island.
     */
    private void checkPirates(ServerPlayer player, ServerLevel level, RoadPoneglyph road) {
        var data = data(player);
        var key = KEY_WARNED + road.getId();
        // The warning flag is per road and persistent. Once given, no island of that road warns
        // this player again.
        if (data.m_128471_(key)) return;

        double r2 = PIRATE_WARN_RADIUS * PIRATE_WARN_RADIUS;
        // The box is the radius-inflated bounding box. The exact squared-distance test below drops
        // its corners.
        var box = player.m_20191_().m_82400_(PIRATE_WARN_RADIUS);
        // 8 = string tag type
        var pirates = level.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && e.getPersistentData().m_128425_(PIRATE_TAG, 8)
                        && e.m_20280_(player) <= r2);
        if (pirates.isEmpty()) return;

        // The flag is set before playing, so the warning is given once even when several pirates
        // are found.
        data.m_128379_(key, true);
        Voices.playSequence(player, pirateLine(road));
    }

    /**
     * Gate captains play their line around the corpse when slain; nearby players
     * get the defeat message, a follow-up line and the reward.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event) {
        // LOWEST priority means every other listener has already had the chance to cancel the
        // death.
        if (event.isCanceled()) return;
        var captain = event.getEntity();
        if (!(captain.m_9236_() instanceof ServerLevel level)) return;

        var tag = captain.getPersistentData();
        // 8 = string tag type
        if (!tag.m_128425_(CAPTAIN_TAG, 8) || tag.m_128471_(CAPTAIN_DONE_TAG)) return;
        var road = RoadPoneglyph.byId(tag.m_128461_(CAPTAIN_TAG));
        // An unknown road id does nothing and leaves the done flag unset.
        if (road == null) return;
        // Marked before any effects run, so a re-entrant death event stops at the check above.
        tag.m_128379_(CAPTAIN_DONE_TAG, true);

        // The captain falls with his line, the fallen line answers a few breaths later.
        var last = captainLine(road);
        Voices.playAround(captain, last, CAPTAIN_RADIUS);

        var island = road.getIslandName().m_6881_().m_130944_(road.getColor(), ChatFormatting.BOLD);
        // A tamed killer credits its owner. Any other source gives the anonymous message.
        var killer = killerOf(event.getSource().m_7639_());
        var message = killer != null
                ? Component.m_237110_("roadtolaughtale.story.captain_defeated", killer.m_5446_(), island)
                : Component.m_237110_("roadtolaughtale.story.captain_defeated_anon", island);
        message = message.m_6881_().m_130940_(ChatFormatting.GOLD);

        double r2 = CAPTAIN_RADIUS * CAPTAIN_RADIUS;
        var box = captain.m_20191_().m_82400_(CAPTAIN_RADIUS);
        // Only non-spectators within 48 blocks get the message, the follow-up and the reward. A
        // killer further away gets nothing.
        for (var player : level.m_6443_(ServerPlayer.class, box,
                p -> p.m_20280_(captain) <= r2 && !p.m_5833_())) {
            player.m_213846_(message);
            // The follow-up waits for the captain line's length plus 10 ticks, so the two lines do
            // not overlap.
            Voices.playSequenceAfter(player,
                    last.getDurationTicks() + 10, VoiceLine.CAPTAIN_FALLEN);
            reward(player, road);
        }
    }

    /** The player, or the player owning a tamed killer. */
    @Nullable
    private static Player killerOf(@Nullable Entity entity) {
        if (entity instanceof Player player) return player;
        if (entity instanceof OwnableEntity ownable
                && ownable.m_269323_() instanceof Player owner) return owner;
        return null;
    }

    /** Number of Rogers' Coins paid per fallen gate captain. */
    private static final int CAPTAIN_REWARD_COINS = 2;

    /** Rogers' Coins per fallen gate captain, paid once per player per island. */
    private static void reward(ServerPlayer player, RoadPoneglyph road) {
        var data = data(player);
        var key = KEY_CAPTAIN + road.getId();
        // Paid once per player per road, even if more captains of that road are slain.
        if (data.m_128471_(key)) return;
        data.m_128379_(key, true);

        var coin = new ItemStack(RTLItems.ROGERS_COIN.get(), CAPTAIN_REWARD_COINS);
        // The label is taken from the stack before it is handed over to the inventory.
        var label = Component.m_237113_(coin.m_41613_() + " x ").m_7220_(coin.m_41786_())
                .m_130940_(ChatFormatting.YELLOW);
        // When the inventory call reports failure, the stack goes through the fallback call
        // instead of being discarded.
        if (!player.m_150109_().m_36054_(coin)) player.m_36176_(coin, false);
        player.m_213846_(
                Component.m_237110_("roadtolaughtale.story.captain_reward", label)
                        .m_130940_(ChatFormatting.GRAY));
        player.m_6330_(RTLSounds.TREASURE_CHIME.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    @SubscribeEvent
    public void onClone(PlayerEvent.Clone event) {
        var old = event.getOriginal().getPersistentData();
        // 10 = compound tag type
        if (old.m_128425_(TAG, 10)) {
            event.getEntity().getPersistentData().m_128365_(TAG, old.m_128469_(TAG).m_6426_());
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        var id = event.getEntity().m_20148_();
        // On rejoin the current island fires entry again. With the cooldown state gone, the title
        // shows immediately.
        current.remove(id);
        lastTitled.remove(id);
        lastTitledAt.remove(id);
    }

    private static CompoundTag data(Player player) {
        var root = player.getPersistentData();
        // A missing TAG entry, or one of another type, is replaced by an empty compound.
        if (!root.m_128425_(TAG, 10)) root.m_128365_(TAG, new CompoundTag());
        return root.m_128469_(TAG);
    }

    private static VoiceLine[] arrivalLines(RoadPoneglyph road) {
        return switch (road) {
            case ZOU -> new VoiceLine[]{VoiceLine.ZOU_ARRIVAL_1, VoiceLine.ZOU_ARRIVAL_2, VoiceLine.ZOU_ARRIVAL_3};
            case WHOLE_CAKE -> new VoiceLine[]{VoiceLine.WHOLE_CAKE_ARRIVAL_1, VoiceLine.WHOLE_CAKE_ARRIVAL_2, VoiceLine.WHOLE_CAKE_ARRIVAL_3};
            case WANO -> new VoiceLine[]{VoiceLine.WANO_ARRIVAL_1, VoiceLine.WANO_ARRIVAL_2, VoiceLine.WANO_ARRIVAL_3};
            case ELBAPH -> new VoiceLine[]{VoiceLine.ELBAPH_ARRIVAL_1, VoiceLine.ELBAPH_ARRIVAL_2, VoiceLine.ELBAPH_ARRIVAL_3};
        };
    }

    private static VoiceLine pirateLine(RoadPoneglyph road) {
        return switch (road) {
            case ZOU -> VoiceLine.ZOU_PIRATES;
            case WHOLE_CAKE -> VoiceLine.WHOLE_CAKE_PIRATES;
            case WANO -> VoiceLine.WANO_PIRATES;
            case ELBAPH -> VoiceLine.ELBAPH_PIRATES;
        };
    }

    private static VoiceLine captainLine(RoadPoneglyph road) {
        return switch (road) {
            case ZOU -> VoiceLine.ZOU_CAPTAIN;
            case WHOLE_CAKE -> VoiceLine.WHOLE_CAKE_CAPTAIN;
            case WANO -> VoiceLine.WANO_CAPTAIN;
            case ELBAPH -> VoiceLine.ELBAPH_CAPTAIN;
        };
    }
}
