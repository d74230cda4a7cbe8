// Stand-in for net.minecraft.util.FormattedCharSequence (written from the mod's calls): a line of styled text
// ready to draw (the text helpers' VisualOrderText implements it); EMPTY is the empty line.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = new FormattedCharSequence() {
        @Override public String toString() { return ""; }
    };
}
