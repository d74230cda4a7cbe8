// Stand-in for xyz.pixelatedw.mineminenomi.api.abilities.AbilityUnlock (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.api.abilities;

public enum AbilityUnlock {
    PROGRESSION, COMMAND
}
