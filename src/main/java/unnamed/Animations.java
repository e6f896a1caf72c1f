package unnamed;

/**
 * Kinds of banner animation
 */
public interface Animations {
    enum Type {
        ANIMATION_TOAST_DOWN, ANIMATION_TOAST_UP, ANIMATION_VERTICAL_DOWN, ANIMATION_VERTICAL_UP
    }
}
