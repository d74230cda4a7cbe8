// Stand-in for software.bernie.geckolib.animatable.GeoEntity (written from the mod's calls): an animated entity.
package software.bernie.geckolib.animatable;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
    /** Starts a triggerable animation on this entity's controllers (all controllers when the name is null). */
    default void triggerAnim(@Nullable String controllerName, String animName) {
        // This always triggers on the local manager 0, while GeckoLib uses the entity's id and
        // sends a packet when on the server.
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }
}
