// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.server;

import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * The integrated server of a singleplayer game. It loads no data packs, so it has no data files
 * and its recipe list starts empty; its commands are made (and mods asked for theirs) as it starts.
 */
public class MinecraftServer {
    private final RegistryAccess.Frozen registries = new RegistryAccess.Frozen() {};
    private final RecipeManager recipes = new RecipeManager();
    private final ResourceManager resources = (path, filter) -> Map.of();
    private final Commands commands = new Commands();

    /** registryAccess */
    public RegistryAccess.Frozen m_206579_() {
        return registries;
    }

    /** getRecipeManager */
    public RecipeManager m_129894_() {
        return recipes;
    }

    /** getResourceManager */
    public ResourceManager m_177941_() {
        return resources;
    }

    /** isDedicatedServer: this one runs inside the client. */
    public boolean m_6982_() {
        return false;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }
}
