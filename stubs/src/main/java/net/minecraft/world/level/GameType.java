// Stand-in for net.minecraft.world.level.GameType (written for the player stand-ins): the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String m_46405_() { return name().toLowerCase(java.util.Locale.ROOT); } // getName
    public boolean m_46407_() { return this == ADVENTURE || this == SPECTATOR; } // isBlockPlacingRestricted

    public static GameType byName(String name) {
        for (GameType t : values()) if (t.m_46405_().equals(name)) return t;
        return SURVIVAL;
    }
}
