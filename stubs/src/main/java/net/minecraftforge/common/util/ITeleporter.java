// Stand-in for net.minecraftforge.common.util.ITeleporter (written from the mod's calls).
package net.minecraftforge.common.util;

public interface ITeleporter {
}
