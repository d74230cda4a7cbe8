// Stand-in for net.minecraft.commands.arguments.ResourceLocationArgument (written from the mod's calls).
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
