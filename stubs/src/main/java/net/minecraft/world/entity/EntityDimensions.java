// Stand-in for net.minecraft.world.entity.EntityDimensions (written from the mod's calls): an entity's width and
// height, and the bounding box they give at a position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EntityDimensions {
    public final float f_20377_; // width
    public final float f_20378_; // height
    public final boolean f_20379_; // fixed

    public EntityDimensions(float width, float height, boolean fixed) {
        this.f_20377_ = width;
        this.f_20378_ = height;
        this.f_20379_ = fixed;
    }

    public static EntityDimensions m_20395_(float width, float height) { return new EntityDimensions(width, height, false); } // scalable

    public EntityDimensions m_20388_(float k) { return m_20390_(k, k); } // scale
    public EntityDimensions m_20390_(float kw, float kh) { // scale
        return f_20379_ || kw == 1.0F && kh == 1.0F ? this : m_20395_(f_20377_ * kw, f_20378_ * kh);
    }

    public AABB m_20384_(double x, double y, double z) { // makeBoundingBox
        double r = f_20377_ / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + f_20378_, z + r);
    }

    public AABB m_20393_(Vec3 at) { return m_20384_(at.f_82479_, at.f_82480_, at.f_82481_); } // makeBoundingBox

    @Override public String toString() { return "EntityDimensions w=" + f_20377_ + ", h=" + f_20378_ + ", fixed=" + f_20379_; }
}
