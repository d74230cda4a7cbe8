package xyz.sysaro.roadtolaughtale.mixin;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.sysaro.roadtolaughtale.compat.OmpIslandCache;

/**
 * Remembers what OMP's {@code claimIslandAt} returned for a seed and region and
 * answers later calls for the same seed and region from that cache.
 *
 * <p>Both injectors use {@code require = 0}, so if the target method is missing
 * they are skipped.
 */
@Pseudo
@Mixin(targets = "br.com.oneminepiece.ompworld.worldgen.OnePieceGeography", remap = false)
public abstract class OmpGeographyMixin {

    /**
     * A cache hit sets the return value here, which cancels the call before its body runs, so the
     * RETURN injector below does not fire for it.
     */
    @Inject(method = "claimIslandAt(JII)Ljava/util/Optional;", at = @At("HEAD"),
            cancellable = true, remap = false, require = 0)
    private static void roadtolaughtale$remembered(long seed, int regionX, int regionZ,
                                               CallbackInfoReturnable<Optional> cir) {
        // Only null counts as a miss; a cached empty Optional is a stored answer and is returned
        // like any other.
        Optional<?> known = OmpIslandCache.get(seed, regionX, regionZ);
        if (known != null) {
            cir.setReturnValue(known);
        }
    }

    /**
     * Runs only when the body really ran, and stores every result, empty ones included.
     */
    @Inject(method = "claimIslandAt(JII)Ljava/util/Optional;", at = @At("RETURN"),
            remap = false, require = 0)
    private static void roadtolaughtale$remember(long seed, int regionX, int regionZ,
                                             CallbackInfoReturnable<Optional> cir) {
        OmpIslandCache.put(seed, regionX, regionZ, cir.getReturnValue());
    }
}
