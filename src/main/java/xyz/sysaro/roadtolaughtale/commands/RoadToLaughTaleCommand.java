/*
 * Registers the /roadtolaughtale command tree, mirrored under the /rtl alias, and carries out each
 * of its branches. register builds every branch onto one root literal and then hands the finished
 * tree to the dispatcher. Each branch either runs inline or calls one of the private static
 * handlers below, passing the source and, in most cases, a target player that defaults to the
 * source's own player. Handlers reply through say (gray chat) or report failures through the
 * source's m_81352_. Most return 1 when something was done and 0 otherwise, and that value becomes
 * the command result. Apart from four constant suggestion providers and one tag name, the class
 * keeps no state: all progress, world and campaign data is read or changed through the mod's other
 * classes.
 */
package xyz.sysaro.roadtolaughtale.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemFishedEvent;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.CampaignQuests;
import xyz.sysaro.roadtolaughtale.campaign.NpcRole;
import xyz.sysaro.roadtolaughtale.campaign.NpcSpawner;
import xyz.sysaro.roadtolaughtale.campaign.SideQuests;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.CampaignWorldData;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.fx.VfxDemo;
import xyz.sysaro.roadtolaughtale.handlers.WorldGovernmentHandler;
import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.Settlements;
import xyz.sysaro.roadtolaughtale.life.Tales;
import xyz.sysaro.roadtolaughtale.life.TownRaids;
import xyz.sysaro.roadtolaughtale.life.TownWorks;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.news.DenDen;
import xyz.sysaro.roadtolaughtale.news.Rivals;
import xyz.sysaro.roadtolaughtale.news.WorldPulse;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.AnimeIslands;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.sysaro.roadtolaughtale.world.Diplomacy;
import xyz.sysaro.roadtolaughtale.world.Egghead;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.Forms;
import xyz.sysaro.roadtolaughtale.world.Haki;
import xyz.sysaro.roadtolaughtale.world.IslandArrivals;
import xyz.sysaro.roadtolaughtale.world.IslandDeeds;
import xyz.sysaro.roadtolaughtale.world.IslandStories;
import xyz.sysaro.roadtolaughtale.world.LaughTale;
import xyz.sysaro.roadtolaughtale.world.MaryGeoise;
import xyz.sysaro.roadtolaughtale.world.MiniBosses;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.Techniques;
import xyz.sysaro.roadtolaughtale.world.Territories;
import xyz.sysaro.roadtolaughtale.world.Vendetta;
import xyz.sysaro.roadtolaughtale.world.WorldEra;
import xyz.sysaro.roadtolaughtale.world.features.OharaLayout;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.ShrineBuilder;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout;
import xyz.sysaro.roadtolaughtale.world.features.StoryPlan;

public final class RoadToLaughTaleCommand {

    /**
     * Suggests every RoadPoneglyph id for the road-id arguments of grant road and shrine. The ids
     * are streamed from RoadPoneglyph.ALL on each request, so the list always follows whatever
     * that array holds.
     */
    private static final SuggestionProvider<CommandSourceStack> ROAD_IDS = (ctx, b) ->
            SharedSuggestionProvider.m_82981_(Arrays.stream(RoadPoneglyph.ALL).map(RoadPoneglyph::getId), b);
    /**
     * Works like ROAD_IDS but for the lore poneglyphs, and only grant lore uses it.
     */
    private static final SuggestionProvider<CommandSourceStack> LORE_IDS = (ctx, b) ->
            SharedSuggestionProvider.m_82981_(Arrays.stream(LorePoneglyph.ALL).map(LorePoneglyph::getId), b);
    /**
     * Builds the suggestion list for tp afresh on every request, in a fixed order: story islands,
     * the three named specials, road poneglyph ids, then anime islands and ompworld places. Only
     * the last two groups are checked against entries already in the list, so an anime island or
     * place that shares an id with an earlier entry is suggested once. The suggestions are hints
     * only: teleportTo also accepts ids that are not listed here, such as fishman_island and
     * white_sea.
     */
    private static final SuggestionProvider<CommandSourceStack> ISLAND_IDS = (ctx, b) -> {
        List<String> ids = new ArrayList<>();
        for (StoryIsland story : StoryIsland.ALL) ids.add(story.getId());
        // These three ids each have their own branch in teleportTo rather than coming from a
        // registry.
        ids.add("ohara");
        ids.add("mary_geoise");
        ids.add("dive_site");
        for (RoadPoneglyph road : RoadPoneglyph.ALL) ids.add(road.getId());
        for (String isle : AnimeIslands.ids()) if (!ids.contains(isle)) ids.add(isle);
        for (OmpWorldCompat.Place place : OmpWorldCompat.places())
            if (!ids.contains(place.id())) ids.add(place.id());
        return SharedSuggestionProvider.m_82970_(ids, b);
    };
    /**
     * Offers every NpcRole id plus 'franky', which npcSpawn accepts even when NpcRole.byId finds
     * nothing for it.
     */
    private static final SuggestionProvider<CommandSourceStack> NPC_ROLES = (ctx, b) -> {
        List<String> ids = new ArrayList<>();
        for (NpcRole role : NpcRole.ALL) ids.add(role.getId());
        ids.add("franky");
        return SharedSuggestionProvider.m_82970_(ids, b);
    };
    /**
     * Persistent-data key that reset removes alongside the 'roadtolaughtale' compound, so a reset
     * also drops this island state.
     */
    private static final String TAG_ISLAND_STORY = "RoadToLaughTaleIslands";

    /**
     * Private constructor: the class only offers static members.
     */
    private RoadToLaughTaleCommand() { }

    /**
     * Builds the whole tree on one root before anything is registered, so every branch, including
     * those added by OceanCommand.addTo, is in place when the dispatcher receives it. Branches
     * that take an optional player follow one pattern: the bare literal runs the handler on the
     * source's own player, and the nested 'player' argument runs the same handler on the entity
     * resolved by EntityArgument.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate sits on the root, so it gates every subcommand at once; the rtl
        // alias repeats the same check on its own literal.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("roadtolaughtale")
                .requires(source -> source.m_6761_(2));

        // progress, like the other player-optional branches below, reports on the caller when no
        // player is named.
        root.then(Commands.m_82127_("progress")
                .executes(ctx -> progress(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> progress(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // grant has three leaves: one road stele by id, one lore stele by id, or all of both. Each
        // id is a single word that the handler matches ignoring case, so an unknown id fails only
        // when the command runs, not while it is parsed.
        root.then(Commands.m_82127_("grant")
                .then(Commands.m_82127_("road")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(ROAD_IDS)
                                .executes(ctx -> grantRoad(ctx.getSource(), ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "id")))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> grantRoad(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                StringArgumentType.getString(ctx, "id"))))))
                .then(Commands.m_82127_("lore")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(LORE_IDS)
                                .executes(ctx -> grantLore(ctx.getSource(), ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "id")))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> grantLore(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                StringArgumentType.getString(ctx, "id"))))))
                .then(Commands.m_82127_("all")
                        .executes(ctx -> grantAll(ctx.getSource(), ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> grantAll(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))));

        // hunt and bustercall ask WorldGovernmentHandler to act on the named player at once; the
        // handlers below turn each outcome into a message.
        root.then(Commands.m_82127_("hunt")
                .executes(ctx -> hunt(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> hunt(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        root.then(Commands.m_82127_("bustercall")
                .executes(ctx -> busterCall(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> busterCall(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // The bare ohara literal only prints the centre; the nested tp also moves the caller
        // there.
        root.then(Commands.m_82127_("ohara")
                .executes(ctx -> ohara(ctx.getSource(), false))
                .then(Commands.m_82127_("tp")
                        .executes(ctx -> ohara(ctx.getSource(), true))));

        // islands takes no argument; it uses the caller's position only in the mode that needs
        // one.
        root.then(Commands.m_82127_("islands")
                .executes(ctx -> islands(ctx.getSource())));

        // Each fx leaf passes a fixed code to fx(): 0 for haki, 1 for grand_haki, 2 for impact and
        // 3 for triumph. fx treats any code other than 0 to 2 as triumph. The show leaf passes the
        // effect name and an optional tint word straight to VfxDemo.show, with an empty tint when
        // none is given, and returns whatever show returns.
        root.then(Commands.m_82127_("fx")
                .then(Commands.m_82127_("haki")
                        .executes(ctx -> fx(ctx.getSource(), 0)))
                .then(Commands.m_82127_("grand_haki")
                        .executes(ctx -> fx(ctx.getSource(), 1)))
                .then(Commands.m_82127_("impact")
                        .executes(ctx -> fx(ctx.getSource(), 2)))
                .then(Commands.m_82127_("triumph")
                        .executes(ctx -> fx(ctx.getSource(), 3)))
                .then(Commands.m_82127_("show")
                        .then(Commands.m_82129_("effect", StringArgumentType.word())
                                .executes(ctx -> VfxDemo.show(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "effect"), ""))
                                .then(Commands.m_82129_("tint", StringArgumentType.word())
                                        .executes(ctx -> VfxDemo.show(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "effect"),
                                                StringArgumentType.getString(ctx, "tint"))))))
        );

        // Marks a place's tale as heard for the player, as if told in game.
        root.then(Commands.m_82127_("quest")
                .then(Commands.m_82127_("heard")
                        .then(Commands.m_82129_("place", StringArgumentType.word())
                                .executes(ctx -> {
                                    // The place word goes to MiniBosses.onTaleHeard exactly as
                                    // typed. No check against known places happens here, so any
                                    // word is accepted and reported.
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    String place = StringArgumentType.getString(ctx, "place");
                                    MiniBosses.onTaleHeard(player, place);
                                    say(ctx.getSource(), "Histoire de " + place
                                            + " notee comme entendue pour "
                                            + player.m_36316_().getName() + ".");
                                    return 1;
                                }))));

        root.then(Commands.m_82127_("arrival")
                .executes(ctx -> {
                    // The island is looked up at the caller's position. play runs only when a spot
                    // was found, and a missing spot and a refused play both give the same error
                    // and a result of 0.
                    ServerPlayer player = ctx.getSource().m_81375_();
                    IslandArrivals.Spot spot = IslandArrivals.at(player.m_284548_(),
                            player.m_146903_(), player.m_146907_());
                    if (spot == null || !IslandArrivals.play(player, spot)) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                                "Pas d'ile a survoler ici (ou son centre n'est pas charge)."));
                        return 0;
                    }
                    say(ctx.getSource(), "Survol de " + spot.id() + " (centre "
                            + spot.x() + " " + spot.z() + ").");
                    return 1;
                }));

        // raid and tale, like progress, default to the caller and accept a named player.
        root.then(Commands.m_82127_("raid")
                .executes(ctx -> raid(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> raid(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        root.then(Commands.m_82127_("tale")
                .executes(ctx -> tale(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> tale(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // tp takes a single word, so an id containing spaces cannot be typed; the lookup order and
        // the aliases are handled in teleportTo.
        root.then(Commands.m_82127_("tp")
                .then(Commands.m_82129_("island", StringArgumentType.word()).suggests(ISLAND_IDS)
                        .executes(ctx -> teleport(ctx.getSource(),
                                StringArgumentType.getString(ctx, "island")))));

        // "help" helps the nearest townsfolk, "trade" makes the nearest merchant sell his first offer.
        for (String how : new String[] { "help", "trade" })
            root.then(Commands.m_82127_("deed")
                    .then(Commands.m_82127_(how)
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                TownsfolkEntity nearest = null;
                                // Scans the TownsfolkEntity instances in the area
                                // m_20191_().m_82400_(24), which the messages call 24 blocks, and
                                // keeps the one with the smallest m_20280_ value against the
                                // player. For trade, only entities whose m_6616_ list is non-empty
                                // count as candidates.
                                for (TownsfolkEntity one : player.m_284548_().m_45976_(TownsfolkEntity.class,
                                        player.m_20191_().m_82400_(24))) {
                                    // This filter is what lets the trade branch call get(0) below
                                    // without failing on an empty list.
                                    boolean fits = how.equals("help") || !one.m_6616_().isEmpty();
                                    if (fits && (nearest == null || one.m_20280_(player) < nearest.m_20280_(player)))
                                        nearest = one;
                                }
                                if (nearest == null) {
                                    ctx.getSource().m_81352_(Component.m_237113_(how.equals("help")
                                            ? "Aucun habitant a 24 blocs." : "Aucun marchand a 24 blocs."));
                                    return 0;
                                }
                                if (how.equals("help")) {
                                    IslandDeeds.onHelped(player, nearest);
                                } else {
                                    // The player is passed to m_7189_ only around the m_6996_ call
                                    // on the first entry of m_6616_, and m_7189_(null) follows
                                    // straight after, so the npc does not keep holding the player
                                    // once the command returns.
                                    nearest.m_7189_(player);
                                    nearest.m_6996_(nearest.m_6616_().get(0));
                                    nearest.m_7189_(null);
                                }
                                return 1;
                            })));

        for (String which : new String[] { "well", "tower", "house" })
            root.then(Commands.m_82127_("deed")
                    .then(Commands.m_82127_(which)
                            .executes(ctx -> {
                                // debugBuild returns a negative value when the player is not in a
                                // town, and otherwise the number of blocks it placed. For example,
                                // 37 gives 'well : 37 blocs poses' and a result of 1.
                                int blocks = TownWorks.debugBuild(ctx.getSource().m_81375_(), which);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        blocks < 0 ? "Pas dans une ville."
                                                : which + " : " + blocks + " blocs poses."), false);
                                return blocks < 0 ? 0 : 1;
                            })));

        for (String side : new String[] { "pirate", "marine" })
            root.then(Commands.m_82127_("deed")
                    .then(Commands.m_82127_(side)
                            .executes(ctx -> {
                                ServerPlayer player = ctx.getSource().m_81375_();
                                // enlist is called first, and then the matching isMarine or
                                // isPirate is read back. The reply and the result reflect that
                                // read, so a refused enlistment shows false and returns 0 even
                                // though the call ran.
                                BaseModFactions.enlist(player, "marine".equals(side));
                                boolean done = "marine".equals(side)
                                        ? BaseModFactions.isMarine(player)
                                        : BaseModFactions.isPirate(player);
                                ctx.getSource().m_288197_(() -> Component.m_237113_(side + " : " + done), false);
                                return done ? 1 : 0;
                            })));

        // Recruits the nearest townsfolk that can join a crew, by a sneaking interaction.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("recruit")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            TownsfolkEntity found = null;
                            // Candidates are townsfolk within the 24 area that are not already
                            // crew, are not merchants, and whose kind's role is neither GUARD nor
                            // MARINE. Among them, the one with the smallest m_20280_ value against
                            // the player wins.
                            for (TownsfolkEntity npc : player.m_284548_().m_45976_(TownsfolkEntity.class,
                                    player.m_20191_().m_82400_(24)))
                                if (!Crew.member(npc) && !npc.kind().isMerchant()
                                        && npc.kind().role() != Kind.Role.GUARD
                                        && npc.kind().role() != Kind.Role.MARINE
                                        && (found == null || npc.m_20280_(player) < found.m_20280_(player)))
                                    found = npc;
                            if (found == null) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                        "Aucun habitant a recruter a 24 blocs."));
                                return 0;
                            }
                            // The player's current m_6144_ value is saved, m_20260_(true) is set
                            // for the interaction, and the saved value is put back afterwards, so
                            // the caller's own state is as before once the command ends.
                            boolean sneaking = player.m_6144_();
                            player.m_20260_(true);
                            Crew.interact(player, found);
                            // Crew.interact runs a second time only when the first call did not
                            // make found a member. The reply is read from Crew.member, not from
                            // either call.
                            if (!Crew.member(found))
                                Crew.interact(player, found);
                            player.m_20260_(sneaking);
                            boolean recruited = Crew.member(found);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("recrute : " + recruited), false);
                            return recruited ? 1 : 0;
                        })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("will")
                        .executes(ctx -> {
                            // The reply is whatever text Haki.describe builds for the caller, and
                            // the branch always returns 1.
                            String text = Haki.describe(ctx.getSource().m_81375_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(text), false);
                            return 1;
                        })));

        // Advances the player's pending vendetta strikes right away.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("hunt")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            // debugNow returns how many strikes it moved forward; the branch
                            // returns 1 even when that count is 0.
                            int matured = Vendetta.debugNow(player);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(matured + " frappe(s) avancee(s)."), false);
                            return 1;
                        })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("feud")
                        .then(Commands.m_82129_("foe", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    Vendetta.declare(ctx.getSource().m_81375_(),
                                            StringArgumentType.getString(ctx, "foe"), 2);
                                    return 1;
                                }))));

        for (String faction : new String[] { "pirate", "marine" })
            root.then(Commands.m_82127_("deed")
                    .then(Commands.m_82127_("faction").then(Commands.m_82127_(faction)
                            .executes(ctx -> {
                                // The faction word becomes a boolean that is true only for
                                // 'marine'. The reply echoes the requested faction, not a value
                                // read back afterwards.
                                Career.debugFaction(ctx.getSource().m_81375_(), "marine".equals(faction));
                                ctx.getSource().m_288197_(() -> Component.m_237113_("Faction : " + faction), false);
                                return 1;
                            }))));

        for (String duty : new String[] { "patrol", "escort" })
            root.then(Commands.m_82127_("deed")
                    .then(Commands.m_82127_("duty").then(Commands.m_82127_(duty)
                            .executes(ctx -> {
                                // 'escort' passes true and 'patrol' passes false; the boolean that
                                // debugDuty returns decides both the reply and the result.
                                boolean given = Career.debugDuty(ctx.getSource().m_81375_(), "escort".equals(duty));
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                        given ? "Mission donnee." : "Pas de mission possible ici."), false);
                                return given ? 1 : 0;
                            }))));

        root.then(Commands.m_82127_("deed").then(Commands.m_82127_("buso")
                .executes(ctx -> {
                    String text = Haki.debugArm(ctx.getSource().m_81375_());
                    ctx.getSource().m_288197_(() -> Component.m_237113_(text), false);
                    return 1;
                })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("grant")
                        .executes(ctx -> {
                            // A false from debugGrant is reported as not being on an island, and
                            // the result follows the same boolean.
                            boolean done = Territories.debugGrant(ctx.getSource().m_81375_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(done ? "Droit de pavillon accorde." : "Pas sur une ile."), false);
                            return done ? 1 : 0;
                        })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("peace")
                        .executes(ctx -> {
                            // As with deed hunt, the count is reported and the result stays 1 even
                            // when nothing was lifted.
                            int lifted = Vendetta.debugPeace(ctx.getSource().m_81375_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(lifted + " vendetta(s) levee(s)."), false);
                            return 1;
                        })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("epilogue")
                        .executes(ctx -> {
                            // The result is 0 when debugEpilogue reports false, which the reply
                            // reads as the island having no story.
                            boolean started = IslandStories.debugEpilogue(ctx.getSource().m_81375_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    started ? "Epilogue lance." : "Pas d'histoire sur cette ile."), false);
                            return started ? 1 : 0;
                        })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("car")
                        .executes(ctx -> {
                            // No reply is sent for car, and the result is always 1.
                            Egghead.debugCar(ctx.getSource().m_81375_());
                            return 1;
                        })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("era")
                        .then(Commands.m_82129_("eras", IntegerArgumentType.integer(-10, 10))
                                .executes(ctx -> {
                                    int era = WorldEra.debugAdd(ctx.getSource().m_81377_(),
                                            IntegerArgumentType.getInteger(ctx, "eras"));
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Ere du monde : " + era), false);
                                    return 1;
                                }))));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("pulse")
                        .executes(ctx -> {
                            // Runs one WorldPulse step on the server right away; the result is
                            // always 1.
                            WorldPulse.pulse(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Le monde a tourne."), false);
                            return 1;
                        })));

        // DenDen: open the phone or turn the TV on.
        for (String which : new String[] { "phone", "tv" })
            root.then(Commands.m_82127_("deed")
                    .then(Commands.m_82127_(which)
                            .executes(ctx -> {
                                // 'tv' passes true and 'phone' passes false to DenDen.open.
                                DenDen.open(ctx.getSource().m_81375_(), "tv".equals(which));
                                return 1;
                            })));

        // Runs a DenDen action by name; underscores stand for dots.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("call")
                        .then(Commands.m_82129_("action", StringArgumentType.word())
                                .executes(ctx -> {
                                    // Each '_' in the action word becomes '.', so 'a_b' is sent as
                                    // 'a.b'. Without arg the empty string is passed; with arg,
                                    // everything after the action is passed, spaces included.
                                    DenDen.act(ctx.getSource().m_81375_(),
                                            StringArgumentType.getString(ctx, "action").replace('_', '.'), "");
                                    return 1;
                                })
                                .then(Commands.m_82129_("arg", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            DenDen.act(ctx.getSource().m_81375_(),
                                                    StringArgumentType.getString(ctx, "action").replace('_', '.'),
                                                    StringArgumentType.getString(ctx, "arg"));
                                            return 1;
                                        })))));
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("claim")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            // Claiming needs an island under the caller. The spot's id goes to
                            // Territories.take together with the player and true, and no reply is
                            // sent on success.
                            IslandArrivals.Spot spot = IslandArrivals.at(player.m_284548_(),
                                    player.m_146903_(), player.m_146907_());
                            if (spot == null) {
                                ctx.getSource().m_81352_(Component.m_237113_("Pas sur une ile."));
                                return 0;
                            }
                            Territories.take(player.m_284548_(), player, spot.id(), true);
                            return 1;
                        })));

        // Forces the counter-attack expedition on the current island now.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("raid")
                        .executes(ctx -> {
                            // done follows debugRaid; a false covers both cases the reply names,
                            // no planned expedition and no flag.
                            boolean done = Territories.debugRaid(ctx.getSource().m_81375_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    done ? "L'expedition arrive." : "Pas d'expedition prevue ici (ou pas de pavillon)."), false);
                            return done ? 1 : 0;
                        })));

        // Gives the island back to its original holder.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("release")
                        .executes(ctx -> {
                            boolean done = Territories.debugRelease(ctx.getSource().m_81375_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    done ? "L'ile est rendue a son maitre d'origine." : "Rien a rendre ici."), false);
                            return done ? 1 : 0;
                        })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("flag")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            // debugFlag returns the planted position or null. The island and its
                            // holder are read separately from the caller's position, so the reply
                            // can show an island with 'pas plante', or no island at all.
                            BlockPos planted = Territories.debugFlag(player);
                            IslandArrivals.Spot spot = IslandArrivals.at(player.m_284548_(),
                                    player.m_146903_(), player.m_146907_());
                            // The holder is looked up by island id on the player's server. With no
                            // island, the placeholder '-' is used and Territories.holder is not
                            // called.
                            String holder = spot == null ? "-" : Territories.holder(
                                    player.f_8924_, spot.id());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "Ile : " + (spot == null ? "aucune" : spot.id())
                                            + ", maitre : " + holder
                                            + ", pavillon : "
                                            + (planted == null ? "pas plante" : planted.m_123344_())), false);
                            return 1;
                        })));

        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("esteem")
                        .then(Commands.m_82129_("crew", StringArgumentType.word())
                                .then(Commands.m_82129_("points", IntegerArgumentType.integer(-200, 200))
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().m_81375_();
                                            // Diplomacy.shift receives the crew word unchecked and
                                            // points limited to -200..200, and returns the score
                                            // the reply shows.
                                            int score = Diplomacy.shift(player,
                                                    StringArgumentType.getString(ctx, "crew"),
                                                    IntegerArgumentType.getInteger(ctx, "points"));
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Estime : " + score), false);
                                            return 1;
                                        })))));

        // Spawns a rival's captain in front of the player and announces him.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("rival")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    // Rivals.byId looks the rival up on the player's server; null
                                    // ends the branch with 'Rival inconnu.' before anything is
                                    // spawned.
                                    Rivals.Rival rival = Rivals.byId(player.f_8924_,
                                            StringArgumentType.getString(ctx, "id"));
                                    if (rival == null) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Rival inconnu."));
                                        return 0;
                                    }
                                    // The position passed is derived from the player's block
                                    // position, m_6350_ and 6. spawnCaptain may return null, in
                                    // which case the reply ends with '(pas apparu)' and the result
                                    // is 0.
                                    Mob captain =
                                            Rivals.spawnCaptain(player.m_284548_(), rival,
                                                    player.m_20183_().m_5484_(player.m_6350_(), 6), "");
                                    // announce runs whether or not a captain appeared, so the
                                    // rival is announced even when the spawn fails.
                                    Rivals.announce(player, rival);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(rival.id + " : niveau "
                                            + rival.level() + ", prime " + rival.bounty
                                            + ", fruit '" + rival.fruit + "', haki "
                                            + rival.haki + ", flotte " + rival.fleet()
                                            + (captain == null ? " (pas apparu)" : "")), false);
                                    return captain == null ? 0 : 1;
                                }))));

        // Hands the island the player stands on to a rival.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("rivaltake")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    IslandArrivals.Spot spot = IslandArrivals.at(player.m_284548_(),
                                            player.m_146903_(), player.m_146907_());
                                    String id = StringArgumentType.getString(ctx, "id");
                                    // Both checks share one error: the caller must stand on an
                                    // island and the rival id must exist. Here the server lookup
                                    // serves only as that check.
                                    if (spot == null
                                            || Rivals.byId(player.f_8924_, id) == null) {
                                        ctx
                                                .getSource()
                                                .m_81352_(
                                                        Component.m_237113_(
                                                                "Pas sur une ile, ou rival inconnu."
                                                        )
                                                );
                                        return 0;
                                    }
                                    // The new holder string is 'rival:' followed by the id as
                                    // typed, for example 'rival:abc' for the id abc.
                                    Territories.npcTake(player.f_8924_, spot.id(), "rival:" + id);
                                    ctx
                                            .getSource()
                                            .m_288197_(
                                                    () ->
                                                            Component.m_237113_(
                                                                    id + " tient maintenant " + spot.id() + "."
                                                            ),
                                                    false
                                            );
                                    return 1;
                                }))));

        // Runs one won fight for a rival and shows how he stands afterwards.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("grow")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().m_81377_();
                                    Rivals.Rival rival = Rivals.byId(server,
                                            StringArgumentType.getString(ctx, "id"));
                                    if (rival == null) {
                                        ctx.getSource().m_81352_(Component.m_237113_("Rival inconnu."));
                                        return 0;
                                    }
                                    // after receives true and null as its third and fourth
                                    // arguments and the overworld's f_46441_ as its last. The
                                    // reply reads the rival's fields after that call, so it shows
                                    // the state the fight left behind.
                                    Rivals.after(server, rival, true, null,
                                            server.m_129783_().f_46441_);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(rival.id
                                            + " : niveau " + rival.level() + ", prime " + rival.bounty
                                            + ", fruit '" + rival.fruit + "', haki " + rival.haki
                                            + ", flotte " + rival.fleet()), false);
                                    return 1;
                                }))));

        // Fires a fishing event as if the player had just caught a fish.
        root.then(Commands.m_82127_("deed")
                .then(Commands.m_82127_("fish")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            // The hook is created only to be carried by the event and is not added
                            // to the level here. The loot is one stack of Items.f_42526_, and the
                            // rod damage is 1. EVENT_BUS.post runs the listeners before it
                            // returns, and m_146870_ is then called on the hook.
                            FishingHook hook = new FishingHook(player, player.m_9236_(), 0, 0);
                            NonNullList<ItemStack> loot = NonNullList.m_122779_();
                            loot.add(new ItemStack(Items.f_42526_));
                            MinecraftForge.EVENT_BUS.post(new ItemFishedEvent(loot, 1, hook));
                            hook.m_146870_();
                            return 1;
                        })));

        // which ranges over 0..9 and defaults to 0; technique wraps it into the captain's move
        // list with floorMod.
        root.then(Commands.m_82127_("technique")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> technique(ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"), 0))
                        .then(Commands.m_82129_("which", IntegerArgumentType.integer(0, 9))
                                .executes(ctx -> technique(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "id"),
                                        IntegerArgumentType.getInteger(ctx, "which"))))));

        // -1 means "the next one": forcing the transformation by hand does not
        // need to know how far the captain had already got.
        root.then(Commands.m_82127_("form")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> form(ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"), -1))
                        .then(Commands.m_82129_("which", IntegerArgumentType.integer(0, 9))
                                .executes(ctx -> form(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "id"),
                                        IntegerArgumentType.getInteger(ctx, "which"))))));

        // MiniBosses.where returns a GlobalPos, which holds a dimension and a position. null means
        // the id is unknown or its place is not in this world yet.
        root.then(Commands.m_82127_("boss")
                .then(Commands.m_82129_("id", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            String id = StringArgumentType.getString(ctx, "id");
                            GlobalPos spot = MiniBosses.where(ctx.getSource().m_81377_(), id);
                            if (spot == null) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                        "Capitaine inconnu, ou sa place n'existe pas (encore) dans ce monde : " + id));
                                return 0;
                            }
                            // The level is fetched for the GlobalPos's dimension, so a boss in
                            // another dimension is reached directly. The player lands 3.5 blocks
                            // along x and one block above the stored position, at a yaw of 90.
                            ServerLevel to = ctx.getSource().m_81377_().m_129880_(spot.m_122640_());
                            player.m_8999_(to, spot.m_122646_().m_123341_() + 3.5,
                                    spot.m_122646_().m_123342_() + 1.0,
                                    spot.m_122646_().m_123343_() + 0.5,
                                    90.0f, 0.0f);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "Teleporte pres de " + id + " (" + spot.m_122646_().m_123344_() + ")."), false);
                            return 1;
                        })));

        // The shrine is built at the centre of the caller's chunk, not at the exact position;
        // shrine does the rounding.
        root.then(Commands.m_82127_("shrine")
                .then(Commands.m_82129_("id", StringArgumentType.word()).suggests(ROAD_IDS)
                        .executes(ctx -> shrine(ctx.getSource(),
                                StringArgumentType.getString(ctx, "id")))));

        // openroad, travel and home default to the caller; travel needs an expedition that
        // openroad created first.
        root.then(Commands.m_82127_("openroad")
                .executes(ctx -> openRoad(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> openRoad(ctx.getSource(),
                                EntityArgument.m_91474_(ctx, "player")))));

        root.then(Commands.m_82127_("travel")
                .executes(ctx -> travel(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> travel(ctx.getSource(),
                                EntityArgument.m_91474_(ctx, "player")))));

        root.then(Commands.m_82127_("home")
                .executes(ctx -> home(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> home(ctx.getSource(),
                                EntityArgument.m_91474_(ctx, "player")))));

        // status, set and next all take an optional player. set limits act to 0..Act.ALL.length -
        // 1 while parsing, so six acts allow 0..5.
        root.then(Commands.m_82127_("campaign")
                .then(Commands.m_82127_("status")
                        .executes(ctx -> campaignStatus(ctx.getSource(), ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> campaignStatus(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("act", IntegerArgumentType.integer(0, CampaignQuests.Act.ALL.length - 1))
                                .executes(ctx -> campaignSet(ctx.getSource(), ctx.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(ctx, "act")))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> campaignSet(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"),
                                                IntegerArgumentType.getInteger(ctx, "act"))))))
                .then(Commands.m_82127_("next")
                        .executes(ctx -> campaignNext(ctx.getSource(), ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> campaignNext(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player"))))));

        // npc spawn places one role at the caller's position, while respawn clears the placed-NPC
        // record for the whole world.
        root.then(Commands.m_82127_("npc")
                .then(Commands.m_82127_("spawn")
                        .then(Commands.m_82129_("role", StringArgumentType.word()).suggests(NPC_ROLES)
                                .executes(ctx -> npcSpawn(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "role")))))
                .then(Commands.m_82127_("respawn")
                        .executes(ctx -> npcRespawn(ctx.getSource()))));

        // reset defaults to the caller like the other player-optional branches.
        root.then(Commands.m_82127_("reset")
                .executes(ctx -> reset(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> reset(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        // OceanCommand adds its own branches to root here, before registration, so they also
        // appear under the rtl alias.
        OceanCommand.addTo(root);

        // The root goes to the dispatcher only once every branch has been added.
        dispatcher.register(root);
        // The rtl literal redirects to the node that registering root returns, so '/rtl x' runs
        // the same as '/roadtolaughtale x'. The alias carries its own requires check because it is
        // a separate literal.
        dispatcher.register(Commands.m_82127_("rtl").requires(s -> s.m_6761_(2))
                .redirect(dispatcher.register(root)));
    }

    /** Shows where Ohara stands and, with "tp", brings the admin there. */
    private static int ohara(CommandSourceStack source, boolean teleport) throws CommandSyntaxException {
        // Under ompworld, Ohara is not generated, so the command stops before reading any layout.
        if (OmpWorldCompat.isAvailable()) {
            source.m_81352_(Component.m_237113_("Ohara n'est pas generee quand ompworld est installe."));
            return 0;
        }
        ServerLevel overworld = source.m_81377_().m_129783_();
        // center holds x at index 0 and z at index 1; the height comes from OharaLayout.coreY
        // rather than from a heightmap.
        int[] center = OharaLayout.center(overworld);
        source.m_288197_(() -> Component.m_237113_("Ohara : "
                + center[0] + " " + OharaLayout.coreY() + " " + center[1])
                .m_130940_(ChatFormatting.GRAY), false);
        if (teleport) {
            ServerPlayer player = source.m_81375_();
            // The landing point is 20 blocks along positive z from the centre and one block above
            // coreY, and it keeps the player's current rotation. With teleport false nothing
            // moves, and the result is still 1.
            player.m_8999_(overworld, center[0] + 0.5, OharaLayout.coreY() + 1, center[1] + 20.5,
                    player.m_146908_(), player.m_146909_());
        }
        return 1;
    }

    /** The Road Poneglyph islands and their positions: where to go, what is fixed. */
    private static int islands(CommandSourceStack source) {
        // Only the overworld is examined, whatever level the caller is in.
        ServerLevel overworld = source.m_81377_().m_129783_();
        RTLConfig.IslandSettings settings = RTLConfig.islands();
        // With ompworld installed, its own islands are the ones listed.
        boolean omp = OmpWorldCompat.isAvailable();
        String scope;
        // cx and cz stay at 0 in every case except scattered mode without ompworld, where they
        // take the caller's block position.
        int cx = 0, cz = 0;
        if (omp) {
            scope = "iles d'ompworld";
        } else if (settings.mode() == RTLConfig.IslandMode.SCATTERED) {
            BlockPos here = BlockPos.m_274446_(source.m_81371_());
            cx = here.m_123341_();
            cz = here.m_123343_();
            scope = "mode scattered, regions de " + settings.regionSize()
                    + " blocs, iles a moins de 10000 blocs";
        } else {
            scope = "mode " + settings.mode().name().toLowerCase(Locale.ROOT)
                    + ", entre " + settings.minDistance() + " et " + settings.maxDistance()
                    + " blocs du centre";
        }
        // Scattered mode only looks around the caller; the other modes list everything.
        int reach = !omp && settings.mode() == RTLConfig.IslandMode.SCATTERED
                ? 10000 : Integer.MAX_VALUE;
        List<RoadIslandLayout.Island> islands = RoadIslandLayout.islandsNear(overworld, cx, cz, reach);
        say(source, "Iles des Road Poneglyphs (" + scope + ") :");
        // An empty list still prints the header and the 'none found' line, and the result is 0.
        if (islands.isEmpty()) say(source, "  aucune ile trouvee.");
        // The config note is skipped under ompworld, whose own islands are listed instead.
        if (!RTLConfig.spawnRoadIslands() && !omp)
            say(source, "  (generation desactivee dans la config : worldgen.road_islands = false)");
        for (RoadIslandLayout.Island island : islands) {
            // An island whose road poneglyph has a fixed position in the settings is tagged
            // '(fixee)'.
            String fixed = settings.fixed(island.road()) != null ? " (fixee)" : "";
            say(source, "  " + island.road().getId() + " : "
                    + island.x() + " " + island.z() + ", rayon " + island.radius() + fixed);
        }
        // Ohara's position is printed only when Ohara is enabled and ompworld is absent. Otherwise
        // the printed reason names ompworld first and the config key second.
        if (!omp && RTLConfig.spawnOhara()) {
            int[] center = OharaLayout.center(overworld);
            say(source, "Ohara (unique, stele de l'effacement) : "
                    + center[0] + " " + center[1] + ", rayon 54");
        } else {
            say(source, "Ohara : non generee"
                    + (omp ? " (ompworld)." : " (worldgen.ohara = false)."));
        }
        // Anime islands are listed in every mode, after the road islands and Ohara.
        for (AnimeIslands.Island anime : AnimeIslands.all(overworld)) {
            say(source, "  " + anime.def().id() + " (" + anime.def().sea().getId() + ") : "
                    + anime.x() + " " + anime.z() + ", rayon " + anime.def().radius());
        }
        // The story's own islands: where they are placed, and whether the world
        // has them at all.
        RTLConfig.StorySettings story = RTLConfig.storyIslands();
        // The header names the placement mode. When StoryIslandLayout reports the islands as not
        // generated, the header adds the reason, with ompworld checked first.
        say(source, "Iles de l'histoire (mode " + story.mode().name().toLowerCase(Locale.ROOT)
                + (StoryIslandLayout.generated() ? "" : ", NON generees : "
                + (omp ? "ompworld" : "story_islands.enabled = false")) + ") :");
        for (StoryIsland island : StoryIsland.ALL) {
            // Every story island gets a line, even one that is not generated, using the position
            // its layout gives.
            StoryIslandLayout.Placed where = StoryIslandLayout.placedOf(overworld, island);
            int dx = where.x(), dz = where.z();
            // The squares are taken in double so large offsets cannot overflow int: 40000 squared
            // is 1600000000, and two of those together pass Integer.MAX_VALUE. With dx 300 and dz
            // 400, the distance is 500.
            int dist = (int) Math.sqrt((double) dx * dx + (double) dz * dz);
            StringBuilder line = new StringBuilder("  " + island.getId() + " : "
                    + where.x() + " " + where.z() + ", rayon " + where.radius()
                    + ", a " + dist + " blocs du centre");
            if (story.fixed(island) != null) line.append(" (fixee)");
            // An unavailable island is reported as replaced by Sky Island when the story islands
            // were generated, and as not generated otherwise. Only available islands get their
            // dock position.
            if (!StoryIslandLayout.isAvailable(island)) {
                line.append(StoryIslandLayout.generated()
                        ? " (remplacee par Sky Island)" : " (non generee)");
            } else {
                BlockPos dock = StoryIslandLayout.npcSpot(overworld, island, "dock");
                if (dock != null) line.append(", quai ").append(dock.m_123341_())
                        .append(' ').append(dock.m_123342_()).append(' ').append(dock.m_123343_());
            }
            say(source, line.toString());
            // A second line lists the layout's point names for the island.
            say(source, "    points : " + String.join(", ", StoryIslandLayout.roles(overworld, island)));
        }
        // The result counts only the road islands; story and anime islands are not included.
        return islands.size();
    }

    /** Teleport to a named place: a story island, a Road Poneglyph island, "ohara",
     *  Mary Geoise, an anime island or an ompworld place by its own id. */
    private static int teleport(CommandSourceStack source, String target) throws CommandSyntaxException {
        return teleportTo(source, target);
    }

    /**
     * Tries the id against each kind of place in a fixed order and stops at the first match:
     * fishman_island, white_sea and dive_site, then story islands (skipped under ompworld), ohara,
     * mary_geoise, anime islands, ompworld places, and finally road poneglyph ids. ohara and
     * mary_geoise can be rewritten into an ompworld place id and then continue down the chain.
     * Each match teleports the source's player and returns 1. A place that should exist but cannot
     * be found returns 0 with a reason, and an id that matches nothing gives 'Ile inconnue'.
     */
    private static int teleportTo(CommandSourceStack source, String target) throws CommandSyntaxException {
        String id = target;
        ServerPlayer player = source.m_81375_();
        ServerLevel overworld = source.m_81377_().m_129783_();
        boolean omp = OmpWorldCompat.isAvailable();
        // The special ids are compared ignoring case; the anime and ompworld lookups further down
        // use the lower-cased id instead.
        if (id.equalsIgnoreCase("fishman_island")) {
            // Not an island on a map: a world of its own.
            ServerLevel world = FishmanRealm.level(source.m_81377_());
            BlockPos gate = FishmanRealm.spot("gate");
            // Both the realm's level and its gate spot must exist, and either one missing gives
            // the same error.
            if (world == null || gate == null) {
                source.m_81352_(Component.m_237113_("Le monde de l'ile des Hommes-Poissons est introuvable."));
                return 0;
            }
            // The +0.5 offsets put the player in the middle of the gate block, at the gate's own
            // y, unlike the heightmap landings further down.
            player.m_8999_(world, gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5,
                    90.0f, 0.0f);
            say(source, "Teleporte a la porte de l'ile des Hommes-Poissons"
                    + " (" + gate.m_123341_() + " " + gate.m_123342_() + " " + gate.m_123343_()
                    + ", dans son monde).");
            return 1;
        }
        if (id.equalsIgnoreCase("white_sea")) {
            // The sky sea lives in its own dimension, laid out by the sky realm's plan.
            ServerLevel realm = SkyRealm.level(source.m_81377_());
            StoryPlan plan = SkyRealm.plan(source.m_81377_());
            if (realm == null || plan == null) {
                source.m_81352_(Component.m_237113_(
                        "Dans ce monde, Skypiea n'est pas dans sa dimension "
                                + "(monde cree avant, ou iles de l'histoire coupees)."));
                return 0;
            }
            // The landing block is the plan's point for 150, 206, 30 in the realm; the yaw is kept
            // and the pitch is set to 0.
            BlockPos dock = plan.world(150, 206, 30);
            player.m_8999_(realm, dock.m_123341_() + 0.5, dock.m_123342_(),
                    dock.m_123343_() + 0.5, player.m_146908_(), 0.0f);
            say(source, "Teleporte sur la mer blanche, au Bout des Nuages"
                    + " (" + dock.m_123341_() + " " + dock.m_123342_()
                    + " " + dock.m_123343_() + ").");
            return 1;
        }
        if (id.equalsIgnoreCase("dive_site")) {
            BlockPos site = FishmanRealm.diveSite(source.m_81377_());
            if (site == null) {
                source.m_81352_(Component.m_237113_(
                        "Pas de point de plongee dans ce monde (iles de l'histoire coupees)."));
                return 0;
            }
            // The player lands in the overworld 3.5 blocks along x from the dive site and one
            // block above it.
            player.m_8999_(overworld, site.m_123341_() + 3.5, site.m_123342_() + 1, site.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
            say(source, "Teleporte au point de plongee (" + site.m_123341_() + " "
                    + site.m_123342_() + " " + site.m_123343_() + ").");
            return 1;
        }
        // The story's own islands, at the dock the world put them with.
        StoryIsland story = omp ? null : StoryIsland.byId(id);
        if (story != null) {
            BlockPos dock = StoryIslandLayout.npcSpot(overworld, story, "dock");
            // A null dock means the island is not generated here; the message lists the three
            // reasons behind that.
            if (dock == null) {
                source.m_81352_(Component.m_237113_("L'ile " + story.getId()
                        + " n'est pas generee dans ce monde (story_islands.enabled, ompworld, "
                        + "ou Sky Island pour skypiea)."));
                return 0;
            }
            player.m_8999_(overworld, dock.m_123341_() + 0.5, dock.m_123342_(), dock.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
            say(source, "Teleporte au quai de " + story.getId()
                    + " (" + dock.m_123341_() + " " + dock.m_123342_() + " " + dock.m_123343_() + ").");
            return 1;
        }
        if (id.equalsIgnoreCase("ohara")) {
            // Without ompworld, ohara is handed to ohara() with teleport on, so the reply and the
            // landing match 'ohara tp'.
            if (!omp) return ohara(source, true);
            // Under ompworld, Ohara stands for the West Blue starter place.
            id = "starter_west_blue";
        }
        if (id.equalsIgnoreCase("mary_geoise")) {
            MaryGeoise.Anchor anchor = MaryGeoise.anchor(overworld);
            // With an anchor, the player lands at anchor.stand(-44, 0) at a yaw of -90.
            if (anchor != null) {
                BlockPos foot = anchor.stand(-44, 0);
                player.m_8999_(overworld, foot.m_123341_() + 0.5, foot.m_123342_(),
                        foot.m_123343_() + 0.5, -90.0f, 0.0f);
                say(source, "Teleporte a Marie-Joie (" + foot.m_123341_() + " "
                        + foot.m_123342_() + " " + foot.m_123343_() + ").");
                return 1;
            }
            // Without an anchor, only ompworld can still have it, as one of its own places.
            if (!OmpWorldCompat.isAvailable()) {
                source.m_81352_(Component.m_237113_(
                        "Pas de Marie-Joie dans ce monde : il a ete cree sans la Red Line "
                                + "(worldgen.red_line, mondes neufs seulement)."));
                return 0;
            }
            // Under ompworld, the id is rewritten to the place's own id and the search continues
            // below.
            id = "mariejois";
        }
        // Anime islands placed by this mod, under their own id.
        AnimeIslands.Island bwIsland = AnimeIslands.byId(overworld, id.toLowerCase(Locale.ROOT));
        if (bwIsland != null) {
            // The island's chunk coordinates, which are its block x and z shifted right by 4 (100
            // gives 6, -1 gives -1), are passed to m_6325_ before the heightmap is read. The
            // player then lands one block above the MOTION_BLOCKING_NO_LEAVES height.
            overworld.m_6325_(bwIsland.x() >> 4, bwIsland.z() >> 4);
            int y = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bwIsland.x(), bwIsland.z());
            player.m_8999_(overworld, bwIsland.x() + 0.5, y + 1, bwIsland.z() + 0.5,
                    player.m_146908_(), player.m_146909_());
            // The reply also gives the landmark position, which can differ from the landing point.
            say(source, "Teleporte sur " + bwIsland.def().id() + " (" + bwIsland.x() + " " + y + " "
                    + bwIsland.z() + "), monument en " + bwIsland.landmarkX() + " " + bwIsland.landmarkZ() + ".");
            return 1;
        }
        OmpWorldCompat.Place place = OmpWorldCompat.place(id.toLowerCase(Locale.ROOT));
        // Poneglyph ids are left to the road island lookup below.
        if (place != null && RoadPoneglyph.byId(id) == null) {
            // Lands in the place's town cell (128-block cells), at its centre only
            // when the town sits in the centre's own cell.
            int[] town = Settlements.townCell(place);
            // anchored is true when the town cell equals the cell holding the place centre. For
            // example, a centre x of 300 lies in cell floorDiv(300, 128) = 2. If the town cell is
            // also 2 on both axes, the player lands on 300; with a town cell of 3, the landing x
            // is 3 * 128 + 64 = 448, the middle of that cell. floorDiv keeps negative centres
            // right: -10 falls in cell -1, not 0.
            boolean anchored = (town[0] == Math.floorDiv(place.centerX(), 128)
                    && town[1] == Math.floorDiv(place.centerZ(), 128));
            int tx = anchored ? place.centerX() : town[0] * 128 + 64;
            int tz = anchored ? place.centerZ() : town[1] * 128 + 64;
            overworld.m_6325_(tx >> 4, tz >> 4);
            int y = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
            player.m_8999_(overworld, tx + 0.5, y + 1, tz + 0.5, player.m_146908_(), player.m_146909_());
            say(source, "Teleporte sur " + place.name() + " (" + tx + " " + y + " " + tz + ").");
            return 1;
        }
        // Road ids are matched ignoring case. The first island in the order islandsNear returns
        // whose road matches is used, searched around the caller with the same 10000 limit that
        // islands uses in scattered mode.
        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
            if (road.getId().equalsIgnoreCase(id)) {
                // Nearest island carrying this poneglyph.
                for (RoadIslandLayout.Island island : RoadIslandLayout.islandsNear(overworld,
                        BlockPos.m_274446_(source.m_81371_()).m_123341_(),
                        BlockPos.m_274446_(source.m_81371_()).m_123343_(),
                        RTLConfig.islandMode() == RTLConfig.IslandMode.SCATTERED ? 10000 : Integer.MAX_VALUE)) {
                    if (island.road() != road) continue;
                    overworld.m_6325_(island.x() >> 4, island.z() >> 4);
                    int y = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, island.x(), island.z());
                    player.m_8999_(overworld, island.x() + 0.5, y + 1, island.z() + 0.5,
                            player.m_146908_(), player.m_146909_());
                    say(source, "Teleporte sur l'ile " + road.getId()
                            + " (" + island.x() + " " + y + " " + island.z() + ").");
                    return 1;
                }
                // Reached only when the id is a road poneglyph but no island carrying it was found
                // within range.
                source.m_81352_(Component.m_237113_("Aucune ile " + road.getId()
                        + " trouvee (mode scattered : a moins de 10000 blocs)."));
                return 0;
            }
        }
        source.m_81352_(Component.m_237113_("Ile inconnue : " + id));
        return 0;
    }

    /** Builds a road stele's sanctuary at the centre of the chunk the command was run in. */
    private static int shrine(CommandSourceStack source, String id) {
        // Takes the first road poneglyph whose id matches, ignoring case.
        RoadPoneglyph found = null;
        for (RoadPoneglyph road : RoadPoneglyph.ALL) {
            if (road.getId().equalsIgnoreCase(id)) { found = road; break; }
        }
        if (found == null) {
            source.m_81352_(Component.m_237113_("Stele rouge inconnue : " + id));
            return 0;
        }
        // The level is the one the command source is in, whatever the variable is called, so the
        // shrine can be built outside the overworld.
        ServerLevel overworld = source.m_81372_();
        BlockPos here = BlockPos.m_274446_(source.m_81371_());
        // Rounds down to the chunk's first block and adds 8 to reach its middle: x 37 gives 32 + 8
        // = 40, and x -5 gives -16 + 8 = -8, because >> keeps the sign.
        int cx = (here.m_123341_() >> 4 << 4) + 8;
        int cz = (here.m_123343_() >> 4 << 4) + 8;
        // An existing shrine at the same centre stops the command with result 0 before anything is
        // built.
        if (ShrineBuilder.exists(overworld, cx, cz)) {
            say(source, "Un sanctuaire est deja pose en " + cx + " " + cz + ".");
            return 0;
        }
        // build receives the level's m_213780_ value and returns false when the ground cannot take
        // the shrine, which the message puts down to water or void.
        if (!ShrineBuilder.build(overworld, cx, cz, found, overworld.m_213780_())) {
            source.m_81352_(Component.m_237113_("Terrain impossible en " + cx + " " + cz
                    + " (eau ou vide sous les pieds)."));
            return 0;
        }
        say(source, "Sanctuaire " + found.getId() + " pose en " + cx + " " + cz + ".");
        return 1;
    }

    /** Makes the World Government send a patrol after one player right now. */
    private static int hunt(CommandSourceStack source, ServerPlayer target) {
        String name = target.m_36316_().getName();
        // Each outcome of huntNow gets its own message. Any outcome not listed falls into default
        // and gives 0 with no message.
        return switch (WorldGovernmentHandler.huntNow(target)) {
            case SENT -> { say(source, "Patrouille envoyee sur " + name
                    + " (niveau d'alerte " + WorldGovernmentHandler.heatOf(target) + ")."); yield 1; }
            case DISABLED -> { source.m_81352_(Component.m_237113_(
                    "Le Gouvernement Mondial est desactive dans la config (world_government)."));
                    yield 0; }
            case NOT_HUNTABLE -> { source.m_81352_(Component.m_237113_(name
                    + " ne peut pas etre traque : il faut etre vivant, en survie ou aventure, dans l'overworld."));
                    yield 0; }
            case NO_HEAT -> { source.m_81352_(Component.m_237113_(name
                    + " n'a encore releve aucune stele : personne ne le cherche.")); yield 0; }
            case NO_SPAWN_POINT -> { source.m_81352_(Component.m_237113_(
                    "Aucun point d'apparition trouve autour de " + name
                            + " (ou soldats de Mine Mine no Mi introuvables)."));
                    yield 0; }
            default -> 0;
        };
    }

    /** Starts a Buster Call on a player by hand. */
    private static int busterCall(CommandSourceStack source, ServerPlayer target) {
        // Any false from busterCall is reported with the Laugh Tale message.
        if (!WorldGovernmentHandler.busterCall(target)) {
            source.m_81352_(Component.m_237113_("Pas de Buster Call sur Laugh Tale."));
            return 0;
        }
        say(source, "Buster Call lance sur " + target.m_36316_().getName() + ".");
        return 1;
    }

    /**
     * Prints one report of the target's steles, Laugh Tale milestones and expedition, and returns
     * 1.
     */
    private static int progress(CommandSourceStack source, ServerPlayer target) {
        // When the source has no server, the expedition is treated as absent rather than looked
        // up.
        LaughTaleData.Expedition expedition = source.m_81377_() == null ? null
                : LaughTaleData.get(source.m_81377_()).find(target);
        // Each road id is prefixed '+' if held and '-' if not, and the trailing space is trimmed
        // later. For two roads where only the first is held, this gives '+a -b'.
        StringBuilder roads = new StringBuilder();
        for (RoadPoneglyph road : RoadPoneglyph.ALL)
            roads.append(PoneglyphProgress.hasRoad(target, road) ? "+" : "-").append(road.getId()).append(' ');
        StringBuilder lore = new StringBuilder();
        for (LorePoneglyph poneglyph : LorePoneglyph.ALL)
            lore.append(PoneglyphProgress.hasLore(target, poneglyph) ? "+" : "-")
                    .append(poneglyph.getId()).append(' ');
        say(source, target.m_36316_().getName() + " :");
        // The held count comes from countRoads and the total from the length of RoadPoneglyph.ALL,
        // so 3 held out of 9 prints '3/9'.
        say(source, "  steles rouges  " + PoneglyphProgress.countRoads(target)
                + "/" + RoadPoneglyph.ALL.length + "  [" + roads.toString().trim() + "]");
        say(source, "  steles bleues  " + PoneglyphProgress.countLore(target)
                + "/" + LorePoneglyph.ALL.length + "  [" + lore.toString().trim() + "]");
        say(source, "  log pose forge : " + PoneglyphProgress.hasForgedPose(target));
        say(source, "  arrive sur Laugh Tale : " + PoneglyphProgress.hasReachedLaughTale(target));
        say(source, "  tresors : " + PoneglyphProgress.getTreasures(target));
        say(source, "  Roger vaincu : " + PoneglyphProgress.hasDefeatedRoger(target));
        say(source, "  Roi des Pirates : " + PoneglyphProgress.isPirateKing(target));
        // An expedition line shows its island index, crew name, member count and whether Roger was
        // beaten.
        if (expedition == null)
            say(source, "  expedition : aucune");
        else
            say(source, "  expedition : ile #" + expedition.index + " (" + expedition.crewName
                    + "), " + expedition.members.size() + " membre(s), Roger vaincu="
                    + expedition.rogerDefeated);
        return 1;
    }

    /**
     * Grants the first road poneglyph whose id matches, ignoring case, then runs the road quest
     * hook once. An id that matches none gives an error and 0.
     */
    private static int grantRoad(CommandSourceStack source, ServerPlayer target, String id) {
        for (RoadPoneglyph road : RoadPoneglyph.ALL)
            if (road.getId().equalsIgnoreCase(id)) {
                PoneglyphProgress.addRoad(target, road);
                RTLQuestHooks.onRoadPoneglyphCopied(target);
                say(source, "Stele rouge accordee : " + road.getId());
                return 1;
            }
        source.m_81352_(Component.m_237113_("Stele rouge inconnue : " + id));
        return 0;
    }

    /**
     * Works like grantRoad, but for lore poneglyphs and with the lore quest hook.
     */
    private static int grantLore(CommandSourceStack source, ServerPlayer target, String id) {
        for (LorePoneglyph poneglyph : LorePoneglyph.ALL)
            if (poneglyph.getId().equalsIgnoreCase(id)) {
                PoneglyphProgress.addLore(target, poneglyph);
                RTLQuestHooks.onLorePoneglyphCopied(target);
                say(source, "Stele bleue accordee : " + poneglyph.getId());
                return 1;
            }
        source.m_81352_(Component.m_237113_("Stele bleue inconnue : " + id));
        return 0;
    }

    /**
     * Adds every lore poneglyph and then every road one; unlike grantRoad, it sends no message per
     * stele.
     */
    private static int grantAll(CommandSourceStack source, ServerPlayer target) {
        for (LorePoneglyph poneglyph : LorePoneglyph.ALL)
            PoneglyphProgress.addLore(target, poneglyph);
        for (RoadPoneglyph road : RoadPoneglyph.ALL)
            PoneglyphProgress.addRoad(target, road);
        // The quest hooks run once, after everything is granted.
        RTLQuestHooks.onLorePoneglyphCopied(target);
        RTLQuestHooks.onRoadPoneglyphCopied(target);
        say(source, "Toutes les steles accordees a " + target.m_36316_().getName());
        return 1;
    }

    /**
     * Asks data.open for the target's expedition and reports the result straight away. When the
     * source has no server, nothing happens and the result is 0.
     */
    private static int openRoad(CommandSourceStack source, ServerPlayer target) {
        if (source.m_81377_() == null) return 0;
        LaughTaleData data = LaughTaleData.get(source.m_81377_());
        LaughTaleData.Expedition expedition = data.open(target);
        say(source, "Route ouverte : ile #" + expedition.index + " pour " + expedition.crewName
                + " (" + expedition.members.size() + " membre(s))");
        return 1;
    }

    /**
     * Sends the target to Laugh Tale using the expedition found for it. The checks run in order:
     * no server, already on Laugh Tale, no expedition, then a failed travelTo, and each one gives
     * 0.
     */
    private static int travel(CommandSourceStack source, ServerPlayer target) {
        if (source.m_81377_() == null) return 0;
        if (LaughTale.isLaughTale(target.m_9236_())) {
            source.m_81352_(Component.m_237113_(target.m_36316_().getName() + " est deja sur Laugh Tale."));
            return 0;
        }
        LaughTaleData.Expedition expedition = LaughTaleData.get(source.m_81377_()).find(target);
        if (expedition == null) {
            source.m_81352_(Component.m_237113_("Ce joueur n'a pas ouvert la route (/roadtolaughtale openroad)."));
            return 0;
        }
        if (!LaughTale.travelTo(target, expedition)) {
            source.m_81352_(Component.m_237113_("La dimension Laugh Tale est introuvable (voir le log)."));
            return 0;
        }
        say(source, "Envoye sur Laugh Tale, ile #" + expedition.index);
        return 1;
    }

    /**
     * Sends the target back from another dimension. A target whose m_46472_ equals Level.f_46428_
     * is refused with the 'already in the overworld' message.
     */
    private static int home(CommandSourceStack source, ServerPlayer target) {
        if (target.m_9236_().m_46472_().equals(Level.f_46428_)) {
            source.m_81352_(Component.m_237113_(target.m_36316_().getName() + " est deja dans l'overworld."));
            return 0;
        }
        // A false from travelHome returns 0 without any message here.
        if (!LaughTale.travelHome(target)) return 0;
        say(source, "Renvoye chez lui.");
        return 1;
    }

    /** Clears the player's stored progress and campaign; the Laugh Tale expedition stays. */
    private static int reset(CommandSourceStack source, ServerPlayer target) {
        // The 'roadtolaughtale' compound is replaced with a new empty one rather than removed, the
        // TAG_ISLAND_STORY key is removed, and Campaign.reset then clears the campaign.
        // LaughTaleData is never touched, which is why the expedition survives.
        target.getPersistentData().m_128365_("roadtolaughtale", new CompoundTag());
        target.getPersistentData().m_128473_(TAG_ISLAND_STORY);
        Campaign.reset(target);
        say(source, "Progression remise a zero pour " + target.m_36316_().getName()
                + " (l'expedition Laugh Tale, elle, est conservee).");
        return 1;
    }

    /** Where the campaign thinks the player is, and what it is waiting for.
     *  The first place to look when something does not advance. */
    private static int campaignStatus(CommandSourceStack source, ServerPlayer target) {
        String name = target.m_36316_().getName();
        if (!Campaign.enabled()) {
            say(source, "Campagne desactivee (config [campaign] enabled, ou iles de l'histoire absentes).");
            return 0;
        }
        // The stage is shown plus one, and Math.min caps the shown number at the quest count, so
        // with 20 quests a stage of 20 still prints 20/20.
        int stage = Campaign.stage(target);
        say(source, name + " : quete " + (Math.min(stage + 1, CampaignQuests.ALL.size()))
                + "/" + CampaignQuests.ALL.size()
                + ", acte " + Campaign.act(target).number()
                + " (" + Campaign.act(target).getId() + ")"
                + (Campaign.isComplete(target) ? ", campagne terminee" : ""));
        // Each line from Campaign.describe is sent exactly as built, without the gray styling that
        // say adds.
        for (Component line : Campaign.describe(target))
            source.m_288197_(() -> line, false);
        // Shows whether roads are readable next to its inputs: the lore steles held against
        // Campaign.loreRequired, and whether the Ohara act is done.
        say(source, "  steles rouges lisibles : " + Campaign.canReadRoads(target)
                + " (" + PoneglyphProgress.countLore(target) + "/" + Campaign.loreRequired()
                + " steles bleues, acte d'Ohara " + (Campaign.oharaActDone(target) ? "fait" : "a faire") + ")");
        say(source, "  Log Pose Rouge utilisable : " + Campaign.canUseRedLogPose(target)
                + ", enrobe : " + Campaign.coated(target)
                + ", ennemis de l'etape : " + Campaign.kills(target));
        StringBuilder sides = new StringBuilder();
        // Only active side quests are listed, separated by spaces; when there are none, 'aucune'
        // is printed.
        for (SideQuests.Side side : SideQuests.ALL)
            if (SideQuests.isActive(target, side)) sides.append(side.id()).append(' ');
        say(source, "  quetes secondaires en cours : "
                + (sides.length() == 0 ? "aucune" : sides.toString().trim()));
        return 1;
    }

    /** Places the player at the start of the chosen act. */
    private static int campaignSet(CommandSourceStack source, ServerPlayer target, int act) {
        // The parse-time range already bounds act, but byNumber can still return null; a disabled
        // campaign is refused with the same message.
        CampaignQuests.Act chosen = CampaignQuests.Act.byNumber(act);
        if (chosen == null || !Campaign.enabled()) {
            source.m_81352_(Component.m_237113_("Acte inconnu, ou campagne desactivee."));
            return 0;
        }
        Campaign.setAct(target, chosen);
        // The quest number shown is read after setAct, so it reflects where the chosen act begins.
        say(source, target.m_36316_().getName() + " place au debut de l'acte " + act
                + " (" + chosen.getId() + "), quete " + (Campaign.stage(target) + 1)
                + "/" + CampaignQuests.ALL.size() + ".");
        return 1;
    }

    /** Finishes the current quest by hand. */
    private static int campaignNext(CommandSourceStack source, ServerPlayer target) {
        if (!Campaign.enabled()) {
            source.m_81352_(Component.m_237113_("Campagne desactivee."));
            return 0;
        }
        // forceNext returns the step it finished, or null when nothing is left; the quest number
        // in the reply is read after that call.
        CampaignQuests.Step done = Campaign.forceNext(target);
        if (done == null) {
            source.m_81352_(Component.m_237113_("Rien a terminer : la campagne est finie."));
            return 0;
        }
        say(source, "Etape terminee pour " + target.m_36316_().getName() + " : " + done.key()
                + " (quete " + (Campaign.stage(target) + 1) + "/" + CampaignQuests.ALL.size() + ").");
        return 1;
    }

    /** Put a story character where the command was run; that place becomes his home. */
    private static int npcSpawn(CommandSourceStack source, String role) {
        // A null chosen is allowed only for 'franky', in any letter case; NpcSpawner.spawn then
        // receives null as the role.
        NpcRole chosen = NpcRole.byId(role);
        if (chosen == null && !role.equalsIgnoreCase("franky")) {
            source.m_81352_(Component.m_237113_("Role inconnu : " + role));
            return 0;
        }
        // The NPC goes into the source's own level at the source's block position, which the reply
        // gives back.
        ServerLevel overworld = source.m_81372_();
        BlockPos here = BlockPos.m_274446_(source.m_81371_());
        if (NpcSpawner.spawn(overworld, here, chosen) == null) {
            source.m_81352_(Component.m_237113_("Impossible de poser " + role + " ici."));
            return 0;
        }
        say(source, (chosen == null ? "franky" : chosen.getId())
                + " pose en " + here.m_123341_() + " " + here.m_123342_() + " " + here.m_123343_()
                + " (il restera ici : c'est sa maison).");
        return 1;
    }

    /** Forgets the placed story NPCs, so the missing ones are placed again
     *  the next time a player passes by. */
    private static int npcRespawn(CommandSourceStack source) {
        // Only the campaign world data's record of placed NPCs is cleared here; placing them again
        // happens elsewhere, when a player passes by.
        CampaignWorldData world = CampaignWorldData.get(source.m_81377_());
        world.forgetNpcs();
        say(source, "Les PNJ de l'histoire seront reposes au prochain passage d'un joueur (s'ils manquent).");
        return 1;
    }

    /**
     * Makes a captain near the caller play one of its techniques on demand, or release conqueror's
     * haki. The captain is the one within the 48 area around the caller with the smallest m_20280_
     * value whose variant id equals id; 'haki' and 'any' accept every captain.
     */
    private static int technique(CommandSourceStack source, String id, int which)
            throws CommandSyntaxException {
        ServerPlayer challenger = source.m_81375_();
        ServerLevel level = challenger.m_284548_();
        CaptainEntity captain = null;
        for (CaptainEntity candidate : level.m_45976_(CaptainEntity.class,
                challenger.m_20191_().m_82400_(48))) {
            boolean matches = candidate.getVariant().getId().equals(id)
                    || (id.equals("haki") || id.equals("any"));
            if (matches && (captain == null || candidate.m_20280_(challenger) < captain.m_20280_(challenger)))
                captain = candidate;
        }
        if (captain == null) {
            source.m_81352_(Component.m_237113_("Aucun capitaine " + id + " a moins de 48 blocs."));
            return 0;
        }
        // Conqueror's haki is released by the captain himself.
        if (id.equals("haki")) {
            Techniques.conqueror(level, captain, true);
            return 1;
        }
        // A form's own techniques take over from the captain's when it has any.
        List<Techniques.Move> moves = Techniques.of(captain.getVariant().getId());
        Forms.Form worn = captain.form();
        if (worn != null && !Techniques.of(worn.captain(), worn.id()).isEmpty())
            moves = Techniques.of(worn.captain(), worn.id());
        if (moves.isEmpty()) {
            source.m_81352_(Component.m_237113_("Ce capitaine n'a pas de technique dans world/Techniques."));
            return 0;
        }
        // Aims at a training dummy near the captain when there is one, else at the caller.
        LivingEntity target = challenger;
        // Each LivingEntity within 48 of the captain whose m_19880_ contains 'rtl_dummy'
        // overwrites target in turn, so the last one returned is aimed at, not the nearest.
        for (var stand : level.m_6443_(LivingEntity.class,
                captain.m_20191_().m_82400_(48),
                e -> e.m_19880_().contains("rtl_dummy"))) target = stand;
        // The 'RoadToLaughTaleMoveUntil' key is dropped first, just as in form, so the move is not
        // held back.
        captain.getPersistentData().m_128473_("RoadToLaughTaleMoveUntil");
        // floorMod wraps which into the list: with three moves, which 7 picks index 1 and which 0
        // picks index 0; a negative value would also stay in range.
        Techniques.play(level, captain, target, moves.get(Math.floorMod(which, moves.size())), true);
        return 1;
    }

    /**
     * Changes the form of the nearest matching captain within 48 of the caller; unlike in
     * technique, only 'any' acts as a wildcard here. A which of 0 reverts the form, a negative
     * which steps to the next rank, and any other value is the rank asked for.
     */
    private static int form(CommandSourceStack source, String id, int which) throws CommandSyntaxException {
        ServerPlayer challenger = source.m_81375_();
        ServerLevel level = challenger.m_284548_();
        CaptainEntity captain = null;
        for (CaptainEntity candidate : level.m_45976_(CaptainEntity.class,
                challenger.m_20191_().m_82400_(48))) {
            boolean matches = candidate.getVariant().getId().equals(id) || id.equals("any");
            if (matches && (captain == null || candidate.m_20280_(challenger) < captain.m_20280_(challenger)))
                captain = candidate;
        }
        if (captain == null) {
            source.m_81352_(Component.m_237113_("Aucun capitaine " + id + " a moins de 48 blocs."));
            return 0;
        }
        if (which == 0) {
            Forms.revert(captain);
            return 1;
        }
        // For a captain at form 1, a which of -1 gives rank 2.
        int rank = which < 0 ? captain.getForm() + 1 : which;
        // Clears the pending move timer so the transformation plays at once.
        captain.getPersistentData().m_128473_("RoadToLaughTaleMoveUntil");
        // transform returns false when the captain has no form of that rank, which becomes the
        // error message and a result of 0.
        if (!Forms.transform(level, captain, rank)) {
            source.m_81352_(Component.m_237113_(
                    "Ce capitaine n'a pas de forme de rang " + rank + " dans world/Forms."));
            return 0;
        }
        return 1;
    }

    /** Plays a screen effect at the player, without needing a captain or a fruit. */
    private static int fx(CommandSourceStack source, int which) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        // The effect is centred 0.1 above the player's position.
        Vec3 spot = player.m_20182_().m_82520_(0, 0.1, 0);
        switch (which) {
            case 0 -> ScreenFx.haki(level, spot, 12f, false);
            case 1 -> ScreenFx.haki(level, spot, 20f, true);
            case 2 -> ScreenFx.impact(level, spot, 8f, 1.5f);
            // Code 3 and any other value outside 0 to 2 land here, so triumph is the fallback.
            default -> ScreenFx.triumph(level, spot, 14f);
        }
        say(source, "Effet joue.");
        return 1;
    }

    /**
     * TownRaids.start returns null when the raid began, or otherwise a reason text that is put
     * into the error message.
     */
    private static int raid(CommandSourceStack source, ServerPlayer raider) {
        String why = TownRaids.start(raider.m_284548_(), raider);
        if (why != null) {
            source.m_81352_(Component.m_237113_("Pas d'attaque : " + why + "."));
            return 0;
        }
        say(source, "Attaque lancee autour de " + raider.m_36316_().getName() + ".");
        return 1;
    }

    /**
     * Makes the nearest townsfolk within 24 of the listener tell a tale; unlike the deed branches,
     * any townsfolk kind qualifies. When Tales.tell returns false, the listener has heard every
     * tale of that island, and the reply gives the total heard instead.
     */
    private static int tale(CommandSourceStack source, ServerPlayer listener) {
        TownsfolkEntity near = null;
        for (TownsfolkEntity townie : listener.m_284548_()
                .m_45976_(TownsfolkEntity.class, listener.m_20191_().m_82400_(24))) {
            if (near == null || townie.m_20280_(listener) < near.m_20280_(listener)) near = townie;
        }
        if (near == null) {
            source.m_81352_(Component.m_237113_(
                    "Aucun habitant a moins de 24 blocs de " + listener.m_36316_().getName() + "."));
            return 0;
        }
        if (!Tales.tell(listener, near)) {
            say(source, listener.m_36316_().getName() + " connait deja toutes les histoires de cette ile ("
                    + Tales.finished(listener) + " entendues en tout).");
            return 0;
        }
        // The teller's name is the string of the text returned by m_5446_.
        say(source, near.m_5446_().getString() + " raconte une histoire a "
                + listener.m_36316_().getName() + " (" + Tales.finished(listener) + " entendues jusqu'au bout).");
        return 1;
    }

    /**
     * Shared reply helper: every message sent through it is gray and is passed with false as the
     * second argument of m_288197_.
     */
    private static void say(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.GRAY), false);
    }
}
