// Stand-in for software.bernie.geckolib.core.animatable.model.CoreGeoBone (written from the mod's calls).
package software.bernie.geckolib.core.animatable.model;

public interface CoreGeoBone {
}
