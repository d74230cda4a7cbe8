// Stand-in for net.minecraft.server.packs.repository.PackSource (written from the mod's calls): where a pack
// comes from (shown next to its title).
package net.minecraft.server.packs.repository;

public class PackSource {
    public static final PackSource f_10528_ = new PackSource("built-in"); // BUILT_IN

    private final String name;

    private PackSource(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
