// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (written from the mod's calls).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends java.lang.Exception {
}
