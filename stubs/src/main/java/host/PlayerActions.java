// The stand-in host's player actions (no Minecraft counterpart: they are what Minecraft's client turns the player's
// input into). Each plain line goes through the stand-ins' entry points and the Forge events these fire:
//   use                    right-click in the air with the main-hand item (on the client too, then on the server)
//   use <x y z>            right-click that block ("~" relative); an opened chest's contents are printed
//   use <entity type>      right-click the nearest entity of that type
//   attack <type> [times]  melee hits on the nearest one with the main-hand item, one each 10 ticks (its hurt cooldown)
//   hold <ticks>           keep use pressed that long, then release
//   sneak on|off, slot [0-8] (none: the hotbar is shown), craft <item> (by the mods' recipe JSON), take (the last opened chest's contents),
//   wait <ticks>           the next line runs that many ticks later
//   key <key> [ticks]      press a key (a letter or digit, space, shift) once, or hold it that many ticks
//   click <label>          press the open screen's button of that label
// Errors are told to the player, as a command's are.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.WorldCoordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PlayerActions {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerActions");
    private static final Set<String> NAMES = Set.of("use", "attack", "hold", "sneak", "slot", "craft", "take", "wait", "key", "click");
    private static final int HIT_INTERVAL = 10;

    private final Host host;
    private final Consumer<String> out;
    private ChestMenu lastChest;

    PlayerActions(Host host, Consumer<String> out) {
        this.host = host;
        this.out = out;
    }

    /** Runs one action line; returns the ticks to wait before the next line, or -1 when the line is no action. */
    int run(String line) {
        String[] words = line.strip().split("\\s+", 2);
        if (!NAMES.contains(words[0])) return -1;
        String rest = words.length > 1 ? words[1] : "";
        ServerPlayer player = host.player();
        try {
            switch (words[0]) {
                case "use" -> use(player, rest);
                case "attack" -> {
                    String[] args = rest.split(" ", 2);
                    attack(player, entityType(args[0]), args.length > 1 ? number(args[1], 1, 1000) : 1);
                }
                case "hold" -> hold(player, number(rest, 1, 72000));
                case "sneak" -> {
                    if (!rest.equals("on") && !rest.equals("off")) throw new CommandSyntaxException("Expected on or off");
                    player.m_20260_(rest.equals("on"));
                }
                case "slot" -> slot(player, rest);
                case "craft" -> craft(player, ResourceLocationArgument.id().parse(new StringReader(rest)));
                case "take" -> take(player);
                case "wait" -> { return number(rest, 0, 1_000_000); }
                case "key" -> {
                    String[] args = rest.split(" ", 2);
                    key(key(args[0]), args.length > 1 ? number(args[1], 1, 72000) : 0);
                }
                case "click" -> click(rest);
                default -> { }
            }
        } catch (CommandSyntaxException e) {
            player.m_20203_().sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Action failed: {}", line, e);
            player.m_20203_().sendFailure(Component.literal("An unexpected error occurred trying to " + words[0] + ": " + e));
        }
        return 0;
    }

    private void use(ServerPlayer player, String target) throws CommandSyntaxException {
        if (target.isEmpty()) { // as Minecraft's client does: the item's use runs on the client, then on the server
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.m_21008_(InteractionHand.MAIN_HAND, player.m_21205_().m_41777_());
                mc.player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(mc.level, mc.player, InteractionHand.MAIN_HAND);
            }
            player.useItem(InteractionHand.MAIN_HAND);
        } else if ("~-0123456789".indexOf(target.charAt(0)) >= 0) {
            StringReader reader = new StringReader(target);
            BlockPos pos = WorldCoordinates.parse(reader, true).getBlockPos(player.m_20203_());
            if (reader.canRead()) throw CommandSyntaxException.at(reader, "Expected a block position x y z");
            var before = player.f_36096_;
            player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            if (player.f_36096_ != before && player.f_36096_ instanceof ChestMenu chest) {
                lastChest = chest;
                List<String> held = new ArrayList<>();
                for (Slot slot : chestSlots(chest)) if (!slot.m_7993_().m_41619_()) held.add(describe(slot.m_7993_()));
                out.accept("[chest] " + (held.isEmpty() ? "(empty)" : String.join(", ", held)));
            }
        } else {
            Entity entity = nearest(player, entityType(target));
            player.interactAt(entity, entity.m_20182_(), InteractionHand.MAIN_HAND);
        }
    }

    private void attack(ServerPlayer player, EntityType<?> type, int times) throws CommandSyntaxException {
        Entity target = nearest(player, type);
        for (int i = 0; i < times && target.m_6084_(); i++) {
            if (i > 0) host.tick(HIT_INTERVAL);
            host.player().m_5706_(target);
        }
    }

    /** Selects a hotbar slot; the held item's name shows above the hotbar. Without a number, the hotbar is shown. */
    private void slot(ServerPlayer player, String slot) throws CommandSyntaxException {
        List<ItemStack> items = player.m_150109_().f_35974_;
        if (slot.isBlank()) {
            List<String> hotbar = new ArrayList<>();
            for (int i = 0; i < 9; i++) if (!items.get(i).m_41619_()) hotbar.add(i + ": " + describe(items.get(i)));
            out.accept("[hotbar] " + String.join(", ", hotbar));
            return;
        }
        player.m_150109_().f_35977_ = number(slot, 0, 8);
        if (!player.m_21205_().m_41619_()) out.accept("[hud] " + player.m_21205_().m_41786_().getString());
    }

    private void hold(ServerPlayer player, int ticks) throws CommandSyntaxException {
        player.useItem(InteractionHand.MAIN_HAND);
        if (!player.m_6117_()) throw new CommandSyntaxException("Nothing is being used: " + describe(player.m_21205_()) + " cannot be held");
        host.tick(ticks);
        host.player().m_21253_(); // releaseUsingItem
    }

    /** One press of {@code key} (read on the next client tick), or held {@code ticks} ticks then released. */
    private void key(InputConstants.Key key, int ticks) {
        if (ticks == 0) {
            KeyMapping.click(key);
            return;
        }
        KeyMapping.set(key, true);
        host.tick(ticks);
        KeyMapping.set(key, false);
    }

    private static InputConstants.Key key(String name) throws CommandSyntaxException {
        int code = switch (name.toLowerCase()) {
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            default -> name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)) ? Character.toUpperCase(name.charAt(0)) : -1;
        };
        if (code < 0) throw new CommandSyntaxException("Unknown key '" + name + "' (a letter or digit, space, shift)");
        return InputConstants.Type.KEYSYM.m_84895_(code);
    }

    /** A click on the open screen's widget whose label is {@code label}. */
    private void click(String label) throws CommandSyntaxException {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new CommandSyntaxException("No screen is open");
        for (AbstractWidget widget : screen.getWidgets()) {
            if (widget.getMessage().getString().equalsIgnoreCase(label)) {
                if (!widget.isActive()) throw new CommandSyntaxException("'" + label + "' is inactive");
                screen.mouseClicked(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
                return;
            }
        }
        throw new CommandSyntaxException("No button '" + label + "' on this screen");
    }

    /** As the crafting table's result slot: a recipe of the mods making {@code id} whose ingredients the inventory holds
     *  uses them up, the result goes to the inventory and Forge's ItemCraftedEvent fires. */
    private void craft(ServerPlayer player, ResourceLocation id) throws CommandSyntaxException {
        Item result = ForgeRegistries.ITEMS.getValue(id);
        boolean known = false;
        var recipes = new ResourceManager.ClassPath(Host.class.getClassLoader(), PackType.SERVER_DATA).m_214159_("recipes", f -> f.getPath().endsWith(".json"));
        for (Resource file : recipes.values()) {
            JsonObject recipe = read(file);
            JsonObject made = recipe.has("result") ? recipe.getAsJsonObject("result") : null;
            if (result == null || made == null || !id.toString().equals(made.get("item").getAsString())) continue;
            known = true;
            List<JsonElement> ingredients = new ArrayList<>();
            if (recipe.has("ingredients")) recipe.getAsJsonArray("ingredients").forEach(ingredients::add);
            else for (JsonElement row : recipe.getAsJsonArray("pattern"))
                for (char c : row.getAsString().toCharArray()) if (c != ' ') ingredients.add(recipe.getAsJsonObject("key").get(String.valueOf(c)));
            List<ItemStack> inventory = player.m_150109_().f_35974_, found = new ArrayList<>();
            int[] taken = new int[inventory.size()];
            for (JsonElement ingredient : ingredients) {
                int slot = -1;
                for (int i = 0; i < inventory.size() && slot < 0; i++)
                    if (inventory.get(i).m_41613_() > taken[i] && matches(ingredient, inventory.get(i))) slot = i;
                if (slot < 0) break;
                taken[slot]++;
                found.add(inventory.get(slot).m_255036_(1));
            }
            if (found.size() < ingredients.size()) continue;
            SimpleContainer grid = new SimpleContainer(9);
            for (int i = 0; i < found.size(); i++) grid.m_6836_(i, found.get(i));
            for (int i = 0; i < inventory.size(); i++) inventory.get(i).m_41774_(taken[i]);
            ItemStack crafted = new ItemStack(result, made.has("count") ? made.get("count").getAsInt() : 1);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, crafted, grid));
            out.accept("[craft] " + describe(crafted));
            player.m_150109_().m_36054_(crafted);
            if (!crafted.m_41619_()) player.m_36176_(crafted, false);
            return;
        }
        throw new CommandSyntaxException(known ? "Missing ingredients to craft " + id : "No recipe makes " + id);
    }

    /** Moves the last opened chest's contents into the inventory, as shift-clicks on its slots. */
    private void take(ServerPlayer player) throws CommandSyntaxException {
        if (lastChest == null) throw new CommandSyntaxException("No chest has been opened");
        List<String> moved = new ArrayList<>();
        for (Slot slot : chestSlots(lastChest)) {
            ItemStack before = slot.m_7993_().m_41777_();
            if (before.m_41619_()) continue;
            lastChest.m_7648_(player, slot.index); // quickMoveStack
            before.m_41774_(slot.m_7993_().m_41613_());
            if (!before.m_41619_()) moved.add(describe(before));
        }
        out.accept("[take] " + (moved.isEmpty() ? "nothing" : String.join(", ", moved)));
    }

    // ---- helpers ----

    private static List<Slot> chestSlots(ChestMenu chest) { return chest.f_38839_.subList(0, chest.f_38839_.size() - 36); }

    private static String describe(ItemStack stack) { return stack.m_41613_() + " " + stack.m_41786_().getString(); }

    private static boolean matches(JsonElement ingredient, ItemStack stack) {
        if (ingredient.isJsonArray()) {
            for (JsonElement e : ingredient.getAsJsonArray()) if (matches(e, stack)) return true;
            return false;
        }
        JsonObject o = ingredient.getAsJsonObject();
        return o.has("item") && id(stack).equals(o.get("item").getAsString());
    }

    private static String id(ItemStack stack) { return String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_())); }

    private static EntityType<?> entityType(String text) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.id().parse(new StringReader(text));
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) throw new CommandSyntaxException("Unknown entity type '" + text + "' (use takes x y z or an entity type)");
        return type;
    }

    private static Entity nearest(ServerPlayer player, EntityType<?> type) throws CommandSyntaxException {
        Entity best = null;
        for (Entity e : player.m_284548_().m_8583_())
            if (e != player && e.m_6095_() == type && e.m_6084_() && (best == null || e.m_20280_(player) < best.m_20280_(player))) best = e;
        if (best == null) throw new CommandSyntaxException("No " + ForgeRegistries.ENTITY_TYPES.getKey(type) + " here");
        return best;
    }

    private static int number(String text, int min, int max) throws CommandSyntaxException {
        StringReader reader = new StringReader(text.strip());
        int n = IntegerArgumentType.integer(min, max).parse(reader);
        if (reader.canRead()) throw CommandSyntaxException.at(reader, "Expected a whole number");
        return n;
    }

    private static JsonObject read(Resource file) {
        try (Reader reader = new InputStreamReader(file.m_215507_(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
