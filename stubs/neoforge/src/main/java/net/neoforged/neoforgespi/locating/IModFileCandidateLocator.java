// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.neoforgespi.locating;

import net.neoforged.neoforgespi.ILaunchContext;

/** An early service that finds mod files before loading; found through the ServiceLoader. */
public interface IModFileCandidateLocator {
    void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline);

    /** Locators run highest first. */
    int getPriority();
}
