// Stand-in for Mine Mine no Mi's Faction (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.entities.charactercreator;

public class Faction {
    private final String name;
    public Faction(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
