// Stand-in for net.minecraftforge.client.settings.KeyConflictContext (written from the mod's calls).
package net.minecraftforge.client.settings;

public enum KeyConflictContext {
}
