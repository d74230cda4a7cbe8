// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (written from the mod's calls): the running dist.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * These fields are plain and mutable here; Forge's are final and are read from the launcher.
 */
public class FMLEnvironment {
    /** The physical side; set by ModLoader.load. */
    public static Dist dist = Dist.DEDICATED_SERVER;
    /** Not a development environment: dev-only helpers of the mod stay off. */
    public static boolean production = true;
}
