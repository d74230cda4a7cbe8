// Stand-in for net.minecraft.server.level.ServerBossEvent (written from the mod's calls): a boss bar shown to players.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    /**
     * Only records the player, where Minecraft also sends the bar to them while it is visible.
     */
    public void m_6543_(ServerPlayer player) { players.add(player); } // addPlayer
    public void m_6539_(ServerPlayer player) { players.remove(player); } // removePlayer
    public void m_7706_() { players.clear(); } // removeAllPlayers
    public void m_8321_(boolean visible) { this.visible = visible; } // setVisible
    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableSet(players); } // getPlayers
}
