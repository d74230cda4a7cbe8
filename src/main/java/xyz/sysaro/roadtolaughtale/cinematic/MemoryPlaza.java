package xyz.sysaro.roadtolaughtale.cinematic;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Géométrie procédurale de la plazza, calculée à la volée : une île circulaire portant la place,
 * ses maisons, le QG et l'échafaudage.
 */
public final class MemoryPlaza {

    /**
     * This is the exclusive upper y: the generator and its noise column both stop below 128.
     */
    public static final int HEIGHT = 128;
    /** Niveau du sol. */
    public static final int GROUND = 64;
    /** Plus basse couche générée. */
    public static final int BOTTOM = GROUND - 8;
    /** Rayon de l'île ; au-delà, rien. */
    private static final int RADIUS = 62;
    /**
     * FLOOR (65) is the first layer above the surface and SCAFFOLD_TOP (70) is the platform level.
     * The absolute y values 76 to 78 below assume these.
     */
    private static final int FLOOR = GROUND + 1;
    private static final int SCAFFOLD_TOP = GROUND + 6;

    private static final BlockState BARRIER = Blocks.f_50375_.m_49966_();

    /**
     * Une maison : emprise, hauteur des façades, matériaux des murs, des angles et du toit,
     * et orientation de la porte.
     */
    private record House(int x0, int z0, int x1, int z1, int height,
                         BlockState wall, BlockState trim, Block roofStairs, BlockState roofFull, Direction door) {}

    /**
     * This list is filled once in the static block with 20 houses, indices 0 to 19. blockAt scans
     * it in order and the first hit wins, so where overhangs overlap, the earlier house keeps the
     * block.
     */
    private static final List<House> HOUSES = new ArrayList<>();

    static {
        // Deux rangées de part et d'autre de la plazza, portes tournées vers elle.
        int[][] rows = {{-38, -30}, {-27, -19}, {-16, -9}, {-6, 3}, {6, 14}, {17, 25}, {28, 36}};
        // Each house takes the next index, which drives its materials in house().
        int i = 0;
        for (int[] row : rows) {
            HOUSES.add(house(25, row[0], 33, row[1], i++, Direction.WEST));
            HOUSES.add(house(-33, row[0], -25, row[1], i++, Direction.EAST));
        }
        // Une rangée au sud, portes vers le nord.
        int[][] south = {{-22, -15}, {-12, -4}, {4, 12}, {15, 22}};
        for (int[] col : south) {
            HOUSES.add(house(col[0], 30, col[1], 38, i++, Direction.NORTH));
        }
        // Deux maisons de part et d'autre du QG, portes vers le sud.
        HOUSES.add(house(-23, -40, -19, -31, i++, Direction.SOUTH));
        HOUSES.add(house(19, -40, 23, -31, i, Direction.SOUTH));
    }

    private MemoryPlaza() {
    }

    private static House house(int x0, int z0, int x1, int z1, int index, Direction door) {
        // The height ranges from 7 to 11, because hash stays below 1 and so (int) (hash * 5) is 0
        // to 4.
        int h = 7 + (int) (hash(x0, z0, 11) * 5); // hauteur des façades
        BlockState[] walls = {Blocks.f_50287_.m_49966_(), Blocks.f_50471_.m_49966_(),
                Blocks.f_50076_.m_49966_(), Blocks.f_50295_.m_49966_(), Blocks.f_220844_.m_49966_()};
        Block[] stairs = {Blocks.f_50373_, Blocks.f_50269_, Blocks.f_50193_, Blocks.f_220845_};
        BlockState[] fulls = {Blocks.f_50745_.m_49966_(), Blocks.f_50741_.m_49966_(),
                Blocks.f_50076_.m_49966_(), Blocks.f_220844_.m_49966_()};
        // Matériaux variés d'une maison à l'autre.
        int w = (index * 7 + (int) (hash(x1, z1, 3) * 5)) % walls.length;
        // w stays in 0..4 because index is never negative. stairs and fulls share r, so each roof
        // stair is paired with its full block, and both arrays must keep length 4. For example,
        // index 5 gives r = 16 % 4 = 0.
        int r = (index * 3 + 1) % stairs.length;
        // Trim alternates with the parity of the index.
        BlockState trim = (index & 1) == 0 ? Blocks.f_50004_.m_49966_() : Blocks.f_50005_.m_49966_();
        return new House(x0, z0, x1, z1, h, walls[w], trim, stairs[r], fulls[r], door);
    }

    /** Vrai si le chunk de coin (baseX, baseZ) touche le disque de la plazza. */
    static boolean touches(int baseX, int baseZ) {
        // On each axis this is the distance from 0 to the nearest block of the 16-wide span, or 0
        // when the span crosses 0. For example, baseX = -64 spans -64..-49 (49) and baseZ = -48
        // spans -48..-33 (33); 49² + 33² = 3490 ≤ 3844, so that chunk is filled.
        int nx = baseX <= 0 && baseX + 15 >= 0 ? 0 : Math.min(Math.abs(baseX), Math.abs(baseX + 15));
        int nz = baseZ <= 0 && baseZ + 15 >= 0 ? 0 : Math.min(Math.abs(baseZ), Math.abs(baseZ + 15));
        return nx * nx + nz * nz <= RADIUS * RADIUS;
    }

    /**
     * Vrai si la colonne porte du sol. Près du bord du rayon, les bords s'effilochent au hasard
     * au lieu de suivre un cercle lisse.
     */
    static boolean inGround(int x, int z) {
        int r2 = x * x + z * z;
        if (r2 > RADIUS * RADIUS) {
            return false;
        }
        // Every column within radius 56 is solid (r2 < 3136). In the ring from 56 to 62, a column
        // survives only where hash with salt 91 is below 0.55, about half of them.
        return r2 < (RADIUS - 6) * (RADIUS - 6) || hash(x, z, 91) < 0.55;
    }

    /** Le bloc a l'endroit demande, null si l'endroit doit rester vierge. */
    @Nullable
    public static BlockState blockAt(int x, int y, int z) {
        // The cage is checked before inGround and BOTTOM, so it does not depend on the island.
        BlockState cage = cage(x, y, z);
        if (cage != null) {
            return cage;
        }
        if (!inGround(x, z) || y < BOTTOM) {
            return null;
        }
        if (y < GROUND) {
            // There are two layers below the surface: y = 63 on its own and y = 56 to 62 together.
            return y == GROUND - 1 ? Blocks.f_50493_.m_49966_() : Blocks.f_50069_.m_49966_();
        }
        if (y == GROUND) {
            return ground(x, z);
        }
        // The first non-null result wins, in this order, so an earlier feature hides any later one
        // at the positions they share.
        BlockState state = scaffold(x, y, z);
        if (state == null) {
            state = barrier(x, y, z);
        }
        if (state == null) {
            state = lamps(x, y, z);
        }
        if (state == null) {
            state = stalls(x, y, z);
        }
        if (state == null) {
            state = headquarters(x, y, z);
        }
        if (state == null) {
            for (House house : HOUSES) {
                state = house(house, x, y, z);
                if (state != null) {
                    break;
                }
            }
        }
        return state;
    }

    /** Le bloc de surface, selon qu'on est sur la place, en ville ou au-delà. */
    private static BlockState ground(int x, int z) {
        // A single value per column (salt 7) drives every random choice on the surface, so a given
        // column always gets the same block.
        double h = hash(x, z, 7);
        boolean plaza = Math.abs(x) <= 21 && z >= -28 && z <= 26;
        if (plaza) {
            // Bordure de la place.
            if (Math.abs(x) == 21 || z == -28 || z == 26) {
                return Blocks.f_50387_.m_49966_();
            }
            // Quelques blocs semés au hasard.
            if (h < 0.06) {
                return Blocks.f_50224_.m_49966_();
            }
            // For the checker below, >> rounds down for negatives too, so x = -2 and -1 share a
            // cell and cells stay 2 wide across 0.
            if (h < 0.10) {
                return Blocks.f_50223_.m_49966_();
            }
            // Damier de cases 2x2.
            return ((x >> 1) + (z >> 1) & 1) == 0 ? Blocks.f_50222_.m_49966_() : Blocks.f_50387_.m_49966_();
        }
        boolean town = Math.abs(x) <= 36 && z >= -42 && z <= 40;
        if (town) {
            return h < 0.55 ? Blocks.f_50652_.m_49966_() : h < 0.8 ? Blocks.f_50334_.m_49966_() : Blocks.f_49994_.m_49966_();
        }
        return h < 0.5 ? Blocks.f_50440_.m_49966_() : h < 0.75 ? Blocks.f_50546_.m_49966_() : Blocks.f_152481_.m_49966_();
    }

    /**
     * L'échafaudage : un escalier d'accès, une charpente, la plateforme, un portique
     * et un garde-corps.
     */
    @Nullable
    private static BlockState scaffold(int x, int y, int z) {
        int ax = Math.abs(x);

        // Escalier montant vers la plateforme.
        if (ax <= 1 && z >= -9 && z <= -4 && y >= FLOOR && y <= SCAFFOLD_TOP) {
            // stairY drops one per block southward: z = -9 gives 70 (the platform level) and z =
            // -4 gives 65. Below the step is solid and above it is empty.
            int stairY = SCAFFOLD_TOP - (z + 9);
            if (y == stairY) {
                return stairs(Blocks.f_50269_, Direction.NORTH);
            }
            return y < stairY ? Blocks.f_50741_.m_49966_() : null;
        }

        if (ax <= 4 && z >= -18 && z <= -10) {
            boolean edgeX = ax == 4;
            boolean edgeZ = z == -18 || z == -10;
            if (y < SCAFFOLD_TOP) {
                // Charpente : poteaux aux angles, au milieu des côtés, et poutres sur le pourtour.
                boolean post = (edgeX || x == 0) && (edgeZ || z == -14);
                if (post) {
                    return Blocks.f_50004_.m_49966_();
                }
                // Beams sit at y 67 and 69 around the rim, with the pillar axis following the side
                // they run along.
                if ((y == SCAFFOLD_TOP - 3 || y == SCAFFOLD_TOP - 1) && (edgeX || edgeZ)) {
                    return Blocks.f_50009_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, edgeZ ? Direction.Axis.X : Direction.Axis.Z);
                }
                return null;
            }
            // La plateforme.
            if (y == SCAFFOLD_TOP) {
                return (ax + z) % 5 == 0 ? Blocks.f_50745_.m_49966_() : Blocks.f_50741_.m_49966_();
            }
            // Portique au fond de la plateforme.
            if (z == -17) {
                // The uprights reach 77, and the crossbar sits at 78 (SCAFFOLD_TOP + 8); the inner
                // pair fills 76 and 77. All of these are absolute y values.
                if (ax == 3 && y <= SCAFFOLD_TOP + 7) {
                    return Blocks.f_50004_.m_49966_(); // montants
                }
                if (ax <= 3 && y == 78) {
                    return Blocks.f_50004_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X); // traverse
                }
                if (ax == 1 && (y == 76 || y == 77)) {
                    return Blocks.f_50184_.m_49966_();
                }
            }
            // Garde-corps sur le pourtour de la plateforme.
            if (y == SCAFFOLD_TOP + 1 && isRail(x, z)) {
                // Each rail connects to whichever neighbours are rails: north is z - 1 and east is
                // x + 1.
                return fence(Blocks.f_50483_, isRail(x, z - 1), isRail(x + 1, z), isRail(x, z + 1), isRail(x - 1, z));
            }
        }
        return null;
    }

    /** Vrai sur le pourtour de la plateforme, sauf l'ouverture face à l'escalier. */
    private static boolean isRail(int x, int z) {
        int ax = Math.abs(x);
        if (ax > 4 || z < -18 || z > -10) {
            return false;
        }
        // The opening at z = -10 covers |x| ≤ 1, the same width as the stairs.
        if (z == -10) {
            return ax >= 2;
        }
        return ax == 4 || z == -18;
    }

    /** Rangée de clôtures au sol le long de z = -3. */
    @Nullable
    private static BlockState barrier(int x, int y, int z) {
        if (z != -3 || y != FLOOR || Math.abs(x) > 14) {
            return null;
        }
        // The end posts at x = ±14 connect only inward.
        return fence(Blocks.f_50479_, false, Math.abs(x + 1) <= 14, false, Math.abs(x - 1) <= 14);
    }

    /**
     * Réverbères autour de la place : un poteau de trois blocs surmonté d'une lampe.
     */
    @Nullable
    private static BlockState lamps(int x, int y, int z) {
        // There are ten poles: x = ±20 at four z values, plus x = ±12 at z = 24. Posts fill y 65
        // to 67 and the lamp sits at 68.
        boolean pole = (Math.abs(x) == 20 && (z == -20 || z == -8 || z == 4 || z == 16)) || (z == 24 && Math.abs(x) == 12);
        if (!pole) {
            return null;
        }
        if (y >= FLOOR && y <= FLOOR + 2) {
            return fence(Blocks.f_50483_, false, false, false, false);
        }
        return y == FLOOR + 3 ? Blocks.f_50681_.m_49966_() : null;
    }

    /** Deux étals au sud de la place : poteaux d'angle, toit à damier, comptoir côté nord. */
    @Nullable
    private static BlockState stalls(int x, int y, int z) {
        int ax = Math.abs(x);
        // These are two mirrored stalls, one on each side of x = 0.
        if (ax < 16 || ax > 19 || z < 20 || z > 23) {
            return null;
        }
        boolean corner = (ax == 16 || ax == 19) && (z == 20 || z == 23);
        if (corner && y >= FLOOR && y <= FLOOR + 2) {
            return fence(Blocks.f_50479_, false, false, false, false);
        }
        if (y == FLOOR + 3) {
            return (ax + z & 1) == 0 ? Blocks.f_50108_.m_49966_() : Blocks.f_50041_.m_49966_();
        }
        return y == FLOOR && !corner && z == 20 ? Blocks.f_50335_.m_49966_() : null;
    }

    /**
     * Le QG au nord de la place : murs percés de fenêtres, porte et panneau sur la façade sud,
     * toit-terrasse à créneaux surmonté d'un mât et de son drapeau.
     */
    @Nullable
    private static BlockState headquarters(int x, int y, int z) {
        int ax = Math.abs(x);
        if (ax > 16 || z < -42 || z > -31) {
            return null;
        }
        // top is 78. The mast at x = 0, z = -37 reaches 88, and the flag fills y 85 to 87 over x 1
        // to 4.
        int top = GROUND + 14; // niveau du toit
        boolean wall = ax == 16 || z == -42 || z == -31;
        int rel = y - (GROUND + 1); // 0 au sol
        if (y > top + 1) {
            // Mât et drapeau au-dessus du toit.
            if (x == 0 && z == -37 && y <= top + 10) {
                return fence(Blocks.f_50483_, false, false, false, false);
            }
            if (z == -37 && x >= 1 && x <= 4 && y >= top + 7 && y <= top + 9) {
                return y == top + 8 && x >= 2 && x <= 3 ? Blocks.f_50041_.m_49966_() : Blocks.f_50105_.m_49966_();
            }
            return null;
        }
        if (y == top + 1) { // créneaux
            return wall && (ax + Math.abs(z) & 1) == 0 ? Blocks.f_50222_.m_49966_() : null;
        }
        // The roof covers the whole footprint; below it only wall positions are filled, so the
        // interior stays empty.
        if (y == top) { // toit
            return Blocks.f_50411_.m_49966_();
        }
        if (!wall) {
            return null;
        }
        // Porte d'entrée au milieu de la façade sud.
        if (z == -31 && ax <= 1 && rel <= 3) {
            // The doorway is three wide and four high, y 65 to 68.
            return null;
        }
        // Panneau encadré au-dessus de la porte.
        if (z == -31 && ax <= 4 && rel >= 6 && rel <= 11) {
            boolean border = ax == 4 || rel == 6 || rel == 11;
            return border ? Blocks.f_50105_.m_49966_() : Blocks.f_50041_.m_49966_();
        }
        if (rel == 5 || rel == 10) { // bandeaux entre les étages
            return Blocks.f_50542_.m_49966_();
        }
        boolean corner = ax == 16 && (z == -42 || z == -31);
        // Windows sit at rel 2-3 and 7-8, in every third column along the wall: |x| on the south
        // and north faces, |z| on the east and west. For example, z = -40 qualifies since 40 % 3 =
        // 1. Corners stay solid.
        if (!corner && (rel == 2 || rel == 3 || rel == 7 || rel == 8) && (z == -31 || z == -42 ? ax : Math.abs(z)) % 3 == 1) {
            boolean alongX = z == -31 || z == -42;
            return pane(alongX);
        }
        return Blocks.f_50222_.m_49966_();
    }

    /**
     * Une maison : murs creux, poteaux d'angle, bandeaux d'étage, fenêtres régulières,
     * toit à deux pentes et porte au milieu du mur d'entrée.
     */
    @Nullable
    private static BlockState house(House h, int x, int y, int z) {
        // These bounds include the one-block roof overhang around the footprint.
        if (x < h.x0 - 1 || x > h.x1 + 1 || z < h.z0 - 1 || z > h.z1 + 1) {
            return null;
        }
        int top = GROUND + 1 + h.height;
        // A square footprint puts the ridge along X.
        boolean ridgeAlongX = h.x1 - h.x0 >= h.z1 - h.z0;
        // Distance aux deux bords du débord de toit : le toit monte d'un cran par bloc.
        int a = ridgeAlongX ? z - (h.z0 - 1) : x - (h.x0 - 1);
        int b = ridgeAlongX ? (h.z1 + 1) - z : (h.x1 + 1) - x;
        int k = Math.min(a, b);
        // k is the distance to the nearer overhang edge, so the eave sits at top - 1 and rises by
        // one per block. A single full ridge row needs a == b, which means an odd overhang width:
        // house(25, -38, 33, -30) spans 11 rows in z and its ridge lands at z = -34. An even width
        // instead gets two stair rows meeting at the top.
        int roofY = top - 1 + k;
        if (y == roofY) {
            if (a == b) { // faîte
                return h.roofFull;
            }
            // On each slope the stairs face toward the ridge.
            Direction facing = ridgeAlongX
                    ? (a < b ? Direction.SOUTH : Direction.NORTH)
                    : (a < b ? Direction.EAST : Direction.WEST);
            return stairs(h.roofStairs, facing);
        }
        boolean inside = x >= h.x0 && x <= h.x1 && z >= h.z0 && z <= h.z1;
        // Overhang cells outside the footprint get roof only.
        if (!inside || y > roofY) {
            return null;
        }
        boolean wallX = x == h.x0 || x == h.x1;
        boolean wallZ = z == h.z0 || z == h.z1;
        if (!wallX && !wallZ) {
            return null; // l'intérieur creux
        }
        // Sous le toit, seuls les pignons sont murés.
        if (y >= top) {
            // The gables are the walls across the ridge, which are the x walls when the ridge runs
            // along X.
            boolean gable = ridgeAlongX ? wallX : wallZ;
            return gable ? h.wall : null;
        }
        int rel = y - (GROUND + 1);
        if (wallX && wallZ) {
            return h.trim; // poteaux d'angle
        }
        // Floor bands fall at rel 4 and 8, which is y 69 and 73.
        if (rel > 0 && rel % 4 == 0) {
            return Blocks.f_50741_.m_49966_(); // bandeaux de plancher
        }
        // Porte au milieu du mur d'entrée, fenêtres régulières ailleurs.
        int along = wallZ ? x : z;
        // Integer division truncates toward zero, so z0 = -6 and z1 = 3 give mid -1, not -2.
        int mid = wallZ ? (h.x0 + h.x1) / 2 : (h.z0 + h.z1) / 2;
        boolean doorWall = switch (h.door) {
            case WEST -> x == h.x0;
            case EAST -> x == h.x1;
            case NORTH -> z == h.z0;
            default -> z == h.z1;
        };
        // The door is two blocks high, with its lower half at rel 0, and faces the house's door
        // direction.
        if (doorWall && along == mid && rel <= 1) {
            return Blocks.f_50484_.m_49966_().m_61124_(DoorBlock.f_52726_, h.door)
                    .m_61124_(DoorBlock.f_52730_, rel == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
        }
        int m = rel % 4;
        boolean besideDoor = doorWall && rel < 4 && Math.abs(along - mid) <= 1;
        // Window rows are rel 1-2, 5-6 and 9-10, since the bands take 4 and 8. floorMod keeps the
        // period at 3 on both sides of mid. Columns within one block of the door stay wall up to
        // rel 3.
        if ((m == 1 || m == 2) && Math.floorMod(along - mid, 3) == 1 && !besideDoor) {
            return pane(wallZ);
        }
        return h.wall;
    }

    /** Cage de barrieres au-dessus de la place, vide en son centre (0, 98, 6). */
    @Nullable
    private static BlockState cage(int x, int y, int z) {
        // The cage is a 3x3x5 box whose hollow is x = 0, z = 6 at y 97 to 99.
        if (x < -1 || x > 1 || z < 5 || z > 7 || y < 96 || y > 100) {
            return null;
        }
        boolean shell = y == 96 || y == 100 || x != 0 || z != 6;
        return shell ? BARRIER : null;
    }

    private static BlockState stairs(Block block, Direction facing) {
        return block.m_49966_().m_61124_(StairBlock.f_56841_, facing).m_61124_(StairBlock.f_56842_, Half.BOTTOM);
    }

    private static BlockState fence(Block block, boolean north, boolean east, boolean south, boolean west) {
        return block.m_49966_()
                .m_61124_(CrossCollisionBlock.f_52309_, north)
                .m_61124_(CrossCollisionBlock.f_52310_, east)
                .m_61124_(CrossCollisionBlock.f_52311_, south)
                .m_61124_(CrossCollisionBlock.f_52312_, west);
    }

    private static BlockState pane(boolean alongX) {
        // A pane connects along the wall it sits in: east-west when alongX, otherwise north-south.
        return fence(Blocks.f_50185_, !alongX, alongX, !alongX, alongX);
    }

    /** Bruit [0,1[ déterministe par colonne. */
    static double hash(int x, int z, int salt) {
        // The int operands widen to long before multiplying, and the long arithmetic wraps. The
        // low 24 bits over 2^24 give a result from 0 up to 1 - 2^-24.
        long h = x * 341873128712L + z * 132897987541L + salt * 2654435761L;
        h = (h ^ (h >>> 29)) * -4658895280553007687L;
        h ^= h >>> 32;
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }
}
