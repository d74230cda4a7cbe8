// Stand-in for xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.api.enums;

public enum StatChangeSource {
}
