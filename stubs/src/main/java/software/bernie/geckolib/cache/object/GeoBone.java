// Stand-in for software.bernie.geckolib.cache.object.GeoBone (written from the mod's calls).
package software.bernie.geckolib.cache.object;

public class GeoBone implements software.bernie.geckolib.core.animatable.model.CoreGeoBone {
}
