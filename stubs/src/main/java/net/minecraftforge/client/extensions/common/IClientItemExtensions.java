// Stand-in for net.minecraftforge.client.extensions.common.IClientItemExtensions (written from the mod's calls).
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {
}
