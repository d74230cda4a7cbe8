// Stand-in for net.minecraft.world.level.storage.ServerLevelData (written from the mod's calls): whether the world
// has been set up once (false for a brand-new world until its first save).
package net.minecraft.world.level.storage;

public class ServerLevelData {
    private boolean initialized;

    public boolean m_6535_() { return initialized; } // isInitialized
    public void m_5555_(boolean initialized) { this.initialized = initialized; } // setInitialized
}
