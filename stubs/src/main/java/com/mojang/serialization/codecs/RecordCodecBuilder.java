// Stand-in for com.mojang.serialization.codecs.RecordCodecBuilder (written from the mod's calls):
// one field of a record (its getter and its MapCodec); create(...) joins the grouped fields into a record codec.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) { return new RecordCodecBuilder<>(getter, codec); }

    /** A field that is not stored: always {@code value}. */
    public static <O, F> RecordCodecBuilder<O, F> point(F value) {
        return of(o -> value, new MapCodec<>() {
            @Override public <T> DataResult<F> decode(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(value); }
            @Override public <T> DataResult<Map<String, T>> encode(F v, DynamicOps<T> ops, Map<String, T> out) { return DataResult.success(out); }
        });
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) { return mapCodec(builder).codec(); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return record.codec;
    }

    /** Joins fields: decodes each, then builds the record from their values; encodes each field's getter value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <O> RecordCodecBuilder<O, O> join(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> make) {
        return of(Function.identity(), new MapCodec<>() {
            @Override public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, input);
                    // Decoding stops at the first failing field and reports only its message; the
                    // library tries every field and joins all their messages with semicolons.
                    if (r.isError()) return DataResult.error(r::message);
                    values[i] = r.result().orElse(null);
                }
                return DataResult.success(make.apply(values));
            }
            @Override public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                for (RecordCodecBuilder f : fields) {
                    DataResult<Map<String, T>> r = f.codec.encode(f.getter.apply(value), ops, out);
                    if (r.isError()) return r;
                }
                return DataResult.success(out);
            }
        });
    }

    /** What the create(...) lambda receives; group(...) collects the fields. */
    public static final class Instance<O> {
        public <A> RecordCodecBuilder<O, A> point(A value) { return RecordCodecBuilder.point(value); }

        /**
         * Only one field can be grouped in this stub; the library's Instance.group takes up to
         * sixteen.
         */
        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) { return new P1<>(f1); }
    }

    @SuppressWarnings("unchecked")
    public record P1<O, T1>(RecordCodecBuilder<O, T1> f1) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<T1, ? extends O> fn) {
            return join(List.of(f1), v -> fn.apply((T1) v[0]));
        }
    }
}
