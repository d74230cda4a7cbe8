package xyz.sysaro.roadtolaughtale.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.ship.ShipBlueprint;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/**
 * Interface avec Valkyrien Skies + Eureka : choix du bloc de barre par type
 * et construction d'un navire en blocs sur l'eau (ShipBlueprint).
 */
public final class ValkyrienCompat {

    public static final String VALKYRIEN_SKIES = "valkyrienskies";
    public static final String EUREKA = "vs_eureka";

    private ValkyrienCompat() {}

    /**
     * Both mods must be loaded. A null ModList counts as unavailable instead of throwing.
     */
    public static boolean isAvailable() {
        ModList mods = ModList.get();
        return mods != null
                && mods.isLoaded(VALKYRIEN_SKIES)
                && mods.isLoaded(EUREKA);
    }

    @Nullable
    private static Block eurekaBlock(String name) {
        // Checking containsKey first makes an absent name give null instead of whatever getValue
        // returns for a missing key.
        ResourceLocation id = new ResourceLocation(EUREKA, name);
        return ForgeRegistries.BLOCKS.containsKey(id)
                ? ForgeRegistries.BLOCKS.getValue(id) : null;
    }

    /**
     * Bloc de barre (helm) par type, au bois assorti (1re entree presente dans
     * le registre = aucun hard-require sur une variante de bois).
     */
    @Nullable
    public static Block helmBlock(ShipType type) {
        // Types not listed here fall back to oak.
        String wood = switch (type) {
            case GALLEON, ORO -> "dark_oak";
            case WARSHIP, BATTLESHIP, DRAGON -> "spruce";
            case CARAVEL, WHALE -> "birch";
            default -> "oak";
        };
        // The order sets priority: matching wood, then oak, then the unprefixed names. The first
        // name present in the registry wins.
        for (String name : new String[] {
                wood + "_ship_helm", "oak_ship_helm", "ship_helm", "helm"}) {
            Block block = eurekaBlock(name);
            if (block != null) {
                return block;
            }
        }
        // dernier recours : n'importe quel bloc de barre du namespace
        for (Map.Entry<ResourceKey<Block>, Block> e
                : ForgeRegistries.BLOCKS.getEntries()) {
            ResourceLocation id = e.getKey().m_135782_();
            if (EUREKA.equals(id.m_135827_())
                    && id.m_135815_().contains("helm")) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Assemble un navire EN BLOCS via Eureka, ancre sur l'eau le plus proche
     * de {@code near} (anneaux de rayon croissant). Exige de l'air au-dessus
     * de la coque et de l'eau dessous, pour que le navire flotte sur l'eau
     * seulement, jamais en plein vide.
     * @return la position de la barre, ou null si rien n'a pu etre place.
     */
    @Nullable
    public static BlockPos placeBlockShip(ServerLevel level, ShipType type,
                                          BlockPos near, Direction preferred) {
        Block helm = helmBlock(type);
        if (helm == null) {
            RoadToLaughTale.LOGGER.warn(
                    "Eureka : aucun bloc de barre trouve, navire en blocs impossible.");
            return null;
        }
        ShipBlueprint plan = new ShipBlueprint(type);
        List<Direction> facings = new ArrayList<>();
        // A non-horizontal preferred direction is replaced by NORTH. It is tried first, then the
        // other horizontals, so there are four facings and no duplicates.
        facings.add(preferred.m_122434_().m_122479_() ? preferred : Direction.NORTH);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (!facings.contains(d)) {
                facings.add(d);
            }
        }
        // Rings are r = 4, 6, ... 40 and cells step by 2, so only every other column is sampled.
        // The nearest ring is tried first, and the first spot that fits is used.
        for (int r = 4; r <= 40; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    // Keeps only the ring's border. For r = 4, dx and dz range over -4..4 by 2,
                    // which gives 25 cells, 16 of them on the border.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) {
                        continue;       // anneau externe uniquement
                    }
                    BlockPos column = near.m_7918_(dx, 0, dz);
                    int surface = waterSurface(level, column, near.m_123342_());
                    if (surface == Integer.MIN_VALUE) {
                        continue;       // pas une crique
                    }
                    for (Direction facing : facings) {
                        // Shifts the origin opposite to the facing by half the hull length,
                        // centring the hull on the sampled column. A length of 9 shifts by 4.
                        BlockPos origin = new BlockPos(column.m_123341_(), surface,
                                column.m_123343_()).m_5484_(facing.m_122424_(),
                                plan.length / 2);
                        if (fits(level, plan, origin, facing)) {
                            return place(level, plan, origin, facing, helm);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Y de l'eau sur une colonne (>= y - 12), sinon MIN_VALUE.
     */
    private static int waterSurface(ServerLevel level, BlockPos column, int y) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int h = y + 4; h >= y - 12; h--) {
            pos.m_122178_(column.m_123341_(), h, column.m_123343_());
            if (!level.m_46749_(pos)) {
                return Integer.MIN_VALUE;
            }
            if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                // Steps up one block so the space above the water can be checked.
                pos.m_122173_(Direction.UP);
                return level.m_8055_(pos).m_60795_()
                        ? h : Integer.MIN_VALUE;    // surface propre requise
            }
            if (!level.m_8055_(pos).m_60795_()) {
                return Integer.MIN_VALUE;           // colonne terrestre
            }
        }
        return Integer.MIN_VALUE;                   // pas d'eau en dessous
    }

    /**
     * La coque rentre-t-elle, remplaçable, sur de la crique ?
     */
    private static boolean fits(ServerLevel level, ShipBlueprint plan,
                                BlockPos origin, Direction facing) {
        for (BlockPos local : plan.blocks().keySet()) {
            BlockPos pos = ShipBlueprint.toWorld(local, origin, facing);
            if (!level.m_46749_(pos)) {
                return false;
            }
            BlockState there = level.m_8055_(pos);
            if (local.m_123342_() == 0) {
                // le fond doit poser dans de l'eau reelle
                if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                        || !there.m_247087_()) {
                    return false;
                }
                BlockPos below = pos.m_7495_();
                if (!level.m_6425_(below).m_205070_(FluidTags.f_13131_)) {
                    return false;       // pas d'eau dessous : navire en l'air
                }
                continue;
            }
            if (!there.m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Construit le navire : coque orientee, flotteurs, barre.
     */
    private static BlockPos place(ServerLevel level, ShipBlueprint plan,
                                  BlockPos origin, Direction facing, Block helm) {
        // Without a floater block, the hull is built with no floaters.
        Block floater = eurekaBlock("floater");
        for (Map.Entry<BlockPos, BlockState> e : plan.blocks().entrySet()) {
            BlockPos local = e.getKey();
            BlockState state = ShipBlueprint.rotate(e.getValue(), facing);
            // flotteurs Eureka sur l'axe du fond, un bloc sur trois
            if (floater != null && local.m_123342_() == 0
                    && local.m_123341_() == 0 && local.m_123343_() % 3 == 1) {
                state = floater.m_49966_();
            }
            level.m_7731_(ShipBlueprint.toWorld(local, origin, facing),
                    state, 3);
        }
        // The helm is set after the hull, so it replaces any hull block at helmPos.
        BlockPos helmPos = ShipBlueprint.toWorld(plan.helmPos(), origin, facing);
        // la barre est tournee a l'oppose de l'orientation du navire
        BlockState helmState = helm.m_49966_();
        // Blocks without this property keep their default state.
        if (helmState.m_61138_(BlockStateProperties.f_61374_)) {
            helmState = helmState.m_61124_(BlockStateProperties.f_61374_,
                    facing.m_122424_());
        }
        level.m_7731_(helmPos, helmState, 3);
        return helmPos;
    }
}
