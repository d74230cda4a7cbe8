// Stand-in for xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.enums;

public enum StatChangeSource {
    NATURAL, QUEST, STORE, COMMAND
}
