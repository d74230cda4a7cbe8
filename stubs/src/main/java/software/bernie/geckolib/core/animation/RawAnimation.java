// Stand-in for software.bernie.geckolib.core.animation.RawAnimation (written from the mod's calls).
package software.bernie.geckolib.core.animation;

public class RawAnimation {
}
