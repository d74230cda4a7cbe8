// Stand-in for net.minecraftforge.common.util.FakePlayer (written from the mod's calls): a server player with no
// connection that nobody controls; it is never in the player list.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        super(level.m_7654_(), level, profile);
    }

    @Override public void m_213846_(Component message) { } // sendSystemMessage
    @Override public void m_240418_(Component message, boolean overlay) { }
    @Override public void m_8119_() { } // tick
}
