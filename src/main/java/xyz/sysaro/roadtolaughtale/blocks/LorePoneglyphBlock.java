package xyz.sysaro.roadtolaughtale.blocks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;

/**
 * A lore poneglyph. Reading it without paper shows its inscription; copying it
 * with tracing paper records the lore for the player and hands out a rubbing
 * ({@link xyz.sysaro.roadtolaughtale.init.RTLItems#LORE_RUBBING}).
 * <p>How much of the inscription is shown depends on how many lore stones the
 * player has already copied. Geometry is the shared {@link PoneglyphShape}.
 */
public class LorePoneglyphBlock extends Block {

    /** Which lore stone, indices 0-7. */
    public static final IntegerProperty LORE = IntegerProperty.m_61631_(
            "lore", 0, 7);

    /** Blue dust for the ring on the struck face. */
    private static final DustParticleOptions BLUE_DUST =
            new DustParticleOptions(new Vector3f(0.35F, 0.7F, 1.0F), 1.0F);

    public LorePoneglyphBlock() {
        super(PoneglyphShape.stone(MapColor.f_283743_, 3));
        this.m_49959_(PoneglyphShape.defaults(this.f_49792_.m_61090_().m_61124_(LORE, 0)));
    }

    /** The stone's subject, read off its state. */
    public static LorePoneglyph loreOf(BlockState state) {
        return LorePoneglyph.byIndex(state.m_61143_(LORE));
    }

    /**
     * Without paper: shows the inscription and asks for paper. With paper:
     * copies the stone once per player, spending one sheet outside creative.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        boolean usingPaper = held.m_150930_(RTLItems.TRACING_PAPER.get());
        // Paper only in the off hand: let the off-hand use handle it.
        if (hand == InteractionHand.MAIN_HAND && !usingPaper
                && player.m_21206_().m_150930_(RTLItems.TRACING_PAPER.get())) {
            return InteractionResult.PASS;
        }
        // Progress, messages and particles are only handled on the server side; the client just
        // reports success.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) {
            return InteractionResult.PASS;
        }

        LorePoneglyph lore = loreOf(state);
        // This is taken before addLore below. Afterwards the count is at least 1, so this check
        // would never pass.
        boolean firstEver = PoneglyphProgress.countLore(player) == 0;

        if (!usingPaper) {
            // Show the inscription and ask for paper.
            int depth = PoneglyphProgress.countLore(player);
            sp.m_213846_(Component.m_237119_()
                    .m_7220_(lore.getName().m_6881_().m_130940_(ChatFormatting.AQUA))
                    .m_7220_(Component.m_237113_(" : ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(lore.getInscription(depth).m_6881_()
                            .m_130940_(ChatFormatting.GRAY)));
            sp.m_213846_(Component.m_237115_("roadtolaughtale.message.need_paper")
                    .m_130940_(ChatFormatting.YELLOW));
            glyphStream(sl, hit, sp, ParticleTypes.f_123809_, 12);
            level.m_5594_(null, pos, RTLSounds.PONEGLYPH_READ.get(), SoundSource.BLOCKS, 0.8F, 1.1F);
            return InteractionResult.CONSUME;
        }

        // For a stone already copied, this returns before the sheet is spent, so a repeat click
        // costs nothing.
        if (PoneglyphProgress.hasLore(player, lore)) {
            sp.m_213846_(Component.m_237110_(
                            "roadtolaughtale.message.already_copied", lore.getName())
                    .m_130940_(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }

        // Copy: spend the paper, record the lore, hand out a rubbing.
        if (!player.m_150110_().f_35937_) held.m_41774_(1);
        PoneglyphProgress.addLore(player, lore);

        ItemStack rubbing = new ItemStack(RTLItems.LORE_RUBBING.get());
        // Rubbings carry the stone's ordinal under "LoreIndex"; code reading the rubbing has to
        // use the same key.
        rubbing.m_41784_().m_128405_("LoreIndex", lore.ordinal());
        give(player, rubbing);

        // Glyph stream to the reader, a ring on the struck face and a burst at the hit point.
        glyphStream(sl, hit, sp, ParticleTypes.f_123809_, 28);
        faceRing(sl, hit, BLUE_DUST, 0.8, 20);
        sl.m_8767_(ParticleTypes.f_175827_,
                hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_,
                12, 0.4, 0.4, 0.4, 0.05);
        level.m_5594_(null, pos, RTLSounds.PONEGLYPH_READ.get(), SoundSource.BLOCKS, 1.0F, 1.0F);

        // This is counted after addLore, so it includes this stone: a first copy gives 1.
        int known = PoneglyphProgress.countLore(player);
        sp.m_213846_(Component.m_237119_()
                .m_7220_(lore.getName().m_6881_().m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_(" : ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(lore.getInscription(known).m_6881_()
                        .m_130940_(ChatFormatting.WHITE)));
        if (LorePoneglyph.isPartial(known)) {
            sp.m_213846_(Component.m_237115_("roadtolaughtale.message.partial_reading")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        sp.m_213846_(Component.m_237110_("roadtolaughtale.message.lore_progress",
                        known, LorePoneglyph.ALL.length)
                .m_130940_(ChatFormatting.AQUA));
        // Voice line by moment: first copy, full set, or an ordinary copy.
        if (firstEver) {
            // The first copy wins even when it also completes the set; the full-set line only
            // plays on a later copy that reaches ALL.length.
            Voices.play(sp, VoiceLine.LORE_FIRST);
        } else if (known >= LorePoneglyph.ALL.length) {
            Voices.play(sp, VoiceLine.LORE_ALL);
        } else {
            Voices.play(sp, VoiceLine.LORE_READ);
        }

        // Learning the script, or a reminder of why road stones stay unreadable.
        if (Campaign.checkScriptLearned(sp)) {
            scriptLearnedBurst(sl, sp);
        } else if (Campaign.enabled() && !Campaign.canReadRoads(sp)) {
            sp.m_213846_(RoadPoneglyphBlock.cannotReadReason(sp)
                    .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
        }
        // This runs after the script check, so a script learned on this very copy grants the
        // advancement in the same click. It is also called on every later copy while roads stay
        // readable.
        if (Campaign.canReadRoads(sp)) RTLAdvancements.grantAncientScript(sp);
        RTLQuestHooks.onLorePoneglyphCopied(sp);
        WorldGovernmentHandler.onStoneCopied(sp, false);
        return InteractionResult.CONSUME;
    }

    private static void give(Player player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    /** Particles streaming between random points on the struck face and the player. */
    public static void glyphStream(ServerLevel level, BlockHitResult hit, ServerPlayer sp,
                                   ParticleOptions particle, int count) {
        RandomSource r = level.m_213780_();
        Vec3 from = hit.m_82450_();
        Vec3[] axes = faceAxes(hit.m_82434_());
        // Particles start at the player, 2.1 above the feet, and fly toward points on the face, so
        // the stream runs from reader to stone.
        double tx = sp.m_20185_(), ty = sp.m_20186_() + 2.1, tz = sp.m_20189_();
        for (int i = 0; i < count; i++) {
            // u and v lie in [-1, 1) and the axes are unit length, so targets fill a 2 by 2 square
            // centred on the hit point; u = 0.5 lands half a block along the first axis.
            double u = (r.m_188500_() - 0.5) * 2.0;
            double v = (r.m_188500_() - 0.5) * 2.0;
            double sx = from.f_82479_ + axes[0].f_82479_ * u + axes[1].f_82479_ * v;
            double sy = from.f_82480_ + axes[0].f_82480_ * u + axes[1].f_82480_ * v;
            double sz = from.f_82481_ + axes[0].f_82481_ * u + axes[1].f_82481_ * v;
            // count 0: the offsets act as the particle's direction
            level.m_8767_(particle, tx, ty, tz, 0, sx - tx, sy - ty, sz - tz, 1.0);
        }
    }

    /** Particles scattered along the line from the hit point to the player. */
    public static void dustTrail(ServerLevel level, BlockHitResult hit, ServerPlayer sp,
                                 ParticleOptions particle, int count) {
        RandomSource r = level.m_213780_();
        Vec3 from = hit.m_82450_();
        // The trail ends 1.1 above the feet. t in [0, 1) picks a uniform point on the segment,
        // with t = 0.5 being the midpoint.
        Vec3 to = new Vec3(sp.m_20185_(), sp.m_20186_() + 1.1, sp.m_20189_());
        for (int i = 0; i < count; i++) {
            double t = r.m_188500_();
            level.m_8767_(particle,
                    from.f_82479_ + (to.f_82479_ - from.f_82479_) * t,
                    from.f_82480_ + (to.f_82480_ - from.f_82480_) * t,
                    from.f_82481_ + (to.f_82481_ - from.f_82481_) * t,
                    1, 0.08, 0.08, 0.08, 0.0);
        }
    }

    /** One ring of {@code particle} on the face the player struck. */
    public static void faceRing(ServerLevel level, BlockHitResult hit,
                                ParticleOptions particle,
                                double radius, int points) {
        Direction face = hit.m_82434_();
        Vec3 normal = Vec3.m_82528_(face.m_122436_());
        // The centre is lifted 0.08 along the face normal so the ring sits just in front of the
        // face rather than inside the stone.
        Vec3 center = hit.m_82450_().m_82549_(normal.m_82490_(0.08));
        Vec3[] axes = faceAxes(face);
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced: 20 points give 18 degrees between neighbours, and with
            // radius 0.8 the ring is 1.6 across.
            double angle = Math.PI * 2 * i / points;
            double ca = Math.cos(angle) * radius;
            double sa = Math.sin(angle) * radius;
            level.m_8767_(particle,
                    center.f_82479_ + axes[0].f_82479_ * ca + axes[1].f_82479_ * sa,
                    center.f_82480_ + axes[0].f_82480_ * ca + axes[1].f_82480_ * sa,
                    center.f_82481_ + axes[0].f_82481_ * ca + axes[1].f_82481_ * sa,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** Orthonormal axes spanning the plane of a stone's face. */
    private static Vec3[] faceAxes(Direction face) {
        // Top and bottom faces are spanned by X and Z.
        if (face.m_122434_() == Direction.Axis.Y) {
            return new Vec3[]{new Vec3(1, 0, 0), new Vec3(0, 0, 1)};
        }
        Vec3 n = Vec3.m_82528_(face.m_122436_());
        // For side faces, turning the normal a quarter about Y gives the horizontal axis; a normal
        // of (0, 0, -1) gives (1, 0, 0). The second axis is straight up. Both are unit length and
        // perpendicular to the normal.
        return new Vec3[]{new Vec3(-n.f_82481_, 0, n.f_82479_), new Vec3(0, 1, 0)};
    }

    /** Particle burst and sound around the player when the script is learned. */
    public static void scriptLearnedBurst(ServerLevel level, ServerPlayer sp) {
        level.m_8767_(ParticleTypes.f_123767_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 90, 0.5, 0.9, 0.5, 0.55);
        level.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.2,
                sp.m_20189_(), 40, 0.8, 1.0, 0.8, 1.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    // ---- shape plumbing: delegated to PoneglyphShape --------------------------------

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LORE);
        PoneglyphShape.addProperties(builder);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return PoneglyphShape.placement(this, context);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbourState,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return PoneglyphShape.update(state, direction, neighbourState);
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
