// Stand-in for net.minecraft.world.level.storage.LevelResource (written from the mod's calls): a named place
// inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource("."); // ROOT

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String m_78187_() { return id; } // getId
    @Override public String toString() { return "/" + id; }
}
