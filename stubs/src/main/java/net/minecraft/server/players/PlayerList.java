// Stand-in for net.minecraft.server.players.PlayerList (written from the mod's calls): the logged-in players.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); } // getPlayers
    public List<ServerPlayer> getPlayers() { return m_11314_(); }
    public int m_11309_() { return players.size(); } // getPlayerCount

    @Nullable public ServerPlayer m_11259_(UUID id) { // getPlayer
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }
    @Nullable public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }

    @Nullable public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Tells every player (action bar when {@code overlay}). */
    public void m_240416_(Component message, boolean overlay) { // broadcastSystemMessage
        for (ServerPlayer p : List.copyOf(players)) p.m_240418_(message, overlay);
    }

    public void m_5749_(com.mojang.authlib.GameProfile profile) { ops.add(profile.getId()); } // op

    /**
     * Respawns a player (after death, or when {@code keepEverything} leaving the End): a new ServerPlayer with the
     * same profile at its respawn point (or the world spawn) replaces the old one; PlayerEvent.Clone then
     * PlayerRespawnEvent are posted. Returns the new player.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) { // respawn
        ServerLevel level = server.m_129880_(old.m_8963_());
        BlockPos pos = old.m_8961_();
        if (level == null || pos == null) { level = server.m_129783_(); pos = level.m_220360_(); }
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.m_9015_(old, keepEverything);
        fresh.m_20035_(pos, old.m_8962_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        old.m_284548_().removePlayer(old);
        int at = players.indexOf(old);
        if (at >= 0) players.set(at, fresh); else players.add(fresh);
        level.addPlayer(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    /** Used by the server as players log in and out. */
    public void add(ServerPlayer player) { if (!players.contains(player)) players.add(player); }
    public void remove(ServerPlayer player) { players.remove(player); }
}
