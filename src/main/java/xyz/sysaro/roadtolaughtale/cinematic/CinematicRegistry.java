/*
 * Wires the cinematic systems into mod start-up: init registers the game rules, attaches the
 * chunk-generator codec register to the mod bus, and sets up the network channel.
 */
package xyz.sysaro.roadtolaughtale.cinematic;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Les registres propres aux cinematiques : le generateur de chunks, les
 * GameRules et le canal reseau.
 */
public final class CinematicRegistry {

    /**
     * Entries added here are created only once the register is attached to the mod bus in init;
     * MEMORIES is queued when the class is initialized.
     */
    private static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS
            = DeferredRegister.create(
                    Registries.f_256783_,
                    "roadtolaughtale");

    /** Generateur de chunks {@code roadtolaughtale:memories}. */
    public static final RegistryObject<Codec<? extends ChunkGenerator>> MEMORIES
            = CHUNK_GENERATORS.register("memories", () -> MemoryChunkGenerator.CODEC);

    private CinematicRegistry() {
    }

    public static void init(IEventBus modBus) {
        CinematicGameRules.init();
        CHUNK_GENERATORS.register(modBus);
        CinematicNetwork.register();
    }
}
