// Stand-in for net.minecraft.world.item.crafting.Ingredient (written from the mod's calls): what a recipe or a
// repair accepts; only the empty one, which accepts nothing, is named.
package net.minecraft.world.item.crafting;

public class Ingredient {
    public static final Ingredient f_43901_ = new Ingredient(); // EMPTY

    private Ingredient() {}
}
