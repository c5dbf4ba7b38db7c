// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.server;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.RecipeManager;

/** The game's server: its commands, its loaded recipes and data. */
public class MinecraftServer {
    private final RecipeManager recipes;
    private final ResourceManager resources;
    private final boolean dedicated;
    private final Commands commands;

    /** The server the client runs for its own world, with the data it has loaded. */
    public MinecraftServer(RecipeManager recipes, ResourceManager resources, boolean dedicated) {
        this.recipes = recipes;
        this.resources = resources;
        this.dedicated = dedicated;
        this.commands = new Commands();
    }

    /** A server with no data packs loaded. */
    public MinecraftServer() {
        this(new RecipeManager(List.of()), (path, filter) -> Map.of(), false);
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    public ResourceManager getResourceManager() {
        return resources;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public Commands getCommands() {
        return commands;
    }
}
