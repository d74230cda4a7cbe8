// Stand-in for net.minecraft.core.NonNullList (written from the mod's calls).
package net.minecraft.core;

public class NonNullList<E> extends java.util.ArrayList<E> {
}
