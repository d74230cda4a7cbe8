// Stand-in for net.minecraft.server.packs.PathPackResources (written from the mod's calls): a resource pack read
// from a folder: files are found as <root>/<assets|data>/<namespace>/<path>.
package net.minecraft.server.packs;

import java.nio.file.Files;
import java.nio.file.Path;

public class PathPackResources {
    private final String name;
    private final Path root;
    private final boolean isBuiltin;

    public PathPackResources(String name, Path root, boolean isBuiltin) {
        this.name = name;
        this.root = root;
        this.isBuiltin = isBuiltin;
    }

    public Path root() { return root; }
    /** The file of {@code namespace:path} of this type, or null when the pack has none. */
    public Path file(PackType type, String namespace, String path) {
        Path file = root.resolve(type.m_10305_()).resolve(namespace).resolve(path);
        return Files.isRegularFile(file) ? file : null;
    }
}
