package animation;

/**
 * Animates a float property of a target object, such as a view's "alpha" or "translationX". The
 * platform's android.animation.ObjectAnimator does the work; its listener calls are passed on to
 * ours with this animator as the argument.
 */
public final class ObjectAnimator extends Animator {

    private final android.animation.ObjectAnimator anim;

    private ObjectAnimator(android.animation.ObjectAnimator anim) {
        this.anim = anim;
    }

    /**
     * Constructs an animator that moves the named property of target between the given values.
     *
     * @param target The object whose property is to be animated.
     * @param propertyName The name of the property, set through its setter (e.g. setAlpha).
     * @param values The values the animation runs through; a single value is the end value.
     * @return An ObjectAnimator object that is set up to animate between the given values.
     */
    public static ObjectAnimator ofFloat(Object target, String propertyName, float... values) {
        return new ObjectAnimator(android.animation.ObjectAnimator.ofFloat(target, propertyName, values));
    }

    /**
     * Sets the length of the animation in milliseconds.
     */
    public ObjectAnimator setDuration(long duration) {
        anim.setDuration(duration);
        return this;
    }

    /**
     * Sets how many times the animation runs again after its first run.
     */
    public void setRepeatCount(int value) {
        anim.setRepeatCount(value);
    }

    public void start() {
        anim.start();
    }

    /**
     * Adds a listener; one added after start still hears the end of that run.
     */
    public void addListener(final AnimatorListener listener) {
        anim.addListener(new android.animation.Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(android.animation.Animator animation) {
                listener.onAnimationStart(ObjectAnimator.this);
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                listener.onAnimationEnd(ObjectAnimator.this);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                listener.onAnimationCancel(ObjectAnimator.this);
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {
                listener.onAnimationRepeat(ObjectAnimator.this);
            }
        });
    }
}
