// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.core.registries;

import java.io.IOException;
import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;

/** The game's registries; the stand-in game adds no entries of its own, only the mods'. */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    /** A mod's item model or blockstate: namespace, kind, name. */
    private static final Pattern MOD_ENTRY =
            Pattern.compile("assets/([a-z0-9_.-]+)/(models/item|blockstates)/([a-z0-9_.-]+)\\.json");

    static {
        // Each mod registers what it adds as the game starts, before anything reads the
        // registries. The stand-in learns that from the mod's jar: an item for each item model, a
        // block for each blockstate.
        for (Path jar : ModList.get().modJars().keySet()) {
            try (JarFile file = new JarFile(jar.toFile())) {
                file.stream().map(e -> MOD_ENTRY.matcher(e.getName())).filter(Matcher::matches).forEach(m -> {
                    Identifier id = Identifier.fromNamespaceAndPath(m.group(1), m.group(3));
                    if (m.group(2).equals("blockstates")) Registry.register(BLOCK, id, new Block());
                    else Registry.register(ITEM, id, new Item());
                });
            } catch (IOException e) {
                // A jar the game can't read adds nothing.
            }
        }
    }

    private BuiltInRegistries() {}
}
