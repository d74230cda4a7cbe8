// Stand-in for com.mojang.brigadier.arguments.LongArgumentType (written from the mod's calls): numbers within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Only the two-bound factory exists here; brigadier also has longArg() and longArg(min), along
 * with getMinimum and getMaximum.
 */
public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    @Override public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long value = reader.readLong();
        if (value < minimum) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Long must not be less than " + minimum + ", found " + value); }
        if (value > maximum) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Long must not be more than " + maximum + ", found " + value); }
        return value;
    }
}
