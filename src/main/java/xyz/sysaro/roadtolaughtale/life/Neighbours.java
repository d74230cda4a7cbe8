package xyz.sysaro.roadtolaughtale.life;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.world.FactionWar;

/**
 * Town life that notices its neighbours: when a mineminenomi mob comes near a
 * townsperson close to a player, the folk <b>react in character</b> — a spoken line,
 * a look, and something to do. Which mob belongs to which side is read from the
 * faction data, with name-based fallbacks for traders, trainers and animals.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Neighbours {

    private Neighbours() {}

    private static final String TAG_NEXT = "RoadToLaughTaleReactAt";
    /**
     * Counted in game ticks: 600 ticks at 20 per second is 30 s. A random 0–199 ticks is added
     * when the cooldown is set, so the real gap is 30–40 s.
     */
    private static final long COOLDOWN = 600;   // per townsperson: 30 s between reactions
    private static final double SEE = 9.0D;

    public enum Who { MARINE, PIRATE, TRADER, TRAINER, ANIMAL }

    /** Classifies an entity type's side by its registry id, or null for neutral mobs. */
    @Nullable
    public static Who who(@Nullable ResourceLocation type) {
        // Only mineminenomi ids are classified; null and every other namespace count as neutral.
        if (type == null || !"mineminenomi".equals(type.m_135827_())) return null;
        String p = type.m_135815_();
        // Trader and trainer checks run before the faction lookup, so a trader id keeps TRADER
        // even if it has a faction.
        if (p.contains("trader") || p.equals("barkeeper")) return Who.TRADER;
        if (p.contains("trainer")) return Who.TRAINER;
        // Ids with a faction take its side; the rest fall back to the animal list below.
        FactionWar.Side side = FactionWar.sideOf(type);
        // ORDER maps to MARINE; any other non-null side counts as PIRATE.
        if (side != null) return side == FactionWar.Side.ORDER ? Who.MARINE : Who.PIRATE;
        // Matching is by substring, so any id that merely contains one of these words counts as an
        // animal.
        if (p.contains("dugong") || p.contains("lapahn") || p.contains("den_den")
                || p.contains("duck") || p.contains("yagara") || p.contains("sea_cow")
                || p.contains("walkie") || p.contains("gori")
                || p.contains("humandrill") || p.contains("bananawani")) {
            return Who.ANIMAL;
        }
        return null;
    }

    /** The line key for this side, tuned to the person and the place. */
    private static String line(TownsfolkEntity npc, Who who) {
        boolean haven = npc.culture() == Culture.PIRATE_HAVEN;
        return switch (who) {
            case MARINE -> haven ? "marine.haven" : "marine";
            case PIRATE -> haven ? "pirate.haven"
                    : (npc.isFighter() ? "pirate.guard" : "pirate");
            case TRADER -> npc.kind().isMerchant() ? "trader.rival" : "trader";
            case TRAINER -> "trainer";
            case ANIMAL -> "animal";
        };
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Runs once every 40 ticks per player, at offset 9.
        if (player.f_19797_ % 40 != 9 || player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        if (!RTLGameRules.bool(level, RTLGameRules.ISLAND_ARRIVALS, true)) return;

        List<TownsfolkEntity> folk = level.m_45976_(TownsfolkEntity.class,
                player.m_20191_().m_82377_(28.0, 10.0, 28.0));
        if (folk.isEmpty()) return;
        long now = level.m_46467_();
        int reacted = 0;
        for (TownsfolkEntity npc : folk) {
            // The budget applies to each player's check, so two players near one town can trigger
            // up to 6 reactions.
            if (reacted >= 3) break; // server budget: at most 3 reactions per check
            if (!npc.m_6084_() || npc.m_5803_()) continue;
            // A missing tag reads as zero, so folk who have never reacted are eligible.
            if (npc.getPersistentData().m_128454_(TAG_NEXT) > now) continue;
            if (npc.threat() != null || npc.m_7962_() != null) continue; // already busy
            // nearest classified neighbour in the buffer
            LivingEntity nearest = null;
            Who nearestWho = null;
            for (LivingEntity other : level.m_6443_(LivingEntity.class,
                    npc.m_20191_().m_82377_(SEE, 4.0, SEE),
                    e -> e.m_6084_() && !(e instanceof TownsfolkEntity))) {
                Who w = who(ForgeRegistries.ENTITY_TYPES.getKey(other.m_6095_()));
                if (w == null || !npc.m_142582_(other)) continue;
                // On equal distance, the first entity found is kept.
                if (nearest == null || other.m_20280_(npc) < nearest.m_20280_(npc)) {
                    nearest = other;
                    nearestWho = w;
                }
            }
            if (nearest == null) continue;
            reacting(level, npc, nearest, nearestWho);
            // The cooldown is only set after a reaction; folk with no neighbour are checked again
            // on the next pass.
            npc.getPersistentData().m_128356_(TAG_NEXT, now + COOLDOWN + level.f_46441_.m_188503_(200));
            reacted++;
        }
    }

    /** Acts out one reaction: the line, a look, and something to do. */
    private static void reacting(ServerLevel level, TownsfolkEntity npc, LivingEntity seen,
                                 Who who) {
        String lineKey = line(npc, who);
        npc.m_21563_().m_24960_(seen, 30.0F, 30.0F);
        npc.say(Component.m_237115_("roadtolaughtale.react." + lineKey + "."
                + level.f_46441_.m_188503_(3)), 90);

        // The other mob looks back — but only if it isn't after a target already.
        if (seen instanceof Mob mob && mob.m_5448_() == null) {
            mob.m_21563_().m_24960_(npc, 30.0F, 30.0F);
        }

        // The switch is on the line key rather than on Who, so "marine.haven" and "pirate.guard"
        // fall through to the default action.
        switch (lineKey) {
            case "marine", "pirate.haven", "trainer" ->
                    { npc.m_21573_().m_26573_(); npc.setAction(6, 40); }
            case "pirate" -> {
                // walk away from them
                Vec3 away = npc.m_20182_().m_82546_(seen.m_20182_());
                Vec3 flat = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
                // A neighbour straight above or below gives a near-zero flat vector that cannot be
                // normalised, so +x is used instead.
                Vec3 dir = flat.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : flat.m_82541_();
                // The walk target is 10 blocks away along that direction, at the same height.
                npc.m_21573_().m_26519_(npc.m_20185_() + dir.f_82479_ * 10.0,
                        npc.m_20186_(), npc.m_20189_() + dir.f_82481_ * 10.0, 1.25D);
                level.m_8767_(ParticleTypes.f_123792_, npc.m_20185_(),
                        npc.m_20186_() + npc.m_20206_() + 0.2, npc.m_20189_(), 2, 0.2, 0.1, 0.2, 0.0);
            }
            case "animal" -> {
                // particles above the animal
                level.m_8767_(ParticleTypes.f_123750_, seen.m_20185_(),
                        seen.m_20186_() + seen.m_20206_() + 0.3, seen.m_20189_(), 3, 0.3, 0.2, 0.3, 0.0);
            }
            case "trader", "trader.rival" -> {
                npc.m_21573_().m_5624_(seen, 0.9D); // go "talk" to them
                npc.setAction(1, 60);
            }
            default -> npc.setAction(1, 50);
        }
    }
}
