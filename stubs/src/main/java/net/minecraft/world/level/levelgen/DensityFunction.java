// Stand-in for net.minecraft.world.level.levelgen.DensityFunction (written from the mod's calls): a number per
// block position used by noise terrain. f_208218_ decodes a constant number or a {"type": id, ...} map of a type
// registered in the density-function-type registry.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    double m_207386_(FunctionContext context); // compute
    void m_207362_(double[] values, ContextProvider context); // fillArray
    DensityFunction m_207456_(Visitor visitor); // mapAll
    double m_207402_(); // minValue
    double m_207401_(); // maxValue
    KeyDispatchDataCodec<? extends DensityFunction> m_214023_(); // codec

    /** A block position being sampled. */
    interface FunctionContext {
    }

    /** A row of positions filled at once. */
    interface ContextProvider {
    }

    /** Rewrites a tree of functions. */
    interface Visitor {
        DensityFunction m_214017_(DensityFunction function); // apply
    }

    /** A fixed value. */
    record Constant(double value) implements DensityFunction {
        static final KeyDispatchDataCodec<Constant> CODEC =
                KeyDispatchDataCodec.m_216238_(Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value));

        @Override public double m_207386_(FunctionContext context) { return value; }
        @Override public void m_207362_(double[] values, ContextProvider context) { java.util.Arrays.fill(values, value); }
        @Override public DensityFunction m_207456_(Visitor visitor) { return visitor.m_214017_(this); }
        @Override public double m_207402_() { return value; }
        @Override public double m_207401_() { return value; }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
    }

    /** HOLDER_HELPER_CODEC: a number, or a map whose "type" names a registered density function codec. */
    Codec<DensityFunction> f_208218_ = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<Pair<DensityFunction, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Number> number = ops.getNumberValue(input);
            if (number.result().isPresent()) return DataResult.success(Pair.of(new Constant(number.result().get().doubleValue()), input));
            return ops.get(input, "type").flatMap(ops::getStringValue).flatMap(type -> {
                Codec<? extends DensityFunction> codec = Registry.of(Registries.f_256746_).get(new ResourceLocation(type));
                if (codec == null) return DataResult.error(() -> "Unknown density function type " + type);
                return ((Codec<DensityFunction>) codec).decode(ops, input);
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(DensityFunction input, DynamicOps<T> ops, T prefix) {
            if (input instanceof Constant c) return DataResult.success(ops.createDouble(c.value()));
            Codec<DensityFunction> codec = (Codec<DensityFunction>) input.m_214023_().f_216232_();
            return codec.encode(input, ops, prefix);
        }
    };
}
