// Stand-in for net.minecraftforge.client.model.data.ModelData (written from the mod's calls).
package net.minecraftforge.client.model.data;

public class ModelData {
}
