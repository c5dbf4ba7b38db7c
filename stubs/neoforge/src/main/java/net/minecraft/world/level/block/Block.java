// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.world.level.block;

public class Block {}
