package xyz.sysaro.roadtolaughtale.blocks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.handlers.RogerFightHandler;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.LaughTale;

/**
 * A Road Poneglyph that holds the location of <b>the One Piece itself</b> —
 * the Grand Line's final resting place, found when the understanding runs
 * deepest.
 *
 * <p>It is sheltered: it yields nothing until the crew has <b>awakened</b> it
 * by striking down the Frozen King. Once Roger is defeated, reading it hands
 * over the One Piece and the Pirate King's crown. The treasure is not behind a
 * door — it is what the Rio decrees to those who have walked far enough.</p>
 */
public class RioPoneglyphBlock extends Block {

    public RioPoneglyphBlock() {
        super(PoneglyphShape.stone(MapColor.f_283927_, 10));
        m_49959_(PoneglyphShape.defaults(
                f_49792_.m_61090_()));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Anything but a ServerPlayer in a ServerLevel falls through with PASS. The server must be
        // non-null because LaughTaleData.get here and the broadcast in settleCrown both read it.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)
                || sp.m_20194_() == null) {
            return InteractionResult.PASS;
        }

        LaughTaleData data = LaughTaleData.get(sp.m_20194_());
        // A null expedition means the player belongs to no crew, and every later step reads fields
        // of mine.
        LaughTaleData.Expedition mine = data.find(sp);
        if (mine == null) return InteractionResult.CONSUME;     // only a crew reads these

        // Each crew's Rio lies on *its own* island — a stone that is not
        // yours is not the stone that was meant for you.
        // Outside the Laugh Tale the Poneglyphs read true.
        if (LaughTale.isLaughTale(server)
                && LaughTale.islandIndexAt(pos) != mine.index) {
            sp.m_213846_(Component.m_264568_(
                    "roadtolaughtale.message.rio_not_yours",
                    "This stone was not written for your crew.")
                    .m_130940_(ChatFormatting.DARK_RED));
            // Outside the Laugh Tale the island index is never compared, so any crew may read a
            // Rio there.
            return InteractionResult.CONSUME;
        }

        // Already opened by this crew's own Frozen King — the treasure is here,
        // and the whole of the Rio's text reads true.
        if (mine.rogerDefeated) {
            // This is checked before the Roger check, so a crew whose King has fallen never starts
            // a second awakening.
            return readInFull(server, pos, sp, data, mine);
        }

        // Roger still stands — the Poneglyph shall not give up the One Piece.
        // (Check only this crew's own Roger.)
        if (RogerFightHandler.isRogerAlive(server, mine)) {
            // A click while this crew's Roger is alive only repeats the warning; awaken is not
            // called again mid-fight.
            sp.m_213846_(Component.m_237115_(
                    "roadtolaughtale.message.roger_waiting").m_130940_(ChatFormatting.DARK_RED));
            return InteractionResult.CONSUME;
        }

        // Only a live Roger blocks a fresh awakening.
        sp.m_213846_(Component.m_237115_("roadtolaughtale.rio.partial").m_130940_(ChatFormatting.GRAY));
        // Reached only when this crew's Roger is neither marked defeated nor alive.
        RogerFightHandler.awaken(server, pos, sp, mine);
        return InteractionResult.CONSUME;
    }

    /**
     * The One Piece, and the Pirate King's title. Only a crew member who was
     * <b>present</b> when its Frozen King fell claims the treasure.
     *
     * <p>{@link LaughTaleData.Expedition#canClaim} keeps those who were
     * <em>not</em> there off the pedestal — they may read the text, but the
     * treasure is not theirs to take.</p>
     */
    private InteractionResult readInFull(ServerLevel level, BlockPos pos, ServerPlayer sp,
                                         LaughTaleData data, LaughTaleData.Expedition mine) {
        // Already claimed by this player: the treasure stays claimed.
        if (PoneglyphProgress.hasClaimedRio(sp)) {
            // A repeat reader sees the text again but gets no second One Piece, no effects and no
            // crown check.
            sp.m_213846_(Component.m_237115_("roadtolaughtale.rio.text").m_130940_(ChatFormatting.WHITE));
            return InteractionResult.CONSUME;
        }
        // Tested after hasClaimedRio, so someone who has already claimed never sees the
        // not-present message.
        if (!mine.canClaim(sp.m_20148_())) {
            sp.m_213846_(Component.m_237115_("roadtolaughtale.rio.text").m_130940_(ChatFormatting.WHITE));
            sp.m_213846_(Component.m_264568_("roadtolaughtale.message.rio_not_present",
                    "You were not there when the King fell. The treasure is not yours to claim.")
                    .m_130940_(ChatFormatting.GRAY));
            return InteractionResult.CONSUME;
        }

        // Marked claimed before the item is handed over, so the hasClaimedRio branch above catches
        // every later read.
        PoneglyphProgress.setClaimedRio(sp, true);
        PoneglyphProgress.setDefeatedRoger(sp, true);   // the treasure implies the deed

        ItemStack straw = new ItemStack(RTLItems.ONE_PIECE.get());
        // Only a failed inventory add reaches m_36176_, so the single stack goes one way or the
        // other, never both.
        if (!sp.m_150109_().m_36054_(straw)) sp.m_36176_(straw, false);

        // Centred on the block's x and z, a block and a half above its base. A Rio at (10, 64, -3)
        // bursts from (10.5, 65.5, -2.5), spread 1.5 / 2.0 / 1.5.
        level.m_8767_(ParticleTypes.f_123810_,
                pos.m_123341_() + 0.5, pos.m_123342_() + 1.5, pos.m_123343_() + 0.5, 200, 1.5, 2.0, 1.5, 0.4);
        level.m_5594_(null, pos, RTLSounds.TREASURE_CHIME.get(), SoundSource.BLOCKS, 1.5F, 1.0F);

        sp.m_213846_(Component.m_237115_("roadtolaughtale.rio.header")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        sp.m_213846_(Component.m_237115_("roadtolaughtale.rio.text").m_130940_(ChatFormatting.WHITE));

        // The Rio speaks for all four movements.
        Voices.playSequence(sp,
                VoiceLine.RIO_1, VoiceLine.RIO_2, VoiceLine.RIO_3, VoiceLine.RIO_4);

        // The treasure implies the crown — but with the one-king-per-server
        // config the seat may already be taken.
        if (settleCrown(sp, data, mine)) {
            // Quest hooks fire only on a new crowning.
            RTLQuestHooks.onCrowned(sp);
        }

        return InteractionResult.CONSUME;
    }

    /**
     * Grants the Pirate King's title, honouring the one-crown-per-server rule.
     *
     * @return {@code true} when this crew was newly crowned.
     */
    private boolean settleCrown(ServerPlayer sp, LaughTaleData data,
                                LaughTaleData.Expedition mine) {
        // With the one-king rule off, crownTaken stays false and every claimant is crowned anew
        // through data.crown.
        boolean crownTaken = RTLConfig.oneKingPerServer() && data.hasKing();

        // The reader keeps the One Piece either way; only the title, the flag and the quest hook
        // are withheld.
        if (crownTaken && !data.isKingsCrew(mine)) {
            // Another crew holds the crown. The One Piece is still yours — but
            // the title belongs to the other captain, and only this reader is told.
            sp.m_213846_(Component.m_237110_("roadtolaughtale.message.king_taken",
                    Component.m_237113_(data.kingName()).m_130940_(ChatFormatting.YELLOW),
                    Component.m_237113_(data.kingCrew()).m_130940_(ChatFormatting.YELLOW))
                    .m_130940_(ChatFormatting.GRAY));
            // The crowned line still plays here, to this reader alone.
            Voices.playSequence(sp, VoiceLine.KING_CROWNED);
            return false;
        }

        // The king is from this reader's own crew, so the reader's own Pirate King flag is not
        // set.
        if (crownTaken) {
            // The deed stands; the seat is already filled by this reader's own crew.
            sp.m_213846_(Component.m_237110_("roadtolaughtale.message.king_crew",
                    Component.m_237113_(data.kingName()).m_130940_(ChatFormatting.GOLD))
                    .m_130940_(ChatFormatting.GRAY));
            return false;
        }

        // Recorded in the shared data before the player flag, so hasKing is true for any later
        // reader.
        data.crown(sp, mine);
        PoneglyphProgress.setPirateKing(sp, true);

        // Voice for the player who was crowned; everyone else hears of it
        // through the broadcast.
        Voices.playSequence(sp, VoiceLine.KING_CROWNED);

        // The server is non-null here, because the only path in passed the null check in m_6227_.
        sp.m_20194_().m_6846_().m_240416_(
                Component.m_237110_("roadtolaughtale.message.new_king", sp.m_5446_())
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        return true;
    }

    // ------------------------------------------------------------- placement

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

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // This must add the same properties PoneglyphShape.defaults fills in the constructor, or
        // the default state could not carry them.
        PoneglyphShape.addProperties(builder);
    }
}
