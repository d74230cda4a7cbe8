// Stand-in for com.mojang.serialization.codecs.RecordCodecBuilder (written from the mod's calls).
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<O, F> {
}
