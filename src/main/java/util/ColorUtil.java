/*
 * Sets the alpha byte to 0xFF and fills the 24 RGB bits at random from one shared Random. For
 * example, a nextInt result of 0x123456 becomes 0xFF123456.
 */
package util;

import java.util.Random;

/** The random colour that each Movies, Media, MediaFile and MediaVideo takes for its `color` field (opaque ARGB). */
public final class ColorUtil {

    private static final Random RANDOM = new Random();

    private ColorUtil() {
    }

    public static long randomColor() {
        return 0xFF000000L | RANDOM.nextInt(0x1000000);
    }
}
