// Stand-in for net.minecraft.world.level.block.state.properties.BooleanProperty (written from the mod's calls).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends net.minecraft.world.level.block.state.properties.Property<java.lang.Boolean> {
    /**
     * false comes first here, but true comes first in Minecraft, so any() in this stub starts
     * flags at false.
     */
    private static final List<Boolean> VALUES = List.of(false, true);

    protected BooleanProperty(String name) { super(name, Boolean.class); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }

    @Override public List<Boolean> getPossibleValues() { return VALUES; }
    @Override public String getName(Boolean value) { return value.toString(); }
}
