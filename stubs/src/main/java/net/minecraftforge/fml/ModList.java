// Stand-in for net.minecraftforge.fml.ModList (written from the mod's calls): the mods ModLoader constructed, each
// with the class-path root (folder or jar) it was found in.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, IModFileInfo> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    public synchronized boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public synchronized IModFileInfo getModFileById(String modId) { return mods.get(modId); }

    /** Called by ModLoader for each mod it constructs; {@code root} is the folder or jar file root holding it. */
    public synchronized void addMod(String modId, Path root) {
        IModFile file = new IModFile() {
            @Override public Path findResource(String... pathName) {
                Path p = root;
                for (String part : pathName) for (String s : part.split("/")) if (!s.isEmpty()) p = p.resolve(s);
                return p;
            }
            @Override public Path getFilePath() { return root; }
        };
        mods.put(modId, () -> file);
    }
}
