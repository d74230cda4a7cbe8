// Stand-in for net.minecraftforge.common.util.BlockSnapshot (written from the mod's calls).
package net.minecraftforge.common.util;

public class BlockSnapshot {
}
