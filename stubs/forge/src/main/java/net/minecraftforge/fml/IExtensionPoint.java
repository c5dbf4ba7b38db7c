// Stand-in for Forge 1.20.1 (47.x) as the mod sees it; only what the mod and the host runner call.
package net.minecraftforge.fml;

/** Something a mod hands the loader, such as its config screen. */
public interface IExtensionPoint<T extends Record> {
}
