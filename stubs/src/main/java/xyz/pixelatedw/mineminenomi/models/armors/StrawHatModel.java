// Stand-in for xyz.pixelatedw.mineminenomi.models.armors.StrawHatModel (written from the add-on's calls): the hat's model.
package xyz.pixelatedw.mineminenomi.models.armors;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class StrawHatModel extends HumanoidModel<LivingEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("mineminenomi", "straw_hat"), "main");

    public StrawHatModel(ModelPart root) {
        super(root);
    }
}
