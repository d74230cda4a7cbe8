// Stand-in for net.minecraft.util.KeyDispatchDataCodec (written from the mod's calls).
package net.minecraft.util;

public class KeyDispatchDataCodec<A> {
}
