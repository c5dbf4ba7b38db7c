// Stand-in for the host loader: NeoForge and its FML.
package net.neoforged.api.distmarker;

/** Which side the game runs as. */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
