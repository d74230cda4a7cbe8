// Stand-in for software.bernie.geckolib.core.object.PlayState (written from the mod's calls): what an animation
// handler answers.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE, STOP
}
