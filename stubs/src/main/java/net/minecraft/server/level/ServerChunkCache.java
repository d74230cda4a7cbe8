// Stand-in for net.minecraft.server.level.ServerChunkCache: the chunks of a ServerLevel, its generator and the
// tickets that keep chunks loaded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    private record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value, long expires) { }

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ChunkGenerator m_8481_() { return level.generator(); } // getGenerator
    public RandomState m_214994_() { return level.randomState(); } // randomState

    @Nullable
    @Override
    public LevelChunk m_7131_(int x, int z) { // getChunkNow
        return level.m_7232_(x, z) ? level.chunkAt(x, z, true) : null;
    }

    @Override
    public Holder<Biome> biomeAt(BlockPos pos) {
        return level.generator().m_62218_().m_203407_(QuartPos.m_175400_(pos.m_123341_()), QuartPos.m_175400_(pos.m_123342_()),
                QuartPos.m_175400_(pos.m_123343_()), level.randomState().m_224579_());
    }

    /** blockChanged: would tell watching clients; nothing to do here. */
    public void m_8450_(BlockPos pos) { }

    /** addRegionTicket: keeps the chunks within {@code radius} of {@code pos} loaded for the ticket type's lifespan. */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        long expires = type.m_9464_() > 0 ? level.m_46467_() + type.m_9464_() : Long.MAX_VALUE;
        tickets.add(new Ticket(type, pos, radius, value, expires));
        level.loadAround(pos.f_45578_, pos.f_45579_, radius);
    }

    /** Drops expired tickets and keeps the others' chunks loaded. */
    void tickTickets() {
        long now = level.m_46467_();
        tickets.removeIf(t -> t.expires <= now);
        for (Ticket t : new ArrayList<>(tickets)) level.loadAround(t.pos.f_45578_, t.pos.f_45579_, t.radius);
    }
}
