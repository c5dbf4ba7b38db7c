package com.pelvito.checkengine.forge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /checkengine scan on a game this client hosts, then /cereport. */
class ScanTest {
    @TempDir
    Path dir;

    @Test
    void scanWritesTheReportWithTheRecipeClashAndCereportOpensIt() throws Exception {
        Game.mod(dir, "gearworks-1.4.2.jar", "gearworks", "1.4.2");
        Game game = new Game(dir);
        // Two one-slot recipes from the same stick that make different things.
        Item stick = item("minecraft", "stick");
        game.server.m_129894_().m_44024_(List.of(recipe("gearworks:gear", stick, item("gearworks", "gear")),
                recipe("gearworks:cog", stick, item("gearworks", "cog"))));

        game.command("/checkengine scan");

        String report = Files.readString(game.ce.resolve("scan-report.txt"));
        assertTrue(report.contains("1 recipe clash"), report);
        assertTrue(game.chat.get(0).endsWith("[Show the report]"), game.chat.toString());
        assertTrue(game.shown().contains("SCAN REPORT"), game.shown());
        game.click("Done");
        assertInstanceOf(TitleScreen.class, game.mc.f_91080_);
        game.client.execute("cereport", game.player);
        game.settle();
        assertTrue(game.shown().contains("1 recipe clash"), game.shown());
    }

    private static Item item(String namespace, String path) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(namespace, path),
                new Item(new Item.Properties()));
    }

    private static Recipe<?> recipe(String id, Item from, Item makes) {
        return new ShapedRecipe(new ResourceLocation(id), "", CraftingBookCategory.MISC, 1, 1,
                NonNullList.m_122783_(Ingredient.f_43901_, Ingredient.m_43927_(new ItemStack(from))), new ItemStack(makes));
    }
}
