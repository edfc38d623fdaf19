package animation;

/**
 * This evaluator can be used to perform type interpolation between integer
 * values that represent ARGB colors.
 */
public class ArgbEvaluator implements TypeEvaluator {

    /**
     * This function returns the calculated in-between value for a color
     * interpolation between a start and end integer color value. This works by
     * interpreting the start and end values as colors whose 'a', 'r', 'g' and
     * 'b' values are in between 0 and 255. The easiest way to get this effect
     * is to use hex values to specify the start and end values, which are
     * in the form 0xAARRGGBB.
     * 
     * @param fraction The fraction from the starting to the ending values
     * @param startValue A start value. Should be an Integer, otherwise a ClassCastException will be thrown
     * @param endValue An end value. Should be an Integer, otherwise a ClassCastException will be thrown
     *
     * @return An integer which is a result of color interpolation between start and end values
     * with the given fraction
     */
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int startInt = (Integer) startValue;
        // Each channel, alpha too, is masked to 0..255.
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = (Integer) endValue;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        // Each channel moves by (int)(fraction * delta), which truncates toward zero. Red 0x00 to
        // 0xff at 0.5 gives 0 + (int)127.5 = 0x7f. The shifts then put the channels back into
        // their byte positions.
        return ((startA + (int)(fraction * (endA - startA))) << 24) |
                ((startR + (int)(fraction * (endR - startR))) << 16) |
                ((startG + (int)(fraction * (endG - startG))) << 8) |
                ((startB + (int)(fraction * (endB - startB))));
    }

}
