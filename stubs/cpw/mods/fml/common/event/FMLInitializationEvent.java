// Stand-in for Forge's FML event cpw.mods.fml.common.event.FMLInitializationEvent (the host cannot be had here).
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {
}
