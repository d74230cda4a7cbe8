// Stand-in for software.bernie.geckolib.core.animation.AnimationController (written from the mod's calls): one named
// animation channel of an animatable. Each process() call asks the handler (or plays a triggered animation) and keeps
// the current RawAnimation and how many ticks it has played; no keyframes are evaluated.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    /** Length given to a play-once stage, since animation files are not read here. */
    public static final int PLAY_TICKS = 20;

    /** Decides each tick which animation the controller plays. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    protected final T animatable;
    protected final String name;
    protected final int transitionLength;
    protected final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    @Nullable
    private RawAnimation currentAnimation;
    @Nullable
    private RawAnimation triggeredAnimation;
    private int ticks;
    private boolean needsReset;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() {
        return name;
    }

    /** Registers an animation that triggerAnim(controller, name) can start. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /** Starts a registered triggerable animation; false if this controller has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        currentAnimation = anim;
        ticks = 0;
        needsReset = false;
        return true;
    }

    /** Plays this animation, restarting only if it differs from the current one (or a reset was forced). */
    public void setAnimation(@Nullable RawAnimation animation) {
        if (animation == null || animation.getStageCount() == 0) {
            stop();
            return;
        }
        if (needsReset || !animation.equals(currentAnimation)) {
            currentAnimation = animation;
            ticks = 0;
            needsReset = false;
        }
    }

    /** The next setAnimation restarts the animation even if it is the same one. */
    public void forceAnimationReset() {
        needsReset = true;
    }

    public void stop() {
        currentAnimation = null;
        triggeredAnimation = null;
        ticks = 0;
    }

    /** One animation tick: a running triggered animation goes on, otherwise the handler decides. */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        if (triggeredAnimation != null) {
            if (!isFinished()) {
                ticks++;
                return PlayState.CONTINUE;
            }
            triggeredAnimation = null;
            currentAnimation = null;
        }
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP || currentAnimation == null) {
            stop();
            return PlayState.STOP;
        }
        ticks++;
        return PlayState.CONTINUE;
    }

    /** The stage playing now, from the ticks played (loops and holds never end), or null when nothing plays. */
    @Nullable
    public RawAnimation.Stage getCurrentStage() {
        if (currentAnimation == null) return null;
        int left = ticks;
        for (RawAnimation.Stage stage : currentAnimation.getAnimationStages()) {
            int length = switch (stage.loopType()) {
                case LOOP, HOLD_ON_LAST_FRAME -> Integer.MAX_VALUE;
                case WAIT -> stage.waitTicks();
                case PLAY_ONCE -> PLAY_TICKS;
            };
            if (left < length) return stage;
            left -= length;
        }
        return null;
    }

    /** True when every stage of the current animation has played out. */
    public boolean isFinished() {
        return currentAnimation != null && getCurrentStage() == null;
    }
}
