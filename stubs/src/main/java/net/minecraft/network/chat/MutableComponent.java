// Stand-in for net.minecraft.network.chat.MutableComponent (written from the mod's calls).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/**
 * toString gives only the plain text in this stub; Minecraft's toString prints the contents, style
 * and siblings as a structure.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    public MutableComponent withStyle(Style extra) { return setStyle(extra.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    public MutableComponent m_7220_(Component sibling) { return append(sibling); } // append(Component)
    public MutableComponent m_130946_(String text) { return append(text); } // append(String)
    public MutableComponent m_130938_(UnaryOperator<Style> change) { return withStyle(change); } // withStyle(UnaryOperator<Style>)
    public MutableComponent m_130948_(Style extra) { return withStyle(extra); } // withStyle(Style)
    public MutableComponent m_130944_(ChatFormatting... formats) { return withStyle(formats); } // withStyle(ChatFormatting...)
    public MutableComponent m_130940_(ChatFormatting format) { return withStyle(format); } // withStyle(ChatFormatting)

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }

    /** The plain text, so a printed component reads as what the player sees. */
    @Override public String toString() { return getString(); }
}
