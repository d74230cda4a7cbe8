// Stand-in for net.minecraftforge.forgespi.language.IModFileInfo: the mod file of a loaded mod.
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
