package xyz.sysaro.roadtolaughtale.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.AbstractGlassBlock;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An unbreakable, glass-like bubble membrane:
 * <ul>
 *   <li>players, non-mob entities and mobs ridden by a player pass through it;
 *   every other mob collides with it, and {@code getBlockPathType} keeps mobs
 *   from pathing through it;</li>
 *   <li>players inside it get particles and a sound every few ticks;</li>
 *   <li>it neither takes nor holds fluids ({@link LiquidBlockContainer}).</li>
 * </ul>
 */
public class BubbleMembraneBlock extends AbstractGlassBlock implements LiquidBlockContainer {
    public BubbleMembraneBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283869_)
                .m_60913_(-1.0F, 3_600_000.0F)            // unbreakable
                .m_222994_()
                .m_60955_()                               // no occlusion
                .m_60953_(s -> 5)
                .m_60918_(SoundType.f_56750_)
                .m_60960_((s, l, p) -> false)
                .m_60971_((s, l, p) -> false)
                .m_60922_((s, l, p, t) -> false)
                .m_60924_((s, l, p) -> false));
    }

    @Override
    public VoxelShape m_5939_(BlockState st, BlockGetter l, BlockPos p, CollisionContext ctx) {
        // Empty collision for entities that pass (see passes), full block otherwise.
        if (ctx instanceof EntityCollisionContext ec && ec.m_193113_() != null
                && passes(ec.m_193113_())) {
            return Shapes.m_83040_();
        }
        return Shapes.m_83144_();
    }

    // Everything but mobs passes; a mob passes only while a player controls it.
    private static boolean passes(Entity e) {
        // A mob with no controlling entity (null) fails the instanceof check and collides, as does
        // a mob steered by anything other than a player.
        return !(e instanceof Mob mob) || mob.m_6688_() instanceof Player;
    }

    /** Mobs never path through the membrane. */
    @Override
    public BlockPathTypes getBlockPathType(BlockState st, BlockGetter l, BlockPos p, Mob m) {
        // This is returned for every mob, including player-ridden ones that collision lets
        // through, so pathfinding treats the block as solid either way.
        return BlockPathTypes.BLOCKED;
    }

    @Override
    public void m_7892_(BlockState st, Level level, BlockPos pos, Entity e) {
        // Runs only on a ServerLevel and only for players. The counter test matches one value in
        // eight, e.g. 0, 8 and 16, which spaces out the effect.
        if (level instanceof ServerLevel sl && e instanceof Player && (e.f_19797_ % 8 == 0)) {
            sl.m_8767_(ParticleTypes.f_123772_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5,
                    e.m_20189_(), 6, 0.3, 0.5, 0.3, 0.02);
            // The sound plays at the membrane's position, not at the player's.
            sl.m_5594_(null, pos, SoundEvents.f_11773_, SoundSource.BLOCKS, 0.6F,
                    0.8F + level.f_46441_.m_188501_() * 0.4F);
        }
    }

    // LiquidBlockContainer: never accept or hold any fluid.
    @Override
    public boolean m_6044_(BlockGetter l, BlockPos p, BlockState st, Fluid fluid) {
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor l, BlockPos p, BlockState st, FluidState fs) {
        return false;
    }

    /** Occasional particles on a random neighbouring side: in water, or less
     *  often in air. */
    @Override
    public void m_214162_(BlockState st, Level level, BlockPos pos, RandomSource r) {
        // Most calls return here. The water branch needs this draw to be 0, and the air branch
        // also needs a second draw of 0, which is why air particles are rarer.
        if (r.m_188503_(14) != 0) return;
        Direction d = Direction.m_235672_(r);
        // Particles are offset from the chosen neighbour's corner, not from the membrane's own
        // position.
        BlockPos np = pos.m_121945_(d);
        if (level.m_6425_(np).m_205070_(FluidTags.f_13131_)) {
            level.m_7106_(ParticleTypes.f_123774_, np.m_123341_() + r.m_188500_(),
                    np.m_123342_() + r.m_188500_(), np.m_123343_() + r.m_188500_(), 0, 0.04, 0);
        } else if (level.m_8055_(np).m_60795_() && r.m_188503_(3) == 0) {
            level.m_7106_(ParticleTypes.f_123772_, np.m_123341_() + r.m_188500_(),
                    np.m_123342_() + r.m_188500_(), np.m_123343_() + r.m_188500_(), 0, 0, 0);
        }
    }
}
