// Stand-in for net.minecraft.commands.arguments.item.ItemArgument (for /give): an item by id ("minecraft:" if no
// namespace is given).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Yields a bare Item, where Minecraft's argument yields an ItemInput and also reads an NBT suffix.
 */
public class ItemArgument implements ArgumentType<Item> {
    public static ItemArgument item() { return new ItemArgument(); }

    public static Item getItem(CommandContext<?> ctx, String name) { return ctx.getArgument(name, Item.class); }

    @Override public Item parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = ResourceLocationArgument.id().parse(reader);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Unknown item '" + id + "'"); }
        return item;
    }
}
