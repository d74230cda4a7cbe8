// Stand-in for org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable (written from the mod's calls):
// carries the target method's return value; setting one cancels the target.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;
    private R returnValue;

    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        this.name = name;
        this.cancellable = cancellable;
        this.returnValue = returnValue;
    }

    public void cancel() {
        if (!cancellable) throw new IllegalStateException(name + " is not cancellable");
        cancelled = true;
    }

    public R getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }
}
