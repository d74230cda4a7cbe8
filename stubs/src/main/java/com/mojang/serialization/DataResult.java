// Stand-in for com.mojang.serialization.DataResult: a decoded/encoded value, or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    /** The error part of a failed result. */
    public record PartialResult<R>(String message) { }

    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }
    public static <R> DataResult<R> error(String message) { return error(() -> message); }

    public boolean isError() { return error != null; }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<PartialResult<R>> error() { return error == null ? Optional.empty() : Optional.of(new PartialResult<>(error.get())); }
    public String message() { return error == null ? "" : error.get(); }

    /** The value; on an error, tells {@code onError} and throws. */
    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (error == null) return value;
        // Errors here never hold a partial value, so allowPartial is ignored and this always
        // throws; the library returns the partial value when one exists and allowPartial is true.
        String msg = error.get();
        onError.accept(msg);
        throw new RuntimeException(msg);
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return error == null ? success(f.apply(value)) : error(error);
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> f) {
        return error == null ? f.apply(value) : error(error);
    }

    public DataResult<R> mapError(Function<String, String> f) {
        return error == null ? this : error(() -> f.apply(error.get()));
    }

    @Override public String toString() { return error == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + error.get() + "]"; }
}
