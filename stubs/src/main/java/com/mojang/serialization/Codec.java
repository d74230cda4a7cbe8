// Stand-in for com.mojang.serialization.Codec (written from the mod's calls).
package com.mojang.serialization;

public interface Codec<A> {
}
