// Stand-in for net.minecraft.world.inventory.MenuType (written from the mod's calls): the kinds of menus, by id.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>("generic_9x1"); // GENERIC_9x1
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>("generic_9x2"); // GENERIC_9x2
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>("generic_9x3"); // GENERIC_9x3
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>("generic_9x4"); // GENERIC_9x4
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>("generic_9x5"); // GENERIC_9x5
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>("generic_9x6"); // GENERIC_9x6
    public static final MenuType<CraftingMenu> f_39969_ = new MenuType<>("crafting"); // CRAFTING

    private final String id;

    /**
     * Takes an id; Minecraft's takes a menu factory.
     */
    public MenuType(String id) { this.id = id; }

    @Override public String toString() { return "minecraft:" + id; }
}
