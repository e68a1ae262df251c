package valritor.util;

/**
 * Tests a condition together with an option flag.
 */
public class FlagUtil {
    /** True when the condition holds and the flag is set (non-zero). */
    public static final boolean checkBit(boolean condition, int flag) {
        return condition && flag != 0;
    }
}
