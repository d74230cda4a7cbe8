// Stand-in for net.minecraft.world.level.storage.ServerLevelData (written from the mod's calls): whether the world
// has been set up once (false for a brand-new world until its first save), and its game time and day time as last
// saved (host hooks gameTime/dayTime/setTimes).
package net.minecraft.world.level.storage;

public class ServerLevelData {
    private boolean initialized;
    private long gameTime, dayTime;

    public boolean m_6535_() { return initialized; } // isInitialized
    public void m_5555_(boolean initialized) { this.initialized = initialized; } // setInitialized

    public long gameTime() { return gameTime; }
    public long dayTime() { return dayTime; }
    public void setTimes(long gameTime, long dayTime) { this.gameTime = gameTime; this.dayTime = dayTime; }
}
