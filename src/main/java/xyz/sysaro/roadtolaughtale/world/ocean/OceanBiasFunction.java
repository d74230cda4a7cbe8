package xyz.sysaro.roadtolaughtale.world.ocean;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Décalage de l'index de continentalité : négatif, il élargit les océans ;
 * positif, il rétrécit la mer.
 */
public record OceanBiasFunction(DensityFunction argument) implements DensityFunction
{
	/**
	 * Only the wrapped argument is serialized. The offset lives in static state, so every instance
	 * shares one value.
	 */
	public static final KeyDispatchDataCodec<OceanBiasFunction> CODEC = KeyDispatchDataCodec.m_216238_(
			DensityFunction.f_208218_.fieldOf("argument").xmap(OceanBiasFunction::new, OceanBiasFunction::argument));

	public static final double MAX_OFFSET = 1.5;

	/** Seuils de continentalité : îles champignons et océan profond. */
	private static final double MUSHROOM_EDGE = -1.05;
	private static final double DEEP_EDGE = -0.455;

	/**
	 * setOffset keeps this within ±MAX_OFFSET. It is volatile so generation threads see a new
	 * lock.
	 */
	private static volatile double offset = 0.0;

	private static volatile boolean probing = false;
	private static final ThreadLocal<Double> PROBE = new ThreadLocal<>();

	public static double offset()
	{
		return offset;
	}

	/** Écrit uniquement par OceanWorldgen. */
	static void setOffset(double value)
	{
		offset = clamp(value);
	}

	private static double clamp(double value)
	{
		return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value));
	}

	/**
	 * Lance {@code task} avec un offset d'essai propre à ce thread, sans
	 * modifier {@link #offset()}.
	 */
	public static void probe(double value, Runnable task)
	{
		final Double previous = PROBE.get();
		PROBE.set(clamp(value));
		// Lets currentOffset skip the thread-local lookup until some probe has started.
		probing = true;
		try
		{
			task.run();
		}
		finally
		{
			// Puts back the outer trial value so nested probes unwind in order.
			if (previous == null)
			{
				PROBE.remove();
			}
			else
			{
				PROBE.set(previous);
			}
		}
	}

	private static double currentOffset()
	{
		if (probing)
		{
			Double probe = PROBE.get();
			if (probe != null)
			{
				return probe;
			}
		}
		return offset;
	}

	/**
	 * Carte l'index de continentalité {@code c} pour un décalage {@code bias},
	 * point par point. Sous MUSHROOM_EDGE la valeur reste inchangée.
	 */
	public static double remap(double c, double bias)
	{
		if (bias == 0.0 || c <= MUSHROOM_EDGE)
		{
			return c;
		}
		// Au-dessus du coude, translation pure ; en dessous, interpolation linéaire
		// entre MUSHROOM_EDGE (fixe) et le coude décalé, ce qui garde la carte continue.
		final double knee = Math.max(DEEP_EDGE, MUSHROOM_EDGE - bias + 0.1);
		if (c >= knee)
		{
			return c + bias;
		}
		double t = (c - MUSHROOM_EDGE) / (knee - MUSHROOM_EDGE);
		return MUSHROOM_EDGE + t * (knee + bias - MUSHROOM_EDGE);
	}

	@Override
	public double m_207386_(FunctionContext context)
	{
		return remap(argument.m_207386_(context), currentOffset());
	}

	@Override
	public void m_207362_(double[] values, ContextProvider context)
	{
		argument.m_207362_(values, context);
		// Read once so the whole batch uses one offset, even if the offset changes mid-fill.
		double bias = currentOffset();
		if (bias != 0.0)
		{
			for (int i = 0; i < values.length; i++)
			{
				values[i] = remap(values[i], bias);
			}
		}
	}

	@Override
	public DensityFunction m_207456_(Visitor visitor)
	{
		// Rewraps the visited argument so the bias still applies after the visitor runs.
		return visitor.m_214017_(new OceanBiasFunction(argument.m_207456_(visitor)));
	}

	@Override
	public double m_207402_()
	{
		// remap moves any value by at most |bias|, which is never above MAX_OFFSET, so widening
		// the argument's bounds by MAX_OFFSET covers every output.
		return argument.m_207402_() - MAX_OFFSET;
	}

	@Override
	public double m_207401_()
	{
		return argument.m_207401_() + MAX_OFFSET;
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> m_214023_()
	{
		return CODEC;
	}
}
