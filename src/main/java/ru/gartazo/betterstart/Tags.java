/*
 * Holds the version string that BetterStart passes to the @Mod annotation; not instantiable.
 */
package ru.gartazo.betterstart;

@SuppressWarnings("MissingPackageInfo")
public class Tags {

    public static final String VERSION = "bbb45cb-main+bbb45cbfc1-dirty";

    private Tags() {}
}
