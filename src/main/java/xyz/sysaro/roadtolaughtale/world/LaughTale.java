package xyz.sysaro.roadtolaughtale.world;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.world.gen.LaughTaleTerrain;

/**
 * The Laugh Tale dimension: where each expedition's island places things,
 * and how players travel there and back.
 */
public final class LaughTale {

    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_, RoadToLaughTale.id("laugh_tale"));

    /**
     * Key under the player's persistent data that holds Dim, X, Y and Z. rememberReturn writes it
     * and travelHome reads it.
     */
    private static final String TAG_RETURN = "RoadToLaughTaleReturn";

    private LaughTale() {
    }

    /** True if the given level is the island. */
    public static boolean isLaughTale(Level level) {
        return level.m_46472_().equals(DIMENSION);
    }

    /** The island's level, {@code null} when the server does not know the dimension. */
    @Nullable
    public static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(DIMENSION);
    }

    // ------------------------------------------------------------------
    // Where things stand on the island
    // ------------------------------------------------------------------

    /** Where an expedition arrives when it gets there. */
    public static BlockPos landingPos(int index) {
        int x = LaughTaleTerrain.centerX(index);
        // The landing lies 106 blocks along +z from the island centre, at a fixed y of 64 rather
        // than the surface height. For example, with a centre z of 1000 the tomb is at z 1000, the
        // plaza at 1052 and the landing at 1106.
        int z = LaughTaleTerrain.centerZ(index) + 106;

        return new BlockPos(x, 64, z);
    }

    /** Where the tomb of this expedition's captain stands. */
    public static BlockPos tombPos(int index) {
        int x = LaughTaleTerrain.centerX(index);
        int z = LaughTaleTerrain.centerZ(index);

        // Two blocks above the terrain surface at the island centre.
        return new BlockPos(x, LaughTaleTerrain.surfaceY(x, z) + 2, z);
    }

    /** Where the bounty board plaza stands, between the tomb and the landing. */
    public static BlockPos plazaPos(int index) {
        int x = LaughTaleTerrain.centerX(index);
        int z = LaughTaleTerrain.centerZ(index) + 52;

        return new BlockPos(x, LaughTaleTerrain.surfaceY(x, z) + 2, z);
    }

    /** The island the position is in. */
    public static int islandIndexAt(BlockPos pos) {
        // Only x decides the island, so z plays no part.
        return LaughTaleTerrain.islandIndexFor(pos.m_123341_());
    }

    // ------------------------------------------------------------------
    // To the island and back
    // ------------------------------------------------------------------

    /**
     * Launches the expedition to the island.
     *
     * <p>A player already on the island is simply moved to the landing; otherwise
     * the return point is remembered and the player changes dimension.</p>
     */
    public static boolean travelTo(ServerPlayer player, LaughTaleData.Expedition expedition) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }

        ServerLevel target = level(server);
        if (target == null) {
            RoadToLaughTale.LOGGER.error("La dimension {} est introuvable.", DIMENSION.m_135782_());
            return false;
        }

        BlockPos landing = landingPos(expedition.index);
        // Already on the island: a plain move with no new return point, so the one saved on the
        // first trip still holds.
        if (isLaughTale(player.m_9236_())) {
            player.m_8999_(target, landing.m_123341_() + 0.5, landing.m_123342_(), landing.m_123343_() + 0.5,
                    player.m_146908_(), 0.0f);
            return true;
        }

        // This must run before changeDimension. Afterwards the player's level is the island, and
        // rememberReturn would return early.
        rememberReturn(player);
        // Success only when changeDimension returns a non-null entity.
        return player.changeDimension(target, new FixedTeleporter(landing, player.m_146908_(), 0.0f)) != null;
    }

    /** Back to the Grand Line, where the expedition started. */
    public static boolean travelHome(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null || !isLaughTale(player.m_9236_())) {
            return false;
        }

        CompoundTag tag = player.getPersistentData().m_128469_(TAG_RETURN);
        ServerLevel home = null;
        BlockPos pos = null;
        // Without a saved Dim, home stays null and the fallback below applies.
        if (tag.m_128441_("Dim")) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation(tag.m_128461_("Dim")));
            home = server.m_129880_(key);
            pos = new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
        }

        // No usable return point: back to the overworld spawn.
        if (home == null || isLaughTale(home)) {
            home = server.m_129783_();
            pos = home.m_220360_();
        }

        // Keeps both the current yaw and pitch, whereas the trip out resets pitch to 0.
        return player.changeDimension(home, new FixedTeleporter(pos, player.m_146908_(), player.m_146909_())) != null;
    }

    private static void rememberReturn(ServerPlayer player) {
        // Saving a return point from the island would send travelHome back onto the island.
        if (isLaughTale(player.m_9236_())) {
            return;
        }

        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dim", player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128405_("X", player.m_20183_().m_123341_());
        tag.m_128405_("Y", player.m_20183_().m_123342_());
        tag.m_128405_("Z", player.m_20183_().m_123343_());
        player.getPersistentData().m_128365_(TAG_RETURN, tag);
    }

    /** Places the player at a fixed spot and does not build a portal around them. */
    public record FixedTeleporter(BlockPos pos, float yaw, float pitch) implements ITeleporter {
        @Override
        public PortalInfo getPortalInfo(Entity entity, ServerLevel destWorld, Function<ServerLevel, PortalInfo> defaultInfo) {
            // Centred on the block with +0.5 on x and z, and with zero velocity.
            return new PortalInfo(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5),
                    Vec3.f_82478_, yaw, pitch);
        }

        @Override
        public boolean playTeleportSound(ServerPlayer player, ServerLevel sourceWorld, ServerLevel destWorld) {
            // False means no teleport sound is played.
            return false;
        }
    }
}
