// Stand-in for com.mojang.brigadier.CommandDispatcher (written from the mod's calls).
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
