// Stand-in for net.minecraftforge.forgespi.locating.IModFile (written from the mod's calls): the jar or folder of a mod.
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource inside the mod file (it may not exist). */
    Path findResource(String... pathName);

    Path getFilePath();
}
