package xyz.sysaro.roadtolaughtale.blocks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.handlers.WorldGovernmentHandler;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;

/**
 * One of the four <b>Road Poneglyphs</b> — stones that every crew must collect
 * to reach the One Piece.
 *
 * <p>Once enough lore has been read, the stone can be read aloud by hand, or
 * copied with Tracing Paper into a rubbing of its road. Copying the last of the
 * roads raises a pillar of light above the stone.</p>
 *
 * <p>Which road a block holds is read from its {@link #VARIANT} property.</p>
 */
public class RoadPoneglyphBlock extends Block {

    /**
     * Four values, 0 to 3, one per road. roadOf hands this number straight to
     * RoadPoneglyph.byIndex.
     */
    public static final IntegerProperty VARIANT =
            IntegerProperty.m_61631_("variant", 0, 3);

    public RoadPoneglyphBlock() {
        super(PoneglyphShape.stone(MapColor.f_283913_, 5));
        // The shape properties plus the road variant.
        m_49959_(PoneglyphShape.defaults(
                f_49792_.m_61090_().m_61124_(VARIANT, 0)));
    }

    /** The road this Poneglyph names. */
    public static RoadPoneglyph roadOf(BlockState state) {
        // Any value the VARIANT range allows reaches byIndex, so the road list needs an entry for
        // each of 0 to 3.
        return RoadPoneglyph.byIndex(state.m_61143_(VARIANT));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // A main hand without the Tracing Paper steps aside when the off hand
        // carries it, so the off-hand paper copies the wall instead of the main
        // hand only reading it aloud.
        ItemStack held = player.m_21120_(hand);
        boolean holdingPaper = held.m_150930_(RTLItems.TRACING_PAPER.get());
        // Runs before the f_46443_ return, so both sides pass on the same hand. Otherwise the main
        // hand would answer SUCCESS and the off-hand call would not follow.
        if (hand == InteractionHand.MAIN_HAND && !holdingPaper
                && player.m_21206_().m_150930_(RTLItems.TRACING_PAPER.get())) {
            return InteractionResult.PASS;
        }

        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
            return InteractionResult.PASS;
        }

        RoadPoneglyph road = roadOf(state);

        // Until the campaign allows it, the stone translates nothing.
        if (!Campaign.canReadRoads(player)) {
            // The gate comes before the paper checks, so a locked stone never spends Tracing
            // Paper.
            sp.m_213846_(cannotReadReason(player).m_130940_(ChatFormatting.DARK_RED));
            // Pitch 0.6, against 1.0 on the other plays, marks the refusal by ear.
            level.m_5594_(null, pos, RTLSounds.PONEGLYPH_READ.get(),
                    SoundSource.BLOCKS, 0.6F, 0.6F);   // a dull, frustrated thud
            return InteractionResult.CONSUME;
        }

        // No paper: the stone can only be read aloud, not copied.
        if (!holdingPaper) {
            sp.m_213846_(Component.m_237119_()
                    .m_7220_(road.getName())
                    .m_7220_(Component.m_237113_(" : ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(road.getInscription().m_6881_().m_130940_(ChatFormatting.GRAY)));
            sp.m_213846_(Component.m_237115_("roadtolaughtale.message.need_paper")
                    .m_130940_(ChatFormatting.YELLOW));
            // Twelve glyph particles for a plain reading; a copy sends 24.
            LorePoneglyphBlock.glyphStream(server, hit, sp, ParticleTypes.f_123809_, 12);
            level.m_5594_(null, pos, RTLSounds.PONEGLYPH_READ.get(),
                    SoundSource.BLOCKS, 0.8F, 1.0F);   // a faint hiss — read it, but not copy it
            return InteractionResult.CONSUME;
        }

        // Copying the one you already hold buys nothing.
        if (PoneglyphProgress.hasRoad(player, road)) {
            // Returns before the paper is spent, so re-copying a road already held costs nothing.
            sp.m_213846_(Component.m_237110_("roadtolaughtale.message.already_copied",
                    road.getName()).m_130940_(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }

        // ---- Paper held: take the impression a single time -------------------

        if (!player.m_150110_().f_35937_) held.m_41774_(1);

        // addRoad reports whether the road is new; countRoads gives the tally
        // used to know when the last has been copied.
        boolean firstEver = PoneglyphProgress.addRoad(player, road);
        // Counted after addRoad, so the tally includes this road: a third distinct road gives
        // found = 3.
        int found = PoneglyphProgress.countRoads(player);

        // The rubbing is the item a crew carries away from the stone.
        ItemStack rubbing = new ItemStack(RTLItems.roadRubbing(road).get());
        // Only a failed inventory add reaches m_36176_.
        if (!player.m_150109_().m_36054_(rubbing)) player.m_36176_(rubbing, false);

        LorePoneglyphBlock.glyphStream(server, hit, sp, ParticleTypes.f_123809_, 24); // ink inhaled into the paper
        LorePoneglyphBlock.dustTrail(server, hit, sp, RED_DUST, 14);
        LorePoneglyphBlock.faceRing(server, hit, RED_DUST, 0.9, 20);
        // The extra burst is tied to addRoad reporting the road as new.
        if (firstEver) runeBurst(server, hit);
        level.m_5594_(null, pos, RTLSounds.ROAD_UNLOCK.get(), SoundSource.BLOCKS, 1.0F, 1.0F);

        // The road's name and its full inscription.
        sp.m_213846_(Component.m_237119_()
                .m_7220_(road.getName())
                .m_7220_(Component.m_237113_(" : ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(road.getInscription().m_6881_().m_130940_(ChatFormatting.WHITE)));
        sp.m_213846_(Component.m_237110_("roadtolaughtale.message.road_progress",
                found, RoadPoneglyph.ALL.length).m_130940_(ChatFormatting.GOLD));

        // Each road gets its own reading; the last also sounds the long call.
        VoiceLine roadVoice = switch (road) {
            // A switch expression over the enum must cover every constant, so a new road will not
            // compile until it gets a voice here.
            case ZOU        -> VoiceLine.ROAD_ZOU;
            case WHOLE_CAKE -> VoiceLine.ROAD_WHOLE_CAKE;
            case WANO       -> VoiceLine.ROAD_WANO;
            case ELBAPH     -> VoiceLine.ROAD_ELBAPH;
        };
        RTLAdvancements.grantRoad(sp, road);

        // Uses >= against ALL.length, so the pillar and long call come with the copy that
        // completes the set. Roads already held return earlier and never reach here.
        if (found >= RoadPoneglyph.ALL.length) {
            lightPillar(server, pos, hit);
            Voices.playSequence(sp, roadVoice, VoiceLine.ROAD_LAST);
        } else {
            Voices.play(sp, roadVoice);
        }

        // The hooks run last, after the rubbing, progress and advancement are in place.
        RTLQuestHooks.onRoadPoneglyphCopied(sp);
        // Tell the World Government handler that a road stone was copied.
        WorldGovernmentHandler.onStoneCopied(sp, true);
        return InteractionResult.CONSUME;
    }

    /**
     * Reddish dust at scale 1.2 for the copy effects. BIG_RED_DUST at 2.0 forms the pillar's outer
     * column.
     */
    private static final DustParticleOptions RED_DUST =
            new DustParticleOptions(new Vector3f(0.90F, 0.10F, 0.08F), 1.2F);
    private static final DustParticleOptions BIG_RED_DUST =
            new DustParticleOptions(new Vector3f(1.00F, 0.15F, 0.10F), 2.0F);

    /** Why this Poneglyph will not give up its road — varies with the campaign's progress. */
    public static MutableComponent cannotReadReason(Player player) {
        // The campaign off: nothing is gated, so the honest message is plain.
        if (!Campaign.enabled()) {
            // With the campaign off, the message names the fixed REQUIRED_LORE of 3, not
            // Campaign.loreRequired().
            return Component.m_237110_("roadtolaughtale.message.cannot_read",
                    RoadPoneglyphBlock.REQUIRED_LORE);
        }
        // Until the Ohara act is done, the reason names it, with the lore count so far against the
        // required count.
        if (!Campaign.oharaActDone(player)) {
            return Component.m_237110_("roadtolaughtale.message.cannot_read_ohara",
                    PoneglyphProgress.countLore(player), Campaign.loreRequired());
        }
        return Component.m_237110_("roadtolaughtale.message.cannot_read_more",
                PoneglyphProgress.countLore(player), Campaign.loreRequired());
    }

    /** Lore Poneglyphs named in the message shown when the campaign is off. */
    public static final int REQUIRED_LORE = 3;

    /** A mini burst of runes around a freshly copied Road Poneglyph. */
    private static void runeBurst(ServerLevel level, BlockHitResult hit) {
        // The hit location centres the burst on the clicked point of the face.
        Vec3 c = hit.m_82450_();
        level.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_, c.f_82481_, 24, 0.25, 0.35, 0.25, 0.12);
        LorePoneglyphBlock.faceRing(level, hit, ParticleTypes.f_123810_, 0.5, 12);
        // A single particle with no spread and no speed.
        level.m_8767_(ParticleTypes.f_123747_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0, 0, 0, 0);
    }

    /**
     * With a step of 2, the pillar loop makes 24 layers (y offsets 0 to 46), then a crown burst at
     * offset 48.
     */
    private static final int PILLAR_HEIGHT = 48;
    /**
     * Compared squared in sendFar: 160 × 160 = 25600.
     */
    private static final double PILLAR_VIEW_DISTANCE = 160.0;

    /**
     * Raise a red/white pillar of light rising from this Poneglyph. It is very
     * large, so it is sent directly to every player within range rather than
     * through the vanilla particle-distance cull.
     */
    private static void lightPillar(ServerLevel level, BlockPos clicked, BlockHitResult hit) {
        // Rise from the top of any connected Poneglyph mass.
        BlockPos.MutableBlockPos top = clicked.m_122032_();
        // Climbs at most 12 stacked Road Poneglyphs. Clicking at y=64 with two more stacked above
        // stops at top y=66, so base is 67 and the crown burst sits at 115.
        for (int i = 0; i < 12 && level.m_8055_(top.m_7494_()).m_60713_(RTLBlocks.ROAD_PONEGLYPH.get()); i++) {
            top.m_122184_(0, 1, 0);
        }
        // x and z come from the hit point, not the block centre, so the column stands over where
        // the face was clicked.
        double x = hit.m_82450_().f_82479_;
        double z = hit.m_82450_().f_82481_;
        double base = top.m_123342_() + 1.0;

        for (int y = 0; y < PILLAR_HEIGHT; y += 2) {
            // Bright core plus a red surrounding column.
            sendFar(level, ParticleTypes.f_123810_, x, base + y, z, 2, 0.12, 0.6, 0.12, 0.01);
            sendFar(level, BIG_RED_DUST, x, base + y, z, 3, 0.25, 0.6, 0.25, 0.0);
        }
        // A burst at the crown.
        sendFar(level, ParticleTypes.f_123810_, x, base + PILLAR_HEIGHT, z, 40, 1.5, 0.5, 1.5, 0.05);

        // The long, bright toll of a beacon lit across the sea.
        level.m_5594_(null, top, SoundEvents.f_11736_,
                SoundSource.BLOCKS, 2.0F, 0.7F);
    }

    /** Sends a particle directly to every player within {@link #PILLAR_VIEW_DISTANCE}. */
    private static void sendFar(ServerLevel level, ParticleOptions particle,
                                double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        for (ServerPlayer viewer : level.m_6907_()) {
            // Each player is measured from the particle's own position, so a viewer near the crown
            // but far from the base still gets the upper layers.
            if (viewer.m_20275_(x, y, z) <= PILLAR_VIEW_DISTANCE * PILLAR_VIEW_DISTANCE) {
                level.m_8624_(viewer, particle, /* force */ true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    // ------------------------------------------------------------- placement

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // VARIANT must be registered here, or the default state in the constructor could not set
        // it.
        builder.m_61104_(VARIANT);
        PoneglyphShape.addProperties(builder);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return PoneglyphShape.placement(this, ctx);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbor,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return PoneglyphShape.update(state, dir, neighbor);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return PoneglyphShape.rotate(state, rotation);
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return PoneglyphShape.mirror(state, mirror);
    }
}
