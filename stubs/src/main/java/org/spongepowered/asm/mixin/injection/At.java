// Stand-in for org.spongepowered.asm.mixin.injection.At (written from the mod's calls).
package org.spongepowered.asm.mixin.injection;

public @interface At {
}
