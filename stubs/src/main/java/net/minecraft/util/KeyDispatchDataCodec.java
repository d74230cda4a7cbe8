// Stand-in for net.minecraft.util.KeyDispatchDataCodec (written from the mod's calls): the codec a type-dispatched
// value (e.g. a density function) is decoded with, made from a map codec.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public final class KeyDispatchDataCodec<A> {
    private final Codec<A> codec;

    private KeyDispatchDataCodec(Codec<A> codec) { this.codec = codec; }

    public static <A> KeyDispatchDataCodec<A> m_216238_(MapCodec<A> codec) { return new KeyDispatchDataCodec<>(codec.codec()); } // of(MapCodec)
    public Codec<A> f_216232_() { return codec; } // codec
}
