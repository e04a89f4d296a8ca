package com.elvadex.ear.tools;

/**
 * Turns the device's accelerometer reading into the picture's rotation.
 */
public class AxisRotate {
    private static final AxisRotate instance = new AxisRotate();

    public static AxisRotate getInstance() {
        return instance;
    }

    /**
     * The angle in degrees, in (-180, 180], by which the picture is turned so that it stays
     * upright: 0 when gravity lies along +y, 90 when it lies along +x. z (towards the lens) does
     * not turn the picture.
     */
    public double getAngle(int y, int x, int z) {
        if (x == 0 && y == 0) {
            return 0.0;
        }
        return Math.toDegrees(Math.atan2(x, y));
    }
}
