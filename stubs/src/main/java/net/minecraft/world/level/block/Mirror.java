// Stand-in for net.minecraft.world.level.block.Mirror (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** mirror: the direction after reflecting (LEFT_RIGHT swaps north/south, FRONT_BACK swaps east/west). */
    public Direction m_54848_(Direction d) {
        if (this == LEFT_RIGHT && d.m_122434_() == Direction.Axis.Z) return d.m_122424_();
        if (this == FRONT_BACK && d.m_122434_() == Direction.Axis.X) return d.m_122424_();
        return d;
    }
}
