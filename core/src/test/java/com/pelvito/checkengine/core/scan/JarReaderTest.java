/*
 * Tests JarReader.read on jars built in memory by zip: Forge, NeoForge with nested jars, Fabric,
 * plain libraries, unrecognised files and broken ones. Each result is a ModJar whose kind, file,
 * mods, nested mods and error are checked, along with how metadata fields become ModInfo and
 * Dependency values. Broken input, including a file that doesn't exist, comes back as the BROKEN
 * kind rather than as an exception.
 */
package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.Dependency;
import com.pelvito.checkengine.core.model.ModInfo;
import com.pelvito.checkengine.core.model.ModJar;
import com.pelvito.checkengine.core.model.Side;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class JarReaderTest {

    @TempDir
    Path dir;

    /**
     * A version placeholder and two dependencies: a mandatory one for both sides with a range, and
     * an optional client one without a range.
     */
    static final String FORGE_TOML = """
            modLoader="javafml"
            loaderVersion="[47,)"
            [[mods]]
            modId="alpha"
            version="${file.jarVersion}"
            displayName="Alpha Mod"
            [[dependencies.alpha]]
            modId="forge"
            mandatory=true
            versionRange="[47,)"
            side="BOTH"
            [[dependencies.alpha]]
            modId="jei"
            mandatory=false
            side="CLIENT"
            """;

    @Test
    void readsAForgeJarAndTheSameJarSwitchedOff() throws IOException {
        // The .disabled name is read the same as the plain jar.
        for (String name : List.of("alpha.jar", "alpha.jar.disabled")) {
            Path p = write(name, "META-INF/mods.toml", FORGE_TOML,
                    "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nImplementation-Version: 2.3.4\r\n\r\n");
            ModJar j = JarReader.read(p);
            assertEquals(ModJar.Kind.FORGE, j.kind());
            assertEquals(p, j.file());
            ModInfo m = j.mods().get(0);
            // The version comes from the manifest, as the metadata asks.
            assertEquals(List.of("alpha", "2.3.4", "Alpha Mod"), List.of(m.modId(), m.version(), m.name()));
            // mandatory=true becomes REQUIRED, side BOTH becomes Side.UNKNOWN, and the optional
            // jei without a range gets a null range.
            assertEquals(List.of(new Dependency("forge", Dependency.Type.REQUIRED, "[47,)", Side.UNKNOWN),
                    new Dependency("jei", Dependency.Type.OPTIONAL, null, Side.CLIENT)), m.dependencies());
        }
    }

    @Test
    void readsANeoForgeJarWithTheModsBundledInside() throws IOException {
        // metadata.json lists two nested jars, but only beta_lib's path exists in the zip.
        Path p = write("beta.jar", "META-INF/neoforge.mods.toml", """
                [[mods]]
                modId="beta"
                version="${file.jarVersion}"
                [[dependencies.beta]]
                modId="gamma"
                type="incompatible"
                [[dependencies.beta]]
                modId="delta"
                type="discouraged"
                versionRange="[2,)"
                """, "META-INF/jarjar/metadata.json", """
                {"jars": [{"identifier": {"group": "x", "artifact": "beta_lib"},
                           "path": "META-INF/jarjar/beta_lib.jar"},
                          {"path": "META-INF/jarjar/missing.jar"}]}""",
                "META-INF/jarjar/beta_lib.jar", zip("META-INF/neoforge.mods.toml", """
                [[mods]]
                modId="beta_lib"
                version="1.0"
                """));

        ModJar j = JarReader.read(p);
        assertEquals(ModJar.Kind.NEOFORGE, j.kind());
        ModInfo beta = j.mods().get(0);
        // Without a manifest version the placeholder stays.
        assertEquals("${file.jarVersion}", beta.version());
        // Without displayName, the name falls back to the mod id.
        assertEquals("beta", beta.name());
        // The type values incompatible and discouraged map to the matching Dependency types.
        assertEquals(List.of(Dependency.Type.INCOMPATIBLE, Dependency.Type.DISCOURAGED),
                beta.dependencies().stream().map(Dependency::type).toList());
        assertEquals("[2,)", beta.dependencies().get(1).versionRange());
        // The listed jar that is absent from the zip is skipped, leaving only beta_lib.
        assertEquals(List.of("beta_lib"), j.nestedMods().stream().map(ModInfo::modId).toList());
    }

    @Test
    void tellsLibrariesUnknownAndBrokenFilesApart() throws IOException {
        // A class file with no metadata makes a LIBRARY; a jar holding only a picture is UNKNOWN.
        assertEquals(ModJar.Kind.LIBRARY, JarReader.read(write("lib.jar", "x/Y.class", "x")).kind());
        assertEquals(ModJar.Kind.UNKNOWN, JarReader.read(write("pack.jar", "pack.png", "x")).kind());

        Path bad = dir.resolve("bad.jar");
        Files.writeString(bad, "not a zip");
        ModJar broken = JarReader.read(bad);
        assertEquals(ModJar.Kind.BROKEN, broken.kind());
        // A broken jar carries its error and no mods.
        assertNotNull(broken.error());
        assertTrue(broken.mods().isEmpty());
        // The loader refuses a mods file whose [[mods]] entry has no modId.
        assertEquals(ModJar.Kind.BROKEN, JarReader.read(write("noid.jar", "META-INF/mods.toml", "[[mods]]\nversion=\"1\"\n")).kind());
        // A missing file is broken too, not an exception.
        assertEquals(ModJar.Kind.BROKEN, JarReader.read(dir.resolve("gone.jar")).kind());
    }

    @Test
    void readsAFabricJar() throws IOException {
        // depends gives one id a string and another an array; breaks lists one mod with any
        // version.
        ModJar j = JarReader.read(write("f.jar", "fabric.mod.json", """
                {"id": "fab", "version": "0.5", "name": "Fab",
                 "depends": {"fabricloader": ">=0.14", "minecraft": ["1.20", "1.20.1"]},
                 "breaks": {"optifabric": "*"}}"""));
        assertEquals(ModJar.Kind.FABRIC, j.kind());
        ModInfo m = j.mods().get(0);
        assertEquals("Fab", m.name());
        // Three entries: fabricloader, minecraft (its array still counts once) and optifabric from
        // breaks.
        assertEquals(3, m.dependencies().size());
        // A breaks entry becomes INCOMPATIBLE with its range kept as written.
        assertTrue(m.dependencies().contains(
                new Dependency("optifabric", Dependency.Type.INCOMPATIBLE, "*", Side.UNKNOWN)));
    }

    /**
     * Writes the zip of the given pairs to a file of that name in the temporary folder.
     */
    private Path write(String name, Object... entries) throws IOException {
        return Files.write(dir.resolve(name), zip(entries));
    }

    /** A zip of name and content pairs, the content text or bytes. */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // Entries must come in name and content pairs, hence the step of 2.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                // Byte arrays go in as they are; text is written as UTF-8.
                z.write(entries[i + 1] instanceof byte[] b ? b : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }
}
