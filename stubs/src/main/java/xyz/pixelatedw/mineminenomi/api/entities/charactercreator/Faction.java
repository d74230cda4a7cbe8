// Stand-in for xyz.pixelatedw.mineminenomi.api.entities.charactercreator.Faction (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.entities.charactercreator;

public class Faction {
}
