// Stand-in for net.minecraftforge.client.settings.IKeyConflictContext (written from the mod's calls): when a key
// binding is live, and which contexts share keys.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
