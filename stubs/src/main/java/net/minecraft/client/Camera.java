// Stand-in for net.minecraft.client.Camera (written from the mod's calls): an eye position and orientation, and the
// fluid the eye is in. Settable by the host.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float yaw;
    private float pitch;
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private FogType fluid; // null: the eye is in no fluid

    public Vec3 m_90583_() { // getPosition
        return position;
    }

    public Vector3f m_252775_() { // getLeftVector
        return left;
    }

    public Vector3f m_253028_() { // getUpVector
        return up;
    }

    @javax.annotation.Nullable
    public FogType m_167685_() { // getFluidInCamera
        return fluid;
    }
}
