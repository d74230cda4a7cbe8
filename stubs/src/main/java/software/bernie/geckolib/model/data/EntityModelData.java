// Stand-in for software.bernie.geckolib.model.data.EntityModelData (written from the mod's calls): an entity's pose
// facts passed to the model (sitting, baby, head yaw relative to the body, head pitch), in degrees.
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
