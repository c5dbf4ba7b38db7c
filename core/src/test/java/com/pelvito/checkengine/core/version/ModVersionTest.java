/*
 * Checks that version strings order the way people read them and that Maven-style ranges match.
 * Parsing never fails, not even on null, placeholders or words. inRange lets any version through
 * for a blank, a star, a bare version or an unreadable range.
 */
package com.pelvito.checkengine.core.version;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModVersionTest {

    @Test
    void ordersVersionsAsPeopleReadThem() {
        // Pre-release tags sort below their release, and number parts compare as numbers, so
        // beta.10 follows beta.2 and 1.10 follows 1.9.3. The build suffix after + leaves 1.2 below
        // 1.9.3.
        List<String> in = List.of("1.10", "1.0", "1.0-beta.2", "1.2+mc1.20.1", "1.0-alpha", "1.9.3", "1.0-beta.10",
                "1.0-rc1", "0.9");
        List<ModVersion> sorted = new ArrayList<>(in.stream().map(ModVersion::parse).toList());
        // A null comparator sorts by ModVersion's own compareTo.
        sorted.sort(null);
        assertEquals(List.of("0.9", "1.0-alpha", "1.0-beta.2", "1.0-beta.10", "1.0-rc1", "1.0", "1.2+mc1.20.1",
                "1.9.3", "1.10"), sorted.stream().map(ModVersion::toString).toList());
        // Missing trailing parts compare as zero, so 1.0 equals 1.0.0.
        assertEquals(0, ModVersion.parse("1.0").compareTo(ModVersion.parse("1.0.0")));
        // Anything parses: null, placeholders and words.
        assertEquals(0, ModVersion.parse(null).compareTo(ModVersion.parse("")));
        assertDoesNotThrow(() -> ModVersion.parse("${file.jarVersion}").compareTo(ModVersion.parse("null")));
    }

    @Test
    void checksMavenRanges() {
        assertTrue(ModVersion.inRange("47.2.0", "[47,)"));
        assertFalse(ModVersion.inRange("46.0.1", "[47,)"));
        assertTrue(ModVersion.inRange("1.20.1", "[1.20.1]"));
        assertFalse(ModVersion.inRange("1.20.2", "[1.20.1]"));
        assertFalse(ModVersion.inRange("1.21.2", "[1.21,1.21.2)"));
        assertTrue(ModVersion.inRange("1.21.1", "[1.21,1.21.2)"));
        assertFalse(ModVersion.inRange("1.0", "(1.0,2.0]"));
        assertTrue(ModVersion.inRange("2.0", "(1.0,2.0]"));
        assertTrue(ModVersion.inRange("0.5", "(,1.0)"));
        // Several ranges: any one will do.
        assertTrue(ModVersion.inRange("3.5", "[1,2),[3,4)"));
        assertFalse(ModVersion.inRange("2.5", "[1,2),[3,4)"));
        // Any version for "*", a blank range, a plain version and what can't be read.
        for (String any : new String[]{"*", "", null, "1.0", "[1.0", ">=0.14"}) {
            assertTrue(ModVersion.inRange("0.1", any), String.valueOf(any));
        }
    }
}
