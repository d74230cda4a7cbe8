// Stand-in for com.mojang.datafixers.util.Pair (written from the mod's calls).
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
