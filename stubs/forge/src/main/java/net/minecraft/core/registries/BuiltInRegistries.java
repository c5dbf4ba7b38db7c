// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft.core.registries;

import host.ClassPath;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.ModList;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(new ResourceLocation("minecraft", "air"));
    /** ITEM */
    public static final Registry<Item> f_257033_ = new MappedRegistry<>(new ResourceLocation("minecraft", "air"));

    /** A mod's item model or blockstate: namespace, kind, name. */
    private static final Pattern MOD_ENTRY =
            Pattern.compile("assets/([a-z0-9_.-]+)/(models/item|blockstates)/([a-z0-9_.-]+)\\.json");

    static {
        // The game's bootstrap fills the registries before anything reads them.
        Registry.m_122965_(f_256975_, new ResourceLocation("minecraft", "air"), new Block());
        try {
            Class.forName("net.minecraft.world.item.Items");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Then each mod registers what it adds. The stand-in learns that from the mod's jar: an
        // item for each item model, a block for each blockstate.
        for (Path jar : ModList.get().modJars()) {
            for (String name : ClassPath.files(jar)) {
                Matcher m = MOD_ENTRY.matcher(name);
                if (!m.matches()) continue;
                ResourceLocation id = new ResourceLocation(m.group(1), m.group(3));
                if (m.group(2).equals("blockstates")) Registry.m_122965_(f_256975_, id, new Block());
                else Registry.m_122965_(f_257033_, id, new Item(new Item.Properties()));
            }
        }
    }

    private BuiltInRegistries() {}
}
