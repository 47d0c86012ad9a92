// Stand-in for the Siemens phone's device API (com.siemens.mp.game), which no registry serves.
// It prints what the phone would do.
package com.siemens.mp.game;

/**
 * The phone's vibrator.
 */
public class Vibrator
{
    /**
     * Vibrates for duration ms.
     */
    public static void triggerVibrator(int duration)
    {
        // Only prints, and nothing vibrates.
        System.out.println("Vibrator: vibrate for " + duration + " ms");
    }
}
