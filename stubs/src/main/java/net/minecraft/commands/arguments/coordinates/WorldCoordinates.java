// Stand-in for net.minecraft.commands.arguments.coordinates.WorldCoordinates (for the vanilla commands and the host's
// actions): three coordinates, each absolute or relative to the source's position ("~", "~2", "~-1.5").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(double[] values, boolean[] relative) {
    /** Reads "x y z": whole numbers only for a block position; a point's whole absolute x and z are block centres (+0.5). */
    public static WorldCoordinates parse(StringReader reader, boolean block) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)"); }
                reader.skip();
            }
            if (reader.canRead() && reader.peek() == '^') throw CommandSyntaxException.at(reader, "Local coordinates (^) are not supported here");
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) reader.skip();
            if (relative[i] && (!reader.canRead() || reader.peek() == ' ')) continue;
            int at = reader.getCursor();
            values[i] = block && !relative[i] ? reader.readInt() : reader.readDouble();
            if (!block && !relative[i] && i != 1 && reader.getString().substring(at, reader.getCursor()).indexOf('.') < 0) values[i] += 0.5;
        }
        return new WorldCoordinates(values, relative);
    }

    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(values[0] + (relative[0] ? at.f_82479_ : 0), values[1] + (relative[1] ? at.f_82480_ : 0), values[2] + (relative[2] ? at.f_82481_ : 0));
    }

    public BlockPos getBlockPos(CommandSourceStack source) { return BlockPos.m_274446_(getPosition(source)); }
}
