// Stand-in for net.minecraft.commands.Commands (written from the mod's calls).
package net.minecraft.commands;

public class Commands {
}
