/*
 * Coremod entry point that FML reads before mods load. It names one bytecode transformer, and it
 * calls BetterStartWindowIcon.applyProcessHints when FML injects loader data.
 */
package ru.gartazo.betterstart.core;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

@IFMLLoadingPlugin.Name("BetterStartCore")
@IFMLLoadingPlugin.MCVersion("1.7.10")
public final class BetterStartLoadingPlugin implements IFMLLoadingPlugin {

    @Override
    public String[] getASMTransformerClass() {
        // FML loads this class by name, so the string must match the transformer's fully qualified
        // name.
        return new String[] { "ru.gartazo.betterstart.core.BetterStartTransformer" };
    }

    @Override
    public String getModContainerClass() {
        // Returning null supplies no extra mod container.
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
        // Применяем хинты процесса на этапе загрузки coremod'а, до preInit/init.
        BetterStartWindowIcon.applyProcessHints();
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
