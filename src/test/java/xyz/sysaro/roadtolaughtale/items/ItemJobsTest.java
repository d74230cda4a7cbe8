/*
 * Uses each legendary item as a player would, on a floor rebuilt before every test. stage resets
 * position, facing, health, effects, equipment, inventory and the listed items' cooldowns, so one
 * test's cooldown or damage does not leak into the next. Targets are agents or guardians placed
 * with mob's south/east offsets and left standing still. use clears output before acting, and
 * tests then read health, effects, tags and cooldowns.
 */
package xyz.sysaro.roadtolaughtale.items;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.cinematic.CinematicGameRules;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/** The legendary items, dials and ancient weapons, used as a player does. */
class ItemJobsTest extends GameTest {

    /** No opening cinematic: the player stays in the overworld. */
    @BeforeAll
    void noCinematics() {
        host.server.m_129900_().m_46170_(CinematicGameRules.CINEMATICS).m_46246_(false, host.server);
        run("/rtlcine stop");
        host.tick(2);
    }

    /** A fresh survival player on a stone floor, looking south, nothing in hand, no mobs around. */
    @BeforeEach
    void stage() {
        ServerPlayer p = player();
        BlockPos base = level().m_220360_().m_7495_();
        // Centres the player on column 0,0, one block above the base, and the next line removes
        // any motion left from earlier tests.
        p.m_8999_(level(), 0.5, base.m_123342_() + 1, 0.5, 0, 0);
        p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        // The floor spans x -12 to 12 but z -12 to 40, because targets stand up to 30 blocks south
        // and must stay on stone.
        for (int dx = -12; dx <= 12; dx++)
            for (int dz = -12; dz <= 40; dz++) level().m_7731_(base.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
        // Discards every other entity within 90 blocks, farther out than any placed target.
        for (Entity e : level().m_6443_(Entity.class, p.m_20191_().m_82400_(90), e -> e != p)) e.m_146870_();
        p.m_21219_();
        // Later checks measure from this full health, for example the dial's charge leaving 16 of
        // 20.
        p.m_21153_(p.m_21233_());
        p.m_20260_(false);
        p.m_146922_(0);
        p.m_146926_(0);
        for (EquipmentSlot slot : EquipmentSlot.values()) p.m_8061_(slot, ItemStack.EMPTY);
        p.m_150109_().m_6211_();
        // Clears the cooldowns of the seven listed items so no use is blocked by an earlier test.
        for (var item : java.util.List.of(RTLItems.ONE_PIECE, RTLItems.ROGER_SWORD, RTLItems.IMPACT_DIAL, RTLItems.BREATH_DIAL,
                RTLItems.PLUTON_BLUEPRINT, RTLItems.URANUS_CORE, RTLItems.BUBBLY_CORAL)) p.m_36335_().m_41527_(item.get());
    }

    /**
     * Returns the same stack it handed to the hand, so tests can read tags written on it during
     * use.
     */
    private ItemStack hold(Item item) {
        ItemStack stack = new ItemStack(item);
        player().m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    /** A mob of that type standing still {@code dz} blocks south of the player ({@code dx} east). */
    private <T extends Mob> T mob(EntityType<T> type, double dx, double dz) {
        // Places the mob at the player's height, offset by dx and dz, with yaw and pitch 0. The
        // flag set next keeps it still, so distances stay as placed.
        T mob = type.m_20615_(level());
        mob.m_7678_(player().m_20185_() + dx, player().m_20186_(), player().m_20189_() + dz, 0, 0);
        mob.m_21557_(true);
        level().m_7967_(mob);
        return mob;
    }

    /** A masked CP9 agent (70 health, no boss cap). */
    private Cp9Entity agent(double dx, double dz) {
        Cp9Entity agent = mob(RTLEntities.CP9_AGENT.get(), dx, dz);
        agent.setupMasked(Cp9Entity.Variant.KALIFA);
        return agent;
    }

    private String use() {
        clearOutput();
        player().useItem(InteractionHand.MAIN_HAND);
        return said();
    }

    @Test
    void onePieceCrownsItsHolderAndCowsTheEnemies() {
        ItemStack piece = hold(RTLItems.ONE_PIECE.get());
        host.tick(2);
        // Two ticks let the held stack's inventory tick run, which is when RTLRevealed must
        // appear. The null check stops a missing tag from throwing.
        assertTrue(piece.m_41783_() != null && piece.m_41783_().m_128471_("RTLRevealed"), "first inventory tick reveals it");
        Cp9Entity agent = agent(0, 6);
        String said = use();
        // 5 564 800 000 is beyond int range, so the bounty is compared with a long literal.
        assertTrue(said.contains("Player has found the One Piece! Bounty: 5 564 800 000"), said);
        assertTrue(EntityStatsCapability.get(player()).orElseThrow().getBounty() >= 5_564_800_000L);
        assertTrue(player().m_21023_(MobEffects.f_19621_) && player().m_21023_(MobEffects.f_19600_));
        // From 70 health, 25 damage leaves 45, below the 50 checked.
        assertTrue(agent.m_21223_() < 50, "a big enemy takes 25: " + agent.m_21223_());
        assertTrue(agent.m_21023_(MobEffects.f_19613_));
        assertTrue(player().m_36335_().m_41519_(piece.m_41720_()), "60 s cooldown");
    }

    @Test
    void rogerSwordReleasedAfterAFullChargeCutsKamusari() {
        ItemStack sword = hold(RTLItems.ROGER_SWORD.get());
        Cp9Entity near = agent(0, 6), far = agent(0, 17), aside = agent(6, 6);
        // Starts charging; a release after 16 ticks counts as a full charge, while the 8-tick
        // release in the next test does not.
        use();
        host.tick(16);
        clearOutput();
        player().m_21253_();
        assertTrue(said().contains("[actionbar] Kamusari!"), said());
        assertTrue(near.m_21223_() < 40 && far.m_21223_() < 40, "34 each along the line ");
        assertEquals(70, aside.m_21223_(), 0.01, "off the line");
        assertTrue(player().m_36335_().m_41519_(sword.m_41720_()));
    }

    @Test
    void rogerSwordReleasedTooSoonDoesNothing() {
        ItemStack sword = hold(RTLItems.ROGER_SWORD.get());
        Cp9Entity near = agent(0, 5);
        use();
        // Eight ticks of charge are too few: no damage and no cooldown.
        host.tick(8);
        player().m_21253_();
        assertEquals(70, near.m_21223_(), 0.01);
        assertFalse(player().m_36335_().m_41519_(sword.m_41720_()));
    }

    @Test
    void legendaryArmourGuardsItsWearer() {
        ServerPlayer p = player();
        p.m_8061_(EquipmentSlot.HEAD, new ItemStack(RTLItems.STRAW_HAT.get()));
        p.m_8061_(EquipmentSlot.CHEST, new ItemStack(RTLItems.PIRATE_KING_COAT.get()));
        // not a Marine: Marines spare players under 1M bounty
        Mob attacker = mob(RTLEntities.PONEGLYPH_GUARDIAN.get(), 0, 4), idle = mob(RTLEntities.PONEGLYPH_GUARDIAN.get(), 3, 0);
        attacker.m_6710_(p);
        // 5 of 20 health is under half, as the coat's regeneration needs. The 41 ticks give the
        // armour effects time to apply.
        p.m_21153_(5);
        host.tick(41);
        assertTrue(p.m_21023_(MobEffects.f_19621_), "straw hat: luck");
        assertTrue(p.m_21023_(MobEffects.f_19607_) && p.m_21023_(MobEffects.f_19606_), "coat: fire resistance, resistance");
        assertTrue(p.m_21023_(MobEffects.f_19605_), "coat: regeneration under half health");
        assertTrue(attacker.m_21023_(MobEffects.f_19613_) && attacker.m_21023_(MobEffects.f_19597_), "the attacker is weakened");
        assertFalse(idle.m_21023_(MobEffects.f_19613_), "a mob not after the wearer is left alone");
    }

    @Test
    void vivreCardBindsThenPointsToItsTarget() {
        hold(RTLItems.VIVRE_CARD.get());
        Cp9Entity agent = agent(20, 0);
        clearOutput();
        player().m_36157_(agent, InteractionHand.MAIN_HAND);
        assertTrue(said().contains("[actionbar] The Vivre Card is now bound to"), said());
        // The agent stands 20 blocks east, so the card names that distance and direction.
        assertTrue(use().contains("points 20 blocks east"), said());
        // At 10 health the card switches to its burning message; once the agent is discarded it
        // reports that the target lies still.
        agent.m_21153_(10);
        assertTrue(use().contains("is burning! 20 blocks east"), said());
        agent.m_146870_();
        assertTrue(use().contains("lies still"), said());
    }

    @Test
    void unboundVivreCardSaysSo() {
        hold(RTLItems.VIVRE_CARD.get());
        assertTrue(use().contains("[actionbar] This Vivre Card is not bound to anyone."), said());
    }

    @Test
    void impactDialChargedBySneakingReleasesABlast() {
        ItemStack dial = hold(RTLItems.IMPACT_DIAL.get());
        Cp9Entity front = agent(0, 4), behind = agent(0, -4);
        player().m_20260_(true);
        // Using the dial while sneaking charges it and costs the holder 4 health, from 20 to 16.
        assertTrue(use().contains("absorbed the blow"), said());
        assertTrue(dial.m_41783_().m_128471_("Charged"));
        assertEquals(16, player().m_21223_(), 0.01, "charging costs 4");
        player().m_20260_(false);
        assertTrue(use().contains("[actionbar] Impact!"), said());
        // 70 minus 26 leaves 44, under 50, for the agent 4 blocks south. The agent 4 blocks north
        // is outside the cone.
        assertTrue(front.m_21223_() < 50, "26 in the cone: " + front.m_21223_());
        assertEquals(70, behind.m_21223_(), 0.01);
        assertFalse(dial.m_41783_().m_128471_("Charged"));
        assertTrue(player().m_36335_().m_41519_(dial.m_41720_()));
    }

    @Test
    void unchargedImpactDialOnlyHints() {
        ItemStack dial = hold(RTLItems.IMPACT_DIAL.get());
        Cp9Entity front = agent(0, 4);
        assertTrue(use().contains("[actionbar] Sneak and use the dial to charge it"), said());
        assertFalse(dial.m_41783_().m_128471_("Charged"));
        assertEquals(70, front.m_21223_(), 0.01);
    }

    @Test
    void breathDialDashesThePlayer() {
        hold(RTLItems.BREATH_DIAL.get());
        use();
        // Facing south with yaw 0, a south component above 1 means the player dashed forward.
        assertTrue(player().m_20184_().f_82481_ > 1.0, "dashed south: " + player().m_20184_());
        assertTrue(player().m_36335_().m_41519_(RTLItems.BREATH_DIAL.get()));
    }

    @Test
    void breathDialPushesTheRiddenShipInstead() {
        hold(RTLItems.BREATH_DIAL.get());
        ShipEntity ship = RTLEntities.SHIPS.get(ShipType.values()[0]).get().m_20615_(level());
        ship.m_7678_(player().m_20185_(), player().m_20186_(), player().m_20189_(), 0, 0);
        level().m_7967_(ship);
        // Mounts the player on the ship so the dial is used while riding.
        player().m_7998_(ship, true);
        use();
        assertTrue(ship.m_20184_().f_82481_ > 1.0, "ship pushed forward: " + ship.m_20184_());
        assertTrue(Math.abs(player().m_20184_().f_82481_) < 0.5, "the rider itself is not thrown");
        // Dismounts at the end because stage does not, so later tests start on foot.
        player().m_8127_();
    }

    @Test
    void plutonBlastsWhatTheBeamHits() {
        hold(RTLItems.PLUTON_BLUEPRINT.get());
        Cp9Entity target = agent(0, 30);
        ShipEntity enemyShip = RTLEntities.SHIPS.get(ShipType.values()[0]).get().m_20615_(level());
        enemyShip.m_7678_(player().m_20185_() + 3, player().m_20186_(), player().m_20189_() + 30, 0, 0);
        // A random owner makes the ship a rival's rather than the player's.
        enemyShip.setOwner(java.util.UUID.randomUUID(), "Rival");
        level().m_7967_(enemyShip);
        float hull = enemyShip.getHull();
        assertTrue(use().contains("[actionbar] Pluton fires!"), said());
        assertFalse(target.m_6084_(), "110 damage where the beam stops");
        // The expected hull is the old value minus 150, floored at 0; a hull of 120 would be
        // expected to read 0.
        assertEquals(Math.max(0, hull - 150), enemyShip.getHull(), 0.01, "heavy ship damage");
        assertTrue(player().m_36335_().m_41519_(RTLItems.PLUTON_BLUEPRINT.get()));
    }

    @Test
    void uranusCoreStrikesWhereThePlayerLooks() {
        hold(RTLItems.URANUS_CORE.get());
        // Pitch 90 looks straight down, so the strike lands around the player.
        player().m_146926_(90);
        Cp9Entity agent = agent(4, 4);
        assertTrue(use().contains("[actionbar] Uranus strikes from the sky!"), said());
        AABB around = player().m_20191_().m_82400_(12);
        // Exactly six bolts within 12 blocks of the player. The agent at 4 east and 4 south stands
        // inside the damage box.
        assertEquals(6, level().m_6443_(LightningBolt.class, around, e -> true).size());
        assertFalse(agent.m_6084_(), "75 damage in the box");
        // 20 is the full health stage restored, so nothing from the strike hurt the user.
        assertEquals(20, player().m_21223_(), 0.01, "the user is spared");
    }

    @Test
    void bubblyCoralWrapsThePlayerInAir() {
        ItemStack coral = new ItemStack(RTLItems.BUBBLY_CORAL.get(), 3);
        player().m_21008_(InteractionHand.MAIN_HAND, coral);
        assertTrue(use().contains("A bubble of air surrounds you."), said());
        // Both effects must last exactly 6000 ticks, since no tick runs between the use and the
        // check.
        assertEquals(6000, player().m_21124_(MobEffects.f_19608_).m_19557_());
        assertEquals(6000, player().m_21124_(MobEffects.f_19592_).m_19557_());
        // The stack of 3 drops to 2, so each use consumes one coral.
        assertEquals(2, player().m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }
}
