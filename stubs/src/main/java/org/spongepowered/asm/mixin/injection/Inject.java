// Stand-in for org.spongepowered.asm.mixin.injection.Inject (written from the mod's calls).
package org.spongepowered.asm.mixin.injection;

public @interface Inject {
}
