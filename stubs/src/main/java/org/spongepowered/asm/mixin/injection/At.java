// Stand-in for org.spongepowered.asm.mixin.injection.At (written from the mod's calls): an injection point ("HEAD", "RETURN", ...).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();

    String target() default "";
}
