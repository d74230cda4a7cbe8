// Stand-in for net.minecraftforge.common.util.FakePlayer (written from the mod's calls).
package net.minecraftforge.common.util;

public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
}
