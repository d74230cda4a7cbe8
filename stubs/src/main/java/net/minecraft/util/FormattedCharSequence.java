// Stand-in for net.minecraft.util.FormattedCharSequence (written from the mod's calls).
package net.minecraft.util;

public interface FormattedCharSequence {
}
