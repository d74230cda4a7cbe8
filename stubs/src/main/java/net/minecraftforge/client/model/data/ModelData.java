// Stand-in for net.minecraftforge.client.model.data.ModelData (written from the mod's calls): extra model data; none here.
package net.minecraftforge.client.model.data;

/**
 * Holds nothing, unlike Forge's ModelData, which stores typed model properties.
 */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
