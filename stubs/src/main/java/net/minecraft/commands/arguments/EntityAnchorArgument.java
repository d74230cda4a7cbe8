// Stand-in for net.minecraft.commands.arguments.EntityAnchorArgument (written from the mod's calls).
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
}
