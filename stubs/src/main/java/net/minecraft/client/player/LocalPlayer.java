// Stand-in for net.minecraft.client.player.LocalPlayer (written from the mod's calls): the client's own player, with
// its movement input (read from the movement keys each tick) and connection. Spectator/creative are plain flags the host sets.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public Input f_108618_ = new Input(); // input
    public final ClientPacketListener connection;
    public boolean spectator;
    public boolean creative;
    /** What respawn() asks for (the host makes the server respawn this player). */
    public Runnable respawnHandler = () -> {
    };

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
        this.connection = connection;
    }

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        this(level, profile, new ClientPacketListener());
    }

    @Override
    public boolean m_7578_() { // isLocalPlayer
        return true;
    }

    /** aiStep: the movement keys held are read into the input first. */
    @Override
    public void m_8107_() {
        Options options = Minecraft.getInstance().f_91066_;
        // Only four directions are set here; Minecraft's keyboard input also sets jump and sneak.
        f_108618_.f_108568_ = options.keyUp.m_90857_();
        f_108618_.f_108569_ = options.keyDown.m_90857_();
        f_108618_.f_108570_ = options.keyLeft.m_90857_();
        f_108618_.f_108571_ = options.keyRight.m_90857_();
        super.m_8107_();
    }

    @Override
    public boolean m_5833_() { // isSpectator
        return spectator;
    }

    @Override
    public boolean m_7500_() { // isCreative
        return creative;
    }

    public void respawn() {
        respawnHandler.run();
    }
}
