// Stand-in for net.minecraft.world.item.alchemy.Potion (written from the mod's calls): a named potion kind.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) { this.name = name; }

    public String name() { return name; }
}
