// Stand-in for com.mojang.brigadier.arguments.BoolArgumentType (for the host's /gamerule): true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    public static BoolArgumentType bool() { return new BoolArgumentType(); }

    @Override public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only an unquoted word is read; brigadier's bool also accepts a quoted true or false.
        String word = reader.readUnquotedString();
        if (word.equals("true") || word.equals("false")) return Boolean.parseBoolean(word);
        reader.setCursor(start);
        throw CommandSyntaxException.at(reader, word.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + word + "'");
    }
}
