// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforgespi.locating;

/** Where locators hand the mod files they find. */
public interface IDiscoveryPipeline {}
