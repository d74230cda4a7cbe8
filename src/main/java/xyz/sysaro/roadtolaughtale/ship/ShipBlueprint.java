/*
 * Turns a ShipType into a map from local block positions to block states, computing all of it once
 * in the constructor. The constructor first rounds and clamps the type's float dimensions, then
 * build() lays down layers in a fixed order: the hull, an optional stern castle with a ladder,
 * masts with sails, the figurehead and finally the helm spot. Later layers overwrite or remove
 * blocks from earlier ones, so that order matters. A nested Palette record chooses materials per
 * ship type. The static toWorld and rotate helpers map the finished local layout onto a world
 * origin and heading.
 */
package xyz.sysaro.roadtolaughtale.ship;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * 船体蓝图: 从 {@link ShipType} 程序化生成局部坐标下的方块图纸.
 *
 * <p>局部坐标约定: z 从船尾 (0) 到船首 (length-1), x 为横向 (中心线 x=0),
 * y=0 为龙骨层. 船体宽度在船首附近按平方根曲线收窄, 桅杆行位由相对船中的偏移映射.
 */
public final class ShipBlueprint {
    public final ShipType type;
    /** 总长 (格). */
    public final int length;
    /** 半宽 (船体按此 X 坐标放置方块). */
    public final int halfBeam;
    /** 甲板面高度 (龙骨=0). */
    public final int deckY;
    /** 艉楼长/高, 0 表示无艉楼. */
    public final int castleLen, castleH;

    /**
     * A LinkedHashMap keeps positions in the order they were first placed. A later put on the same
     * position replaces the state but keeps that position's original order, and remove calls carve
     * out air.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Palette palette;
    /**
     * Holds the origin until build() sets the real helm position at its end.
     */
    private BlockPos helm = BlockPos.f_121853_;

    public ShipBlueprint(ShipType type) {
        this.type = type;
        this.palette = Palette.of(type);
        // The length is rounded and clamped to at least 6; for example, a type length of 13.4
        // gives 13 rows.
        this.length = Math.max(6, Math.round(type.length()));
        // For a beam of 5: 2.5 - 0.25 = 2.25, which rounds to 2, so the hull spans x from -2 to 2.
        // For a beam of 1: 0.25 rounds to 0, which is clamped up to 1.
        this.halfBeam = Math.max(1, Math.round(type.beam() / 2f - 0.25f));
        this.deckY = Math.max(1, Math.round(type.deck() - type.draft()));
        // Without a castle, both castleLen and castleH are 0; with one, the length is at least 2
        // and the height at least 1.
        this.castleLen = type.castle() > 0 ? Math.max(2, Math.round(type.castleLen())) : 0;
        this.castleH = type.castle() > 0 ? Math.max(1, Math.round(type.castle())) : 0;
        build();
    }

    public Map<BlockPos, BlockState> blocks() { return blocks; }
    public BlockPos helmPos() { return helm; }

    /** 给定行 z 的船体半宽 (靠近船首按平方根曲线收窄). */
    public int halfWidthAt(int z) {
        int fromBow = (length - 1) - z;
        int taper = Math.max(2, Math.round(type.taper()));
        // Example with halfBeam 3 and taper 4: at the bow row, t = 0.125, giving 3 × 0.354, which
        // rounds to 1. One row back, t = 0.375, giving 2. At fromBow 4, t = 1.125, so the full
        // width of 3 is used.
        float t = (fromBow + 0.5f) / taper;
        if (t >= 1) return halfBeam;
        return Math.max(0, Math.round(halfBeam * (float) Math.sqrt(t)));
    }

    private int row(float f) { // 相对船中的纵向偏移 → 行 z
        // Floors the mid-ship offset and clamps it to a valid row; for example, with length 20, f
        // = -3.5 gives row 6.
        return Mth.m_14045_(Mth.m_14143_(f + length / 2f), 0, length - 1);
    }

    private void put(int x, int y, int z, BlockState s) {
        blocks.put(new BlockPos(x, y, z), s);
    }

    private void build() {
        Palette p = palette;
        int top = deckY;
        for (int z = 0; z < length; z++) {
            int w = halfWidthAt(z);
            boolean bowTip = z == length - 1;
            for (int x = -w; x <= w; x++) {
                // Edge cells are the two side columns plus every cell of the stern row and the bow
                // row; only these get wall blocks, which leaves the hull hollow.
                boolean edge = Math.abs(x) == w || z == 0 || bowTip;
                // y=0 龙骨层, 两舷边缘用 lower
                BlockState belly = Math.abs(x) == w && w > 1 ? p.lower : p.keel;
                put(x, 0, z, belly);
                for (int y = 1; y < top; y++) if (edge)
                    put(x, y, z, y == top - 1 && p.band != null ? p.band : p.hull);
                put(x, top, z, edge ? p.hull : p.deck);
                // 舷墙/栏杆
                if (edge) put(x, top + 1, z, p.rail);
            }
        }
        // 艉楼
        if (castleLen > 0) {
            int ch = castleH;
            // The castle starts from the stern row and shares the hull's tapered width for each
            // row.
            for (int z = 0; z < castleLen; z++) {
                int w = halfWidthAt(z);
                for (int x = -w; x <= w; x++) {
                    boolean wall = Math.abs(x) == w || z == 0 || z == castleLen - 1;
                    for (int y = top + 1; y < top + 1 + ch; y++) if (wall) {
                        // Windows go only in the stern wall, at even x positions inside the
                        // corners, and at mid height. For example, with ch = 3 and top = 4, the
                        // walls fill y 5 to 7 and windows sit at y = 5 + 1 = 6.
                        boolean window = z == 0 && Math.abs(x) < w && (x & 1) == 0 && y == top + 1 + ch / 2;
                        // The door is two blocks high at x = 0 in the castle's front wall;
                        // removing those positions also clears the hull rail that was placed at
                        // top + 1.
                        boolean door = z == castleLen - 1 && x == 0 && y <= top + 2;
                        if (door) blocks.remove(new BlockPos(x, y, z));
                        else put(x, y, z, window ? p.glass : p.castle);
                    } else blocks.remove(new BlockPos(x, y, z));
                    // The castle roof sits at top + 1 + ch; its sides and stern edge get castle
                    // blocks, and the rest gets deck blocks.
                    put(x, top + 1 + ch, z, Math.abs(x) == w || z == 0 ? p.castle : p.deck);
                    if (Math.abs(x) == w || z == 0) put(x, top + 2 + ch, z, p.rail);
                }
            }
            // 登上艉楼的侧梯
            int w = halfWidthAt(castleLen);
            int sx = Math.max(0, w - 1);
            for (int k = 1; k <= ch; k++) {
                // The steps run toward the stern as they climb. For example, with ch = 2 and
                // castleLen = 4: k = 1 puts a stair at z = 5, y = top + 1, and k = 2 puts a stair
                // at z = 4, y = top + 2 with deck fill beneath it, so the roof at top + 3 is one
                // step higher.
                int z = castleLen + ch - k;
                // Steps that would fall beyond the bow row are skipped.
                if (z < length) {
                    for (int y = top + 1; y < top + k; y++) put(sx, y, z, p.deck);
                    put(sx, top + k, z, p.stairs.m_61124_(StairBlock.f_56841_, Direction.SOUTH)
                            .m_61124_(StairBlock.f_56842_, Half.BOTTOM));
                }
            }
        }

        // 桅杆 + 帆 + 旗
        int sailHalf = Math.max(1, Math.min(4, Math.round(type.beam() * 0.65f)));
        int mi = 0;
        for (float f : type.masts()) {
            int z = row(f);
            // The first mast uses 0.8 of mastTop and later masts use 0.9, each at least 5 blocks;
            // a lone mast instead takes the full mastTop with no minimum applied.
            int h = Math.max(5, Math.round(type.mastTop() * (mi == 0 ? 0.8f : 0.9f)));
            if (type.masts().length == 1) h = Math.round(type.mastTop());
            for (int y = top + 1; y <= top + h; y++) put(0, y, z, p.mast);
            put(0, top + h + 1, z, p.flag);
            int sz = Math.min(length - 1, z + 1); // 帆画在桅杆前一行
            for (int x = -sailHalf; x <= sailHalf; x++) {
                put(x, top + h - 1, sz, p.yard);
                // The yard sits at top + h - 1, and the sail fills from top + 3 up to just below
                // it; for example, with h = 8, the sail covers y from top + 3 to top + 6.
                for (int y = top + 3; y < top + h - 1; y++) put(x, y, sz, p.sail);
            }
            mi++;
        }
        // 船首像
        int bow = length - 1;
        // The figurehead replaces the bow rail at top + 1 and adds a second block above it.
        put(0, top + 1, bow, p.figure);
        put(0, top + 2, bow, p.figure);

        // 舵位: 留空并记录到 helm
        float wheelF = type.helmF() + type.helmGap();
        int hz = row(wheelF);
        // If the helm row lies inside the castle, the helm sits one block above the castle roof;
        // otherwise it sits one block above the deck, at rail height. The removal below makes sure
        // that cell is air.
        int hy = (castleLen > 0 && hz < castleLen ? top + 1 + castleH : top) + 1;
        blocks.remove(new BlockPos(0, hy, hz));
        helm = new BlockPos(0, hy, hz);
    }

    /** 船内局部坐标 → 世界坐标 (船首朝 facing, 龙骨中心为 origin). */
    public static BlockPos toWorld(BlockPos local, BlockPos origin, Direction facing) {
        // Local x maps onto the direction clockwise of facing, and local z maps onto facing. For
        // example, with facing NORTH, right is EAST, so local (1, 0, 3) becomes origin + (1, 0,
        // -3). Local (0, 0, 0), the keel at the stern row, lands on origin.
        Direction right = facing.m_122427_();
        return origin.m_7918_(
                right.m_122429_() * local.m_123341_() + facing.m_122429_() * local.m_123343_(),
                local.m_123342_(),
                right.m_122431_() * local.m_123341_() + facing.m_122431_() * local.m_123343_());
    }

    /** 按船首朝向旋转方块状态 (NORTH 为不旋转). */
    public static BlockState rotate(BlockState s, Direction facing) {
        // Blueprint states are built as if the bow faces north, which is why NORTH returns the
        // state unchanged; vertical directions also return it unrotated.
        return switch (facing) {
            case NORTH -> s;
            case EAST -> s.m_60717_(Rotation.CLOCKWISE_90);
            case SOUTH -> s.m_60717_(Rotation.CLOCKWISE_180);
            case WEST -> s.m_60717_(Rotation.COUNTERCLOCKWISE_90);
            default -> s;
        };
    }

    // ===================== Palette: 按船型选材 =====================
    private record Palette(BlockState keel, BlockState lower, BlockState hull, @Nullable BlockState band,
                           BlockState deck, BlockState rail, BlockState castle, BlockState glass,
                           BlockState mast, BlockState yard, BlockState sail, BlockState flag,
                           BlockState figure, BlockState stairs) {
        static Palette of(ShipType t) {
            // This switch expression has no default, so it must name every ShipType constant, and
            // each new ship type needs its own case here.
            return switch (t) {
                case SLOOP -> make(Blocks.f_50741_, Blocks.f_50705_, Blocks.f_50705_, null,
                        Blocks.f_50705_, Blocks.f_50741_, Blocks.f_50705_, Blocks.f_50041_,
                        Blocks.f_50108_, Blocks.f_50705_, Blocks.f_50086_);
                case CARAVEL -> make(Blocks.f_50705_, Blocks.f_50705_, Blocks.f_50742_, Blocks.f_50288_,
                        Blocks.f_50705_, Blocks.f_50287_, Blocks.f_50287_, Blocks.f_50041_,
                        Blocks.f_50109_, Blocks.f_50041_, Blocks.f_50086_);
                case BRIG -> make(Blocks.f_50745_, Blocks.f_50705_, Blocks.f_50291_, Blocks.f_50705_,
                        Blocks.f_152544_, Blocks.f_50542_, Blocks.f_50291_, Blocks.f_50041_,
                        Blocks.f_50109_, Blocks.f_50042_, Blocks.f_50086_);
                case WARSHIP, BATTLESHIP -> make(Blocks.f_50501_, Blocks.f_50501_, Blocks.f_50542_,
                        Blocks.f_50545_, Blocks.f_50741_, Blocks.f_50542_, Blocks.f_50542_, Blocks.f_50041_,
                        Blocks.f_50105_, Blocks.f_50041_, Blocks.f_50269_);
                case WHALE -> make(Blocks.f_50498_, Blocks.f_50498_, Blocks.f_50542_, Blocks.f_50296_,
                        Blocks.f_50705_, Blocks.f_50542_, Blocks.f_50542_, Blocks.f_50041_,
                        Blocks.f_50109_, Blocks.f_50542_, Blocks.f_50086_);
                case DRAGON -> make(Blocks.f_50301_, Blocks.f_50301_, Blocks.f_50504_, Blocks.f_50291_,
                        Blocks.f_50741_, Blocks.f_50291_, Blocks.f_50504_, Blocks.f_50041_,
                        Blocks.f_50109_, Blocks.f_50108_, Blocks.f_50269_);
                case CIRCUS -> make(Blocks.f_50500_, Blocks.f_50500_, Blocks.f_50494_, Blocks.f_50504_,
                        Blocks.f_50705_, Blocks.f_50542_, Blocks.f_50504_, Blocks.f_50108_,
                        Blocks.f_50108_, Blocks.f_50041_, Blocks.f_50086_);
                case GALLEON -> make(Blocks.f_50505_, Blocks.f_50505_, Blocks.f_50745_, Blocks.f_50453_,
                        Blocks.f_50741_, Blocks.f_50745_, Blocks.f_50745_, Blocks.f_50109_,
                        Blocks.f_50109_, Blocks.f_50453_, Blocks.f_50373_);
                case ORO -> make(Blocks.f_50745_, Blocks.f_50745_, Blocks.f_50705_, Blocks.f_50291_,
                        Blocks.f_50741_, Blocks.f_50291_, Blocks.f_50705_, Blocks.f_50041_,
                        Blocks.f_50109_, Blocks.f_50291_, Blocks.f_50269_);
            };
        }

        private static Palette make(Block lower, Block keel, Block hull, @Nullable Block band,
                                    Block deck, Block rail, Block castle, Block sail,
                                    Block flag, Block figure, Block stairs) {
            BlockState mast = Blocks.f_50000_.m_49966_();
            // Mast, yard and glass are the same for every ship type; the yard log is laid along
            // the X axis so it runs across the ship.
            BlockState yard = Blocks.f_50005_.m_49966_()
                    .m_61124_(BlockStateProperties.f_61365_, Direction.Axis.X);
            // The parameter order of make differs from the record's component order, so each
            // argument is placed explicitly here.
            return new Palette(keel.m_49966_(), lower.m_49966_(), hull.m_49966_(),
                    band == null ? null : band.m_49966_(), deck.m_49966_(), rail.m_49966_(),
                    castle.m_49966_(), Blocks.f_50185_.m_49966_(), mast, yard,
                    sail.m_49966_(), flag.m_49966_(), figure.m_49966_(), stairs.m_49966_());
        }
    }
}
