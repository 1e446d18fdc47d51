/*
 * Client-side proxy that overrides nothing, so it runs CommonProxy's empty init.
 */
package ru.gartazo.betterstart;

@SuppressWarnings("MissingPackageInfo")
public final class ClientProxy extends CommonProxy {}
