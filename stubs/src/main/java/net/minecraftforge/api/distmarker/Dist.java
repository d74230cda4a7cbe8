// Stand-in for net.minecraftforge.api.distmarker.Dist (written from the mod's calls): the physical side running.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
