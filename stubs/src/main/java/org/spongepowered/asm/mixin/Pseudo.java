// Stand-in for org.spongepowered.asm.mixin.Pseudo (written from the mod's calls).
package org.spongepowered.asm.mixin;

public @interface Pseudo {
}
