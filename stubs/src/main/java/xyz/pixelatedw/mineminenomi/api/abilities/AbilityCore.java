// Stand-in for xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore (written from the add-on's calls): makes abilities.
package xyz.pixelatedw.mineminenomi.api.abilities;

import java.util.function.Function;

public class AbilityCore<A extends IAbility> {
    private final Function<AbilityCore<A>, A> factory;

    public AbilityCore(Function<AbilityCore<A>, A> factory) {
        this.factory = factory;
    }

    public A createAbility() {
        return factory.apply(this);
    }
}
