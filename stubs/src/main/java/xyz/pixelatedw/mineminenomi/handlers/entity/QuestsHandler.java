// Stand-in for xyz.pixelatedw.mineminenomi.handlers.entity.QuestsHandler (written from the mod's calls).
package xyz.pixelatedw.mineminenomi.handlers.entity;

public class QuestsHandler {
}
