// Stand-in for com.mojang.serialization.DynamicOps: how to read and build values of one data format
// (JSON elements, NBT tags). Maps are keyed by strings here.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);
    T createString(String s);
    T createBoolean(boolean b);
    T createList(Stream<T> items);
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.intValue() != 0); }

    default T createDouble(double v) { return createNumeric(v); }

    /** The value under {@code key} of a map value. */
    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> m.containsKey(key) ? DataResult.success(m.get(key))
                : DataResult.error(() -> "No key " + key + " in " + input));
    }
}
