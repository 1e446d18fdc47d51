/*
 * Base proxy; BetterStart calls init on both sides, and here it does nothing.
 */
package ru.gartazo.betterstart;

import cpw.mods.fml.common.event.FMLInitializationEvent;

@SuppressWarnings({"WeakerAccess", "MissingPackageInfo"})
public class CommonProxy {

    public void init(FMLInitializationEvent event) {
        // Intentionally empty.
    }
}
