// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage: the SavedData of one level, each kept
// under its name and stored as <dataFolder>/<name>.dat (gzipped NBT, root {"data": ...}), loaded from there
// on first get.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    public File getDataFile(String name) {
        return new File(dataFolder, name + ".dat");
    }

    /** computeIfAbsent: the data named {@code name}, loaded from its file or else made new. */
    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data == null) {
            data = create.get();
            m_164855_(name, data);
        }
        return data;
    }

    /** get: the data named {@code name} if kept or on disk, else null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            CompoundTag root = read(name);
            if (root != null) {
                data = load.apply(root.m_128469_("data"));
                cache.put(name, data);
            }
        }
        return (T) data;
    }

    public synchronized void m_164855_(String name, SavedData data) { cache.put(name, data); } // set

    @Nullable
    private CompoundTag read(String name) {
        File file = getDataFile(name);
        try {
            return file.isFile() ? NbtIo.m_128937_(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load data " + file, e);
        }
    }

    /** save: writes every dirty data to its file. */
    public synchronized void m_78151_() {
        cache.forEach((name, data) -> {
            if (data != null) data.m_77757_(getDataFile(name));
        });
    }

    public void save() { m_78151_(); }
}
