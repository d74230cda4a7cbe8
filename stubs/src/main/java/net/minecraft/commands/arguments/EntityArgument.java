// Stand-in for net.minecraft.commands.arguments.EntityArgument (written from the mod's calls).
package net.minecraft.commands.arguments;

public class EntityArgument {
}
