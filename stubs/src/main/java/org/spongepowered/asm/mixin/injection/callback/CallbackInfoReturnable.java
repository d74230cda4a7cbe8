// Stand-in for org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable (written from the mod's calls).
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> {
}
