// Stand-in for org.spongepowered.asm.mixin.Mixin (written from the mod's calls).
package org.spongepowered.asm.mixin;

public @interface Mixin {
}
