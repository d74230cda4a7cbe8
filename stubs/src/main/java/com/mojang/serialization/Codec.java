// Stand-in for com.mojang.serialization.Codec (written from the mod's calls): turns values into a data format
// (DynamicOps: JSON, NBT) and back. Holds the primitive codecs and the combinators.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    /** Reads a value; the pair's second part is the input (nothing of it is consumed separately here). */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    /** Writes a value; {@code prefix} is the value to merge into (empty, or a map for map-shaped values). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    /** A codec from a read function and a write function. */
    static <A> Codec<A> of(Reader<A> reader, Writer<A> writer) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return reader.read(ops, input).map(a -> Pair.of(a, input));
            }
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return writer.write(input, ops); }
        };
    }

    interface Reader<A> { <T> DataResult<A> read(DynamicOps<T> ops, T input); }

    interface Writer<A> { <T> DataResult<T> write(A value, DynamicOps<T> ops); }

    // ---- primitives ----
    Codec<Double> DOUBLE = of(new Reader<>() { public <T> DataResult<Double> read(DynamicOps<T> o, T in) { return o.getNumberValue(in).map(Number::doubleValue); } },
            new Writer<>() { public <T> DataResult<T> write(Double v, DynamicOps<T> o) { return DataResult.success(o.createDouble(v)); } });
    Codec<String> STRING = of(new Reader<>() { public <T> DataResult<String> read(DynamicOps<T> o, T in) { return o.getStringValue(in); } },
            new Writer<>() { public <T> DataResult<T> write(String v, DynamicOps<T> o) { return DataResult.success(o.createString(v)); } });

    /** Always gives {@code value}; writes nothing of its own. */
    static <A> Codec<A> unit(A value) { return unit(() -> value); }

    static <A> Codec<A> unit(Supplier<A> value) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(value.get(), input)); }
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix); }
        };
    }

    // ---- combinators ----
    /** This codec as the value under {@code name} of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                if (!input.containsKey(name)) return DataResult.error(() -> "No key " + name + " in MapLike" + input.keySet());
                return self.parse(ops, input.get(name)).mapError(e -> name + ": " + e);
            }
            @Override public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encodeStart(ops, value).map(t -> { out.put(name, t); return out; });
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode((A) a, ops, prefix));
            }
        };
    }

    /**
     * A codec for values of several kinds: the map's {@code typeKey} entry, read with this codec, names the kind;
     * {@code codec} gives the codec of that kind, which reads the rest of the same map.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends Codec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.get(input, typeKey).flatMap(t -> self.parse(ops, t)).flatMap(key -> {
                    Codec<? extends E> c = codec.apply(key);
                    if (c == null) return DataResult.error(() -> "Unknown " + typeKey + ": " + key);
                    return ((Codec<E>) c).decode(ops, input);
                });
            }
            @Override public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A key = type.apply(input);
                Codec<E> c = (Codec<E>) codec.apply(key);
                return c.encodeStart(ops, input).flatMap(body -> self.encodeStart(ops, key).flatMap(k -> {
                    DataResult<Map<String, T>> map = Objects.equals(body, ops.empty()) ? DataResult.success(new LinkedHashMap<>()) : ops.getMap(body);
                    return map.map(m -> {
                        Map<String, T> out = new LinkedHashMap<>();
                        out.put(typeKey, k);
                        out.putAll(m);
                        return ops.createMap(out);
                    });
                }));
            }
        };
    }
}
