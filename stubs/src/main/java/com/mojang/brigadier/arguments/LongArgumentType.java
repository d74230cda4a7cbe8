// Stand-in for com.mojang.brigadier.arguments.LongArgumentType (written from the mod's calls).
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
