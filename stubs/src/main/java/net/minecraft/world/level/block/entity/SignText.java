// Stand-in for net.minecraft.world.level.block.entity.SignText (written from the mod's calls): the four lines,
// colour and glow of one side of a sign; immutable (each change returns a new SignText).
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    public static final int LINES = 4;

    /** DIRECT_CODEC: {messages: [4 JSON texts], color: "black", has_glowing_text: false}. */
    public static final Codec<SignText> DIRECT_CODEC = Codec.of(SignText::read, SignText::write);
    public static final Codec<SignText> f_276558_ = DIRECT_CODEC; // DIRECT_CODEC

    /**
     * The game's SignText also keeps a filtered copy of the four lines, written as
     * filtered_messages; this stub has only the plain lines.
     */
    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(emptyLines(), DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, DyeColor color, boolean hasGlowingText) {
        this.messages = Arrays.copyOf(messages, LINES);
        for (int i = 0; i < LINES; i++) if (this.messages[i] == null) this.messages[i] = Component.m_237113_("");
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] emptyLines() {
        Component[] lines = new Component[LINES];
        for (int i = 0; i < LINES; i++) lines[i] = Component.m_237113_("");
        return lines;
    }

    /** setMessage: a copy with line {@code line} replaced. */
    public SignText setMessage(int line, Component text) {
        Component[] copy = Arrays.copyOf(messages, LINES);
        copy[line] = text;
        return new SignText(copy, color, hasGlowingText);
    }
    public SignText m_276913_(int line, Component text) { return setMessage(line, text); } // setMessage

    /** setColor: a copy with another text colour. */
    public SignText setColor(DyeColor color) { return new SignText(messages, color, hasGlowingText); }
    public SignText m_276901_(DyeColor color) { return setColor(color); } // setColor

    private static <T> DataResult<T> write(SignText text, DynamicOps<T> ops) {
        Map<String, T> map = new LinkedHashMap<>();
        map.put("messages", ops.createList(Arrays.stream(text.messages).map(c -> ops.createString(Component.Serializer.toJson(c)))));
        map.put("color", ops.createString(text.color.m_41065_()));
        map.put("has_glowing_text", ops.createBoolean(text.hasGlowingText));
        return DataResult.success(ops.createMap(map));
    }

    private static <T> DataResult<SignText> read(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> {
            Component[] lines = emptyLines();
            T messages = map.get("messages");
            if (messages != null) {
                // Fewer or more than four lines are accepted here, padded with empty text or cut,
                // while the game's codec rejects a list that is not exactly four long.
                List<T> list = ops.getStream(messages).result().map(s -> s.toList()).orElse(List.of());
                for (int i = 0; i < Math.min(LINES, list.size()); i++) {
                    String json = ops.getStringValue(list.get(i)).result().orElse("");
                    Component c = json.isEmpty() ? null : Component.Serializer.fromJson(json);
                    if (c != null) lines[i] = c;
                }
            }
            DyeColor color = DyeColor.BLACK;
            T colorTag = map.get("color");
            if (colorTag != null) {
                String name = ops.getStringValue(colorTag).result().orElse("black");
                for (DyeColor d : DyeColor.values()) if (d.m_41065_().equals(name)) color = d;
            }
            T glow = map.get("has_glowing_text");
            boolean glowing = glow != null && ops.getBooleanValue(glow).result().orElse(false);
            return DataResult.success(new SignText(lines, color, glowing));
        });
    }

    @Override public boolean equals(Object o) {
        return o instanceof SignText s && Arrays.equals(s.messages, messages) && s.color == color && s.hasGlowingText == hasGlowingText;
    }
    @Override public int hashCode() { return Arrays.hashCode(messages) * 31 + color.hashCode() + (hasGlowingText ? 1 : 0); }
    @Override public String toString() { return "SignText" + Arrays.toString(messages); }
}
