// Stand-in for net.minecraft.commands.arguments.coordinates.Vec3Argument (for the vanilla commands): a point "x y z",
// absolute or relative ("~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Hands every input to WorldCoordinates, while Minecraft's sends '^' local positions to
 * LocalCoordinates.
 */
public class Vec3Argument implements ArgumentType<WorldCoordinates> {
    public static Vec3Argument vec3() { return new Vec3Argument(); }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, WorldCoordinates.class).getPosition(ctx.getSource());
    }

    @Override public WorldCoordinates parse(StringReader reader) throws CommandSyntaxException { return WorldCoordinates.parse(reader, false); }
}
