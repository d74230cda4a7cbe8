// Stand-in for software.bernie.geckolib.model.data.EntityModelData (written from the mod's calls).
package software.bernie.geckolib.model.data;

public class EntityModelData {
}
