// Stand-in for the Siemens phone's device API (com.siemens.mp.game), which no registry serves.
// It prints what the phone would do.
package com.siemens.mp.game;

/**
 * The phone's tone generator.
 */
public class Sound
{
    /**
     * Plays a tone of freq Hz for time ms.
     */
    public static void playTone(int freq, int time)
    {
        // Only prints, and no tone plays.
        System.out.println("Sound: tone " + freq + " Hz for " + time + " ms");
    }
}
