// Stand-in for net.minecraft.world.item.alchemy.Potions (written from the mod's calls): the potion kinds, by name.
package net.minecraft.world.item.alchemy;

import java.util.LinkedHashMap;
import java.util.Map;

public class Potions {
    static final Map<String, Potion> BY_NAME = new LinkedHashMap<>();

    public static final Potion f_43598_ = register("empty"); // EMPTY
    public static final Potion f_43599_ = register("water"); // WATER

    private static Potion register(String name) {
        Potion p = new Potion(name);
        BY_NAME.put(name, p);
        return p;
    }
}
