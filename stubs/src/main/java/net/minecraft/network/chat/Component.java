// Stand-in for net.minecraft.network.chat.Component (written from the mod's calls).
// A text: contents (literal, translatable or keybind), a style, and sibling components appended after it.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text: the contents (translated, arguments filled in) followed by the siblings' text. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    /** A deep copy with contents, style and siblings. */
    default MutableComponent copy() {
        MutableComponent out = new MutableComponent(getContents()).setStyle(getStyle());
        // Copies each sibling as well, while Minecraft's copy puts the same sibling objects into a
        // new list.
        for (Component c : getSiblings()) out.append(c.copy());
        return out;
    }

    /** The text as one styled character run, for the client's line splitting and drawing. */
    default FormattedCharSequence getVisualOrderText() { return new VisualOrderText(getString(), getStyle()); }

    default ComponentContents m_214077_() { return getContents(); } // getContents
    default Style m_7383_() { return getStyle(); } // getStyle
    default MutableComponent m_6881_() { return copy(); } // copy

    static MutableComponent literal(String text) { return new MutableComponent(new LiteralContents(text)); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(new TranslatableContents(key, fallback, new Object[0])); }
    static MutableComponent keybind(String name) { return new MutableComponent(new KeybindContents(name)); }

    static MutableComponent m_237113_(String text) { return literal(text); } // literal
    static MutableComponent m_237119_() { return empty(); } // empty
    static MutableComponent m_237115_(String key) { return translatable(key); } // translatable
    static MutableComponent m_237110_(String key, Object... args) { return translatable(key, args); } // translatable with arguments
    static MutableComponent m_264568_(String key, String fallback) { return translatableWithFallback(key, fallback); } // translatableWithFallback
    static MutableComponent m_237117_(String name) { return keybind(name); } // keybind

    /** Components to and from the JSON text format ({"text":..}, {"translate":..,"with":[..]}, style keys, "extra"). */
    class Serializer {
        public static String toJson(Component c) { return toJsonTree(c).toString(); }

        public static JsonElement toJsonTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.getContents();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.getKey());
                if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.getArgs()) with.add(a instanceof Component ac ? toJsonTree(ac) : new JsonPrimitive(String.valueOf(a)));
                    o.add("with", with);
                }
            } else if (contents instanceof KeybindContents k) {
                o.addProperty("keybind", k.name());
            } else {
                // Any other contents are written as their text, while Minecraft writes score,
                // selector and nbt contents under their own keys.
                o.addProperty("text", contents.text());
            }
            Style s = c.getStyle();
            if (s.getColor() != null) o.addProperty("color", colorName(s.getColor()));
            if (s.boldRaw() != null) o.addProperty("bold", s.boldRaw());
            if (s.italicRaw() != null) o.addProperty("italic", s.italicRaw());
            if (s.underlinedRaw() != null) o.addProperty("underlined", s.underlinedRaw());
            if (s.strikethroughRaw() != null) o.addProperty("strikethrough", s.strikethroughRaw());
            if (s.obfuscatedRaw() != null) o.addProperty("obfuscated", s.obfuscatedRaw());
            if (s.getClickEvent() != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.getClickEvent().getAction().getName());
                e.addProperty("value", s.getClickEvent().getValue());
                o.add("clickEvent", e);
            }
            // Writes only show_text hover events, and fromJson reads back only those; Minecraft
            // also handles show_item and show_entity.
            Component hover = s.getHoverEvent() == null ? null : s.getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT);
            if (hover != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", "show_text");
                e.add("contents", toJsonTree(hover));
                o.add("hoverEvent", e);
            }
            if (!c.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toJsonTree(sib));
                o.add("extra", extra);
            }
            return o;
        }

        public static MutableComponent fromJson(String json) {
            return json == null || json.isBlank() ? null : fromJson(JsonParser.parseString(json));
        }

        public static MutableComponent fromJson(JsonElement json) {
            if (json == null || json.isJsonNull()) return null;
            if (json.isJsonPrimitive()) return literal(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent part = fromJson(e);
                    if (out == null) out = part; else out.append(part);
                }
                // An empty array gives an empty component here, while Minecraft throws
                // JsonParseException.
                return out == null ? empty() : out;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++)
                        args[i] = with.get(i).isJsonPrimitive() ? with.get(i).getAsString() : fromJson(with.get(i));
                }
                c = new MutableComponent(new TranslatableContents(o.get("translate").getAsString(),
                        o.has("fallback") ? o.get("fallback").getAsString() : null, args));
            } else if (o.has("keybind")) {
                c = keybind(o.get("keybind").getAsString());
            } else {
                // An object with no translate, keybind or text key becomes empty text, while
                // Minecraft parses score, selector and nbt objects and throws for anything else.
                c = literal(o.has("text") ? o.get("text").getAsString() : "");
            }
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(parseColor(o.get("color").getAsString()));
            if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
            if (o.has("clickEvent")) {
                JsonObject e = o.getAsJsonObject("clickEvent");
                // An unknown action name throws IllegalArgumentException from valueOf, while
                // Minecraft skips click events whose action it does not know.
                s = s.withClickEvent(new ClickEvent(ClickEvent.Action.valueOf(e.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)),
                        e.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject e = o.getAsJsonObject("hoverEvent");
                JsonElement v = e.has("contents") ? e.get("contents") : e.get("value");
                if ("show_text".equals(e.get("action").getAsString()) && v != null)
                    s = s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, fromJson(v)));
            }
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(fromJson(e));
            return c;
        }

        private static String colorName(int rgb) {
            for (ChatFormatting f : ChatFormatting.values()) if (f.getColor() != null && f.getColor() == rgb) return f.getName();
            return String.format("#%06X", rgb & 0xFFFFFF);
        }

        private static Integer parseColor(String name) {
            // A malformed hex colour throws NumberFormatException, while Minecraft's colour
            // parsing gives null.
            if (name.startsWith("#")) return Integer.parseInt(name.substring(1), 16);
            ChatFormatting f = ChatFormatting.getByName(name);
            return f == null ? null : f.getColor();
        }

        public static String m_130703_(Component c) { return toJson(c); } // toJson
        public static MutableComponent m_130701_(String json) { return fromJson(json); } // fromJson
    }
}
