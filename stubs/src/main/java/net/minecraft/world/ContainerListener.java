// Stand-in for net.minecraft.world.ContainerListener (written from the mod's calls): told when a container changes.
package net.minecraft.world;

public interface ContainerListener {
    void m_5757_(Container container); // containerChanged
}
