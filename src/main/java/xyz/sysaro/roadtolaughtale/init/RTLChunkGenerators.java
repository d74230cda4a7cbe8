/*
 * Registers three chunk generator codecs under registry names, so dimension data naming one of
 * these generator types is decoded with that class's CODEC. The names do not match the class
 * names: "fishman_island" maps to FishmanDeepChunkGenerator and "skypiea" maps to
 * SkySeaChunkGenerator.
 */
package xyz.sysaro.roadtolaughtale.init;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.world.gen.FishmanDeepChunkGenerator;
import xyz.sysaro.roadtolaughtale.world.gen.LaughTaleChunkGenerator;
import xyz.sysaro.roadtolaughtale.world.gen.SkySeaChunkGenerator;

public final class RTLChunkGenerators {

    public static final RegistryObject<Codec<? extends ChunkGenerator>> LAUGH_TALE =
            RTLRegistry.CHUNK_GENERATORS.register("laugh_tale", () -> LaughTaleChunkGenerator.CODEC);

    public static final RegistryObject<Codec<? extends ChunkGenerator>> FISHMAN_ISLAND =
            RTLRegistry.CHUNK_GENERATORS.register("fishman_island", () -> FishmanDeepChunkGenerator.CODEC);

    public static final RegistryObject<Codec<? extends ChunkGenerator>> SKYPIEA =
            RTLRegistry.CHUNK_GENERATORS.register("skypiea", () -> SkySeaChunkGenerator.CODEC);

    private RTLChunkGenerators() {
    }

    /**
     * Empty; calling it only forces the static registrations above to run.
     */
    public static void init() {
    }
}
