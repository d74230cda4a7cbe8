// Stand-in for net.minecraftforge.fml.LogicalSide (written from the mod's calls): the logical side of a tick or packet.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() { return this == CLIENT; }
}
