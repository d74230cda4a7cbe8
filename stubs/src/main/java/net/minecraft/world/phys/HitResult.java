// Stand-in for net.minecraft.world.phys.HitResult (written from the mod's calls): where a ray or a click hit.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK, ENTITY }

    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type m_6662_(); // getType

    public Vec3 m_82450_() { return location; } // getLocation
}
