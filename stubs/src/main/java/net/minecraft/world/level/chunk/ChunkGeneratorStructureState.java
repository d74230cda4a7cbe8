// Stand-in for net.minecraft.world.level.chunk.ChunkGeneratorStructureState (written from the mod's calls): the
// structure placement state of a generator (holds its inputs; no structures are placed).
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long seed;
    private final BiomeSource biomeSource;
    private final List<Holder<StructureSet>> structureSets;

    private ChunkGeneratorStructureState(RandomState randomState, long seed, BiomeSource biomeSource, List<Holder<StructureSet>> sets) {
        this.randomState = randomState;
        this.seed = seed;
        this.biomeSource = biomeSource;
        this.structureSets = sets;
    }

    /** createForNormal: the state for these structure sets. */
    public static ChunkGeneratorStructureState m_255343_(RandomState random, long seed, BiomeSource source,
                                                         Stream<Holder<StructureSet>> sets) {
        return new ChunkGeneratorStructureState(random, seed, source, sets.toList());
    }
}
