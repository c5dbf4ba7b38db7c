/*
 * Builds the mod inside this JVM as the loader would on a dedicated server. It registers two
 * shaped recipes from different mods that both take two iron ingots, and runs /checkengine scan
 * through the server's command dispatcher. The test then checks the report file, the first chat
 * reply and CheckEngine.reportRequested. Setup runs in a fixed order: game paths and the mod list
 * come before CheckEngine is constructed, and the items are registered before the recipes that use
 * them.
 */
package com.pelvito.checkengine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import static org.junit.jupiter.api.Assertions.*;

/**
 * /checkengine scan on a dedicated server with recipes loaded: the mod is built and its command
 * run as the loader and the server do.
 */
class RecipeScanTest {

    /**
     * A fresh folder per test, used as the game directory below.
     */
    @TempDir
    Path game;

    @Test
    void theScanWalksTheServersRecipes() throws Exception {
        // The event bus logs through log4j's API, as in the runner.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // Points the loader's paths at the temporary folder, so the report is written under
        // game/checkengine.
        FMLPaths.loadAbsolutePaths(game);
        ModContainer mod = new ModContainer(new ModInfo("checkengine", "Check Engine", null));
        // Check Engine and Create are registered as the loaded mods.
        ModList.of(List.of(mod, new ModContainer(new ModInfo("create", "Create", null))));
        // The mod is constructed for the dedicated-server side before the server exists; that
        // server's dispatcher later runs the scan command.
        new CheckEngine(mod, Dist.DEDICATED_SERVER);

        // Each item is registered in the built-in item registry under the given id.
        Item iron = item("minecraft:iron_ingot"), cog = item("create:cogwheel"), gear = item("thermal:iron_gear");
        // Two mods make different things from the same two ingots.
        List<RecipeHolder<?>> recipes = List.of(shaped("create:cogwheel", cog, iron), shaped("thermal:gear", gear, iron));
        // The resource lookup maps only create's cogwheel recipe file to a resource from the
        // create pack; thermal:gear gets no entry.
        MinecraftServer server = new MinecraftServer(new RecipeManager(recipes), (path, filter) -> Map.of(
                Identifier.parse("create:recipe/cogwheel.json"), List.of(new Resource("mod:create", new byte[0]))), true);
        // Collects every message the command sends back to its source.
        List<Component> chat = new ArrayList<>();
        run(server, "checkengine scan", chat);

        // The report file is read from the folder that loadAbsolutePaths set.
        String report = Files.readString(game.resolve("checkengine/scan-report.txt"));
        assertTrue(report.contains("recipe clash"), report);
        // Both recipe ids must appear, since each makes a different item from the same two ingots.
        assertTrue(report.contains("create:cogwheel") && report.contains("thermal:gear"), report);
        // The first collected chat message is the scan's reply, naming the report file.
        assertTrue(chat.get(0).getString().startsWith("Check Engine: scan written to checkengine/scan-report.txt"));
        // On a dedicated server no client is there to open the report.
        assertFalse(CheckEngine.reportRequested);
    }

    /**
     * Runs the command text as a source named Server at permission level 4, the game's highest
     * operator level, so the command is not refused for rights.
     */
    private static void run(MinecraftServer server, String command, List<Component> chat) throws CommandSyntaxException {
        server.getCommands().getDispatcher().execute(command, new CommandSourceStack(server, 4, "Server", chat::add));
    }

    private static Item item(String id) {
        // Registers a plain item under the parsed id and returns it for use in recipes.
        return Registry.register(BuiltInRegistries.ITEM, Identifier.parse(id), new Item());
    }

    /**
     * A shaped recipe with two slots, each holding the same ingredient, that makes one result item
     * under a key in the recipe registry.
     */
    private static RecipeHolder<?> shaped(String id, Item result, Item from) {
        return new RecipeHolder<>(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("recipe")),
                Identifier.parse(id)), new ShapedRecipe(1, 2, List.of(Optional.of(Ingredient.of(from)),
                Optional.of(Ingredient.of(from))), new ItemStackTemplate(Holder.direct(result), 1, DataComponentPatch.EMPTY)));
    }
}
