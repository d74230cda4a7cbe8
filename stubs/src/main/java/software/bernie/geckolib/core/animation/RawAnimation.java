// Stand-in for software.bernie.geckolib.core.animation.RawAnimation (written from the mod's calls): an ordered list of
// animation stages (play once, loop, play and hold, wait).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RawAnimation {
    /** How a stage plays. */
    public enum LoopType {
        PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP, WAIT
    }

    /** One stage: the animation name (e.g. "animation.captain.walk"), how it plays, and a length for waits. */
    public record Stage(String animationName, LoopType loopType, int waitTicks) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animationName, LoopType loopType) {
        stages.add(new Stage(animationName, loopType, 0));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return Collections.unmodifiableList(stages);
    }

    public int getStageCount() {
        return stages.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation r && r.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }
}
