/*
 * A fixed block that faces horizontally and opens the news panel when a player right-clicks it.
 * Its facing is a registered state property that defaults to north and is set toward the placer
 * when placed. On the server, a click plays a sound and then calls DenDen.open for that player.
 */
package xyz.sysaro.roadtolaughtale.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import xyz.sysaro.roadtolaughtale.news.DenDen;

/**
 * Version « image » du Den-Den Mushi : clic droit pour ouvrir le panneau de
 * news, sous forme de bloc fixe.
 */
public class VisualDenDenBlock extends HorizontalDirectionalBlock {

    public VisualDenDenBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283919_).m_60913_(1.5f, 3.0f)
                .m_60918_(SoundType.f_56736_).m_60953_(state -> 7));
        // The default state can only carry the facing value because the property is registered
        // below.
        m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // The block takes the opposite of the placer's horizontal direction, so a player looking
        // north gets a block facing south, toward them.
        return m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // DenDen.open needs a ServerPlayer, so the panel is opened only on the server side.
        if (!level.f_46443_ && player instanceof ServerPlayer viewer) {
            level.m_5594_(null, pos, SoundEvents.f_12210_.m_203334_(), SoundSource.BLOCKS, 1f, 1.4f);
            DenDen.open(viewer, true);
        }
        // The click counts as a success on both sides, so it is consumed on the client as well.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
