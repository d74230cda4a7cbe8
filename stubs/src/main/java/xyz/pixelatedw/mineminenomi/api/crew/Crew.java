// Stand-in for xyz.pixelatedw.mineminenomi.api.crew.Crew (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.crew;

public class Crew {
}
