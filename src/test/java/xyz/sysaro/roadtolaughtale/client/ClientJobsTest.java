/*
 * Checks the client side of the mod in the same process as the server: entity renderers, the ship
 * key bindings and what they do at the helm, the ship HUD, the quest tracker's markers, and the
 * dev-only key request file and sound log. Cinematics are switched off once for the class. Each
 * test starts dismounted, with no other entities within 60 blocks, and board() spawns a ship next
 * to the player and mounts it. Dev tests set FMLEnvironment.production to false and point the
 * client's game directory at a temp folder, and production is set back to true after every test.
 */
package xyz.sysaro.roadtolaughtale.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.life.client.ClientQuestTracker;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/** Renderers, ship keys, ship HUD, quest tracker and the dev capture tools, on the in-process client. */
class ClientJobsTest extends GameTest {
    /**
     * The client instance the host runs in; tests read its level and options and replace its game
     * directory.
     */
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * Turns off the cinematics game rule and stops the login prologue so that no scene moves the
     * player. The logout test calls it again after it reboots the host.
     */
    @BeforeAll
    void noCinematics() {
        host.server.m_129900_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        run("/rtlcine stop");
        host.tick(2);
    }

    @BeforeEach
    void ashore() {
        // Dismounts, then discards every other entity within 60 blocks, so ships and NPCs from one
        // test do not leak into the next.
        player().m_8127_();
        for (Entity e : level().m_6443_(Entity.class, player().m_20191_().m_82400_(60), e -> e != player())) e.m_146870_();
        host.tick(1);
    }

    @AfterEach
    void production() {
        // Undoes the dev-mode switch made by the dev tests.
        FMLEnvironment.production = true;
    }

    /** The player boards a ship of its own at sea and takes the helm. */
    private ShipEntity board() { return board(ShipType.values()[0]); }

    /**
     * Spawns the ship 20 blocks along z and 1 below the player and adds it. The assert fails the
     * test if mounting is refused, and one tick lets the client see the ride.
     */
    private ShipEntity board(ShipType type) {
        ShipEntity ship = RTLEntities.SHIPS.get(type).get().m_20615_(level());
        ship.m_7678_(player().m_20185_(), player().m_20186_() - 1, player().m_20189_() + 20, 0, 0);
        level().m_7967_(ship);
        assertTrue(player().m_20329_(ship));
        host.tick(1);
        return ship;
    }

    @Test
    void everyModEntityHasARenderer() {
        List<ResourceLocation> missing = new ArrayList<>();
        // Creates one instance of each mod entity type in the client level. Types that cannot be
        // created or have no renderer are all collected, so a failure lists every one of them.
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            if (!id.getNamespace().equals("roadtolaughtale")) continue;
            Entity entity = BuiltInRegistries.ENTITY_TYPE.get(id).m_20615_(mc.level);
            if (entity == null || mc.m_91290_().m_114382_(entity) == null) missing.add(id);
        }
        assertEquals(List.of(), missing);
    }

    @Test
    void shipKeysAreAnchorRHoldHFireF() {
        // Maps each mod key mapping's name to its key code, so the exact comparison also catches
        // an extra or rebound key.
        Map<String, Integer> keys = RegisterKeyMappingsEvent.KEY_MAPPINGS.stream()
                .filter(k -> k.getName().startsWith("key.roadtolaughtale."))
                .collect(Collectors.toMap(KeyMapping::getName, k -> k.getKey().m_84873_()));
        assertEquals(Map.of("key.roadtolaughtale.anchor", GLFW.GLFW_KEY_R, "key.roadtolaughtale.hold", GLFW.GLFW_KEY_H,
                "key.roadtolaughtale.fire", GLFW.GLFW_KEY_F), keys);
        // A registered mapping must also be among the client options' mappings, which is what the
        // controls screen lists.
        assertTrue(List.of(mc.options.keyMappings).contains(ShipKeys.FIRE), "listed in the controls");
    }

    @Test
    void theAnchorKeyAtTheHelmDropsTheAnchor() {
        ShipEntity ship = board();
        assertFalse(ship.isAnchored());
        // click simulates one press of the bound key, and the ship reacts on the next tick.
        KeyMapping.click(ShipKeys.ANCHOR.getKey());
        host.tick(1);
        assertTrue(ship.isAnchored());
    }

    @Test
    void theAnchorKeyAshoreDoesNothingLater() {
        // The press comes before boarding; the ticks after boarding check that it is not carried
        // over to the ship.
        KeyMapping.click(ShipKeys.ANCHOR.getKey());
        host.tick(1);
        ShipEntity ship = board();
        host.tick(2);
        assertFalse(ship.isAnchored(), "a press away from a ship is dropped");
    }

    @Test
    void theShipHudShowsHullSailsSpeedAndCannons() {
        // Picks the first ship type with cannons, so the Cannons, Port and Starboard lines exist.
        // A fresh ship shows full hull, for example Hull 40/40 when maxHull is 40.
        ShipType type = java.util.Arrays.stream(ShipType.values()).filter(t -> t.cannonsPerSide() > 0).findFirst().orElseThrow();
        board(type);
        clearOutput();
        host.tick(3);
        String hud = said();
        for (String line : List.of("[hud] Hull " + type.maxHull() + "/" + type.maxHull(), "[hud] Sails",
                "[hud] 0 knots", "[hud] Cannons", "[hud] Port", "[hud] Starboard"))
            assertTrue(hud.contains(line), line + " in " + hud);
        // Once the player is ashore, the HUD lines must stop within three ticks.
        player().m_8127_();
        clearOutput();
        host.tick(3);
        assertFalse(said().contains("[hud] Hull"), "no HUD ashore");
    }

    @Test
    void anAcceptedRequestIsTrackedOnTheClientUntilLogout() throws Exception {
        TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level());
        npc.m_7678_(player().m_20185_() + 2, player().m_20186_(), player().m_20189_(), 0, 0);
        // The offer is a tag with Type fish, Count 3 and a long Reward of 5000; before any
        // interaction the tracker shows it as an OFFER marker.
        npc.setup(Kind.TOURIST, 0, "test:sabaody", npc.m_20183_(), npc.m_20183_(), null, List.of());
        CompoundTag offer = new CompoundTag();
        offer.m_128359_("Type", "fish");
        offer.m_128405_("Count", 3);
        offer.m_128356_("Reward", 5000L);
        npc.setRequest(offer);
        level().m_7967_(npc);
        assertEquals(ClientQuestTracker.MarkerType.OFFER, ClientQuestTracker.getMarker(npc));
        // Two interactions are needed before the tracker reports an active quest and the marker
        // turns IN_PROGRESS.
        player().m_36157_(npc, InteractionHand.MAIN_HAND);
        player().m_36157_(npc, InteractionHand.MAIN_HAND);
        assertTrue(ClientQuestTracker.hasActiveLifeQuest(), said());
        assertEquals(ClientQuestTracker.MarkerType.IN_PROGRESS, ClientQuestTracker.getMarker(npc));
        // Stopping the host logs the client out, which must clear the tracker.
        host.stop();
        try {
            assertFalse(ClientQuestTracker.hasActiveLifeQuest(), "cleared on logout");
        } finally {
            // Whatever the assert's outcome, a fresh host boots in a new temp world and
            // noCinematics is reapplied, so later tests still have a running game. Output lines go
            // into the shared out list under its lock.
            host = Host.boot(Files.createTempDirectory("rtl-world"), line -> { synchronized (out) { out.add(line); } });
            noCinematics();
        }
    }

    @Test
    void devKeyRequestPressesAKeyBinding() throws Exception {
        // The dev tools act only outside production.
        FMLEnvironment.production = false;
        mc.gameDirectory = Files.createTempDirectory("rtl-client").toFile();
        ShipEntity ship = board();
        Path request = mc.gameDirectory.toPath().resolve("rtl_key.request");
        // The file names one key mapping. Within 12 ticks it must be consumed and deleted, and the
        // named key pressed, which anchors the ship.
        Files.writeString(request, "key.roadtolaughtale.anchor");
        host.tick(12);
        assertFalse(Files.exists(request), "request taken");
        assertTrue(ship.isAnchored());
    }

    @Test
    void devSoundLogWritesTheModsSounds() throws Exception {
        FMLEnvironment.production = false;
        mc.gameDirectory = Files.createTempDirectory("rtl-client").toFile();
        host.tick(1);
        player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(RTLItems.ONE_PIECE.get()));
        // Using the item plays the mod's sounds; in dev mode they are written to rtl_sounds.log,
        // which must contain a voice. entry.
        player().useItem(InteractionHand.MAIN_HAND);
        Path log = mc.gameDirectory.toPath().resolve("rtl_sounds.log");
        // Polls tick by tick, for up to 600 ticks, until the log appears.
        for (int i = 0; i < 600 && !Files.exists(log); i++) host.tick(1); // Roger's laugh waits for the line being spoken
        assertTrue(Files.exists(log) && Files.readString(log).contains(" voice."), "logged");
    }
}
