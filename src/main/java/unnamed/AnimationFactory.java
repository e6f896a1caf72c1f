package unnamed;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.mad.ad.Dimension;

/**
 * Makes the slide animations of a banner of the given size in pixels
 */
public final class AnimationFactory {
    private final Dimension dimension;

    public AnimationFactory(Dimension dimension) {
        this.dimension = dimension;
    }

    /**
     * The view slides into place over the given distance in pixels, -1 meaning the banner's height:
     * a DOWN type moves down, an UP type moves up, and a TOAST type also fades in.
     */
    public Animation createAnimation(AnimationParams params, int distance) {
        float d = distance == -1 ? dimension.getHeigth() : distance;
        boolean down = params.type == Animations.Type.ANIMATION_TOAST_DOWN || params.type == Animations.Type.ANIMATION_VERTICAL_DOWN;
        Animation slide = new TranslateAnimation(0, 0, down ? -d : d, 0);
        Animation animation = slide;
        if (params.type == Animations.Type.ANIMATION_TOAST_DOWN || params.type == Animations.Type.ANIMATION_TOAST_UP) {
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(slide);
            set.addAnimation(new AlphaAnimation(0f, 1f));
            animation = set;
        }
        animation.setDuration(params.duration);
        return animation;
    }
}
