package unnamed;

/**
 * Duration in milliseconds and kind of an animation
 */
public final class AnimationParams implements Animations {
    final long duration;
    final Type type;

    public AnimationParams(long duration, Type type) {
        this.duration = duration;
        this.type = type;
    }
}
