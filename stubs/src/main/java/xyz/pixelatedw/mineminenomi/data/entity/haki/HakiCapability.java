// Stand-in for xyz.pixelatedw.mineminenomi.data.entity.haki.HakiCapability (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.data.entity.haki;

public class HakiCapability {
}
