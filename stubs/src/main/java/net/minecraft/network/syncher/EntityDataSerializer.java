// Stand-in for net.minecraft.network.syncher.EntityDataSerializer: the kind of a synched entity value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A copy of a value, so a stored value is not shared with the caller (identity for immutable kinds). */
    default T copy(T value) { return value; }

    static <T> EntityDataSerializer<T> simple() { return new EntityDataSerializer<T>() { }; }
}
