// Stand-in for the Siemens phone's device API (com.siemens.mp.game), which no registry serves.
// It prints what the phone would do.
package com.siemens.mp.game;

/**
 * The phone's display light.
 */
public class Light
{
    /**
     * Turns the light on.
     */
    public static void setLightOn()
    {
        // Only prints, unlike the phone, which lights the display.
        System.out.println("Light: on");
    }

    /**
     * Turns the light off.
     */
    public static void setLightOff()
    {
        // Only prints, and no light changes.
        System.out.println("Light: off");
    }
}
