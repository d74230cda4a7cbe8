// Stand-in for net.minecraft.world.level.storage.loot.LootTable (for containers that carry a loot table): the table
// data/<ns>/loot_tables/<path>.json read as Minecraft reads the parts the mods use: pools rolled a number of times
// (a constant or a uniform range), each roll picking one entry by weight (an item or nothing), the item's count set
// by set_count; the rolled stacks go to random empty slots of the container.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class LootTable {
    private final JsonObject json;

    private LootTable(JsonObject json) { this.json = json; }

    /** The table named {@code id} from the class path's data folders, or null when there is none. */
    @Nullable
    public static LootTable byId(ResourceLocation id) {
        String file = "data/" + id.getNamespace() + "/loot_tables/" + id.getPath() + ".json";
        try (InputStream in = LootTable.class.getClassLoader().getResourceAsStream(file)) {
            return in == null ? null : new LootTable(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** Rolls every pool once. */
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        if (!json.has("pools")) return out;
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            int rolls = number(pool.get("rolls"), random) + (pool.has("bonus_rolls") ? number(pool.get("bonus_rolls"), random) : 0);
            int total = 0;
            for (JsonElement e : pool.getAsJsonArray("entries")) total += weight(e.getAsJsonObject());
            for (int r = 0; r < rolls && total > 0; r++) {
                int pick = random.m_188503_(total);
                for (JsonElement e : pool.getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    if ((pick -= weight(entry)) >= 0) continue;
                    if ("minecraft:item".equals(entry.get("type").getAsString())) {
                        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(entry.get("name").getAsString()));
                        ItemStack stack = item == null ? ItemStack.EMPTY : new ItemStack(item, count(entry, random));
                        if (!stack.m_41619_()) out.add(stack);
                    }
                    break;
                }
            }
        }
        return out;
    }

    /** fill: the rolled stacks, each in a random empty slot (what finds no empty slot is lost). */
    public void fill(Container container, RandomSource random) {
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) if (container.m_8020_(i).m_41619_()) empty.add(i);
        for (ItemStack stack : getRandomItems(random)) {
            if (empty.isEmpty()) return;
            container.m_6836_(empty.remove(random.m_188503_(empty.size())), stack);
        }
    }

    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }

    private static int count(JsonObject entry, RandomSource random) {
        int count = 1;
        if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) {
            JsonObject function = f.getAsJsonObject();
            if ("minecraft:set_count".equals(function.get("function").getAsString())) count = number(function.get("count"), random);
        }
        return count;
    }

    /** A number provider: a plain number, {"type": "minecraft:uniform", "min", "max"} or {"type": "minecraft:constant", "value"}. */
    private static int number(JsonElement value, RandomSource random) {
        if (value.isJsonPrimitive()) return (int) Math.floor(value.getAsFloat());
        JsonObject o = value.getAsJsonObject();
        if (o.has("value")) return (int) Math.floor(o.get("value").getAsFloat());
        int min = (int) Math.floor(o.get("min").getAsFloat()), max = (int) Math.floor(o.get("max").getAsFloat());
        return max <= min ? min : min + random.m_188503_(max - min + 1);
    }
}
