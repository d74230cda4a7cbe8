/*
 * Exercises the mod's compatibility paths with Valkyrien Skies absent: unknown places, a shipyard
 * limited to entity ships, captain devil fruits, marine guard targeting and which explosions break
 * blocks. Cinematics are switched off once for the whole class. Before each test a stone floor is
 * laid around the player, every other entity within 60 blocks is removed and any open screen is
 * closed. Mobs come from the spawn helper unplaced in the level, so each test configures them
 * before adding them.
 */
package xyz.sysaro.roadtolaughtale.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityExplosion;
import xyz.pixelatedw.mineminenomi.data.entity.devilfruit.DevilFruitCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.client.ShipyardScreen;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.entities.FrankyEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/** Compatibility with the other mods, run without them: Valkyrien Skies absent; Mine Mine no Mi through its stand-in. */
class CompatJobsTest extends GameTest {

    @BeforeAll
    void noCinematics() {
        host.server.m_129900_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        run("/rtlcine stop");
        host.tick(2);
    }

    /** A stone floor around the player, nobody else about. */
    @BeforeEach
    void stage() {
        BlockPos base = player().m_20183_().m_7495_();
        // A 33 by 33 square, 16 blocks each way, at the height of base.
        for (int dx = -16; dx <= 16; dx++)
            for (int dz = -16; dz <= 16; dz++) level().m_7731_(base.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
        // Removes every entity except the player within 60 blocks, so targets and counts only see
        // what the test spawns.
        for (Entity e : level().m_6443_(Entity.class, player().m_20191_().m_82400_(60), e -> e != player())) e.m_146870_();
        // Clearing the screen lets the shipyard check read a screen this test opened.
        Minecraft.getInstance().m_91152_(null);
    }

    /**
     * Creates a mob at offset dx, dz from the player at the player's height without adding it to
     * the level; callers add it after any setup.
     */
    private <T extends Mob> T spawn(EntityType<T> type, double dx, double dz) {
        T mob = type.m_20615_(level());
        mob.m_7678_(player().m_20185_() + dx, player().m_20186_(), player().m_20189_() + dz, 0, 0);
        mob.m_21557_(true);
        return mob;
    }

    /**
     * Captains stand dx along x and 10 along z, and the variant is set before adding so the
     * captain spawns as that variant.
     */
    private CaptainEntity captain(CaptainEntity.Variant variant, double dx) {
        CaptainEntity captain = spawn(RTLEntities.CAPTAIN.get(), dx, 10);
        captain.setVariant(variant);
        level().m_7967_(captain);
        return captain;
    }

    @Test
    void withoutOmpItsPlacesAreUnknown() {
        String said = run("/roadtolaughtale tp new_marineford");
        assertTrue(said.contains("Ile inconnue : new_marineford"), "no catalog, no canonical fallback either: " + said);
    }

    @Test
    void withoutValkyrienSkiesFrankyBuildsNoBlockShip() {
        FrankyEntity franky = spawn(RTLEntities.FRANKY.get(), 2, 0);
        level().m_7967_(franky);
        // Interacting with Franky opens the shipyard; the button list has the plain build button
        // but lacks the block build one.
        player().m_36157_(franky, InteractionHand.MAIN_HAND);
        host.tick(2);
        assertInstanceOf(ShipyardScreen.class, Minecraft.getInstance().f_91080_);
        List<String> buttons = Minecraft.getInstance().f_91080_.getWidgets().stream().map(w -> w.getMessage().getString()).toList();
        assertTrue(buttons.contains("Build") && !buttons.contains("Build in Blocks"), buttons.toString());
        clearOutput();
        // Orders go straight to the server: with the block flag true nothing is said, with it
        // false there is a reply, so the server refuses block ships and not only the screen.
        ShipNetwork.sendToServer(new ShipNetwork.BuildShip(franky.m_19879_(), ShipType.values()[0].getId(), true));
        assertEquals("", said(), "a block order is ignored, nothing taken");
        ShipNetwork.sendToServer(new ShipNetwork.BuildShip(franky.m_19879_(), ShipType.values()[0].getId(), false));
        assertNotEquals("", said(), "an entity ship order is answered");
    }

    @Test
    void captainsFightWithTheirBaseModFruit() {
        CaptainEntity buggy = captain(CaptainEntity.Variant.BUGGY, -3), kaido = captain(CaptainEntity.Variant.KAIDO, 3);
        // Five ticks let the captains receive their fruits: Buggy has one, Kaido has none.
        host.tick(5);
        assertTrue(DevilFruitCapability.get(buggy).orElseThrow().hasAnyDevilFruit(), "Bara Bara no Mi");
        assertFalse(DevilFruitCapability.get(kaido).orElseThrow().hasAnyDevilFruit(), "no fruit item in the base mod");
    }

    @Test
    void aMarineGuardJoinsTheMarinesAndHuntsOnlyWantedPirates() {
        run("/roadtolaughtale deed pirate");
        TownsfolkEntity guard = spawn(LifeRegistry.TOWNSFOLK.get(), 6, 0);
        // A marine guard with this base must join the Marine faction within 45 ticks and leave a
        // pirate with no bounty alone.
        guard.setup(Kind.MARINE, 0, "test:marine_base", guard.m_20183_(), guard.m_20183_(), null, List.of());
        level().m_7967_(guard);
        host.tick(45);
        assertTrue(EntityStatsCapability.get(guard).orElseThrow().isMarine(), "Marine faction");
        assertNull(guard.threat(), "a pirate under 1 000 000 is spared");
        // Raising the bounty to 2 000 000, above the 1 000 000 line, makes the guard pick the
        // player as his threat within 21 ticks.
        EntityStatsCapability.get(player()).orElseThrow().setBounty(2_000_000L);
        host.tick(21);
        assertSame(player(), guard.threat());
    }

    @Test
    void captainTechniquesKeepTheSceneryOthersBreakIt() {
        BlockPos wall = player().m_20183_().m_7918_(8, 1, 8);
        level().m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
        CaptainEntity captain = captain(CaptainEntity.Variant.BUGGY, 8);
        // The same radius-2 explosion at the wall's centre keeps the block when a captain causes
        // it and clears it when another mob does; the empty subclass body lets the test build the
        // explosion directly.
        new AbilityExplosion(level(), captain, wall.m_123341_() + 0.5, wall.m_123342_() + 0.5, wall.m_123343_() + 0.5, 2) {}.doExplosion();
        assertTrue(level().m_8055_(wall).m_60713_(Blocks.f_50069_), "kept");
        Mob other = spawn(RTLEntities.FRANKY.get(), 8, 10);
        level().m_7967_(other);
        new AbilityExplosion(level(), other, wall.m_123341_() + 0.5, wall.m_123342_() + 0.5, wall.m_123343_() + 0.5, 2) {}.doExplosion();
        assertTrue(level().m_8055_(wall).m_60795_(), "broken");
    }
}
