// Stand-in for Minecraft 1.20.1 as Forge runs it (SRG names); only what the mod and the host runner call.
package net.minecraft;

import java.io.File;
import java.net.URI;
import java.util.Locale;

public class Util {
    private Util() {}

    /** getMillis */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getPlatform */
    public static OS m_137581_() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    /** Opening a file or link is printed instead of handed to the desktop. */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        /** openFile */
        public void m_137644_(File file) {
            System.out.println("[open] " + file);
        }

        /** openUri */
        public void m_137646_(String uri) {
            System.out.println("[open] " + uri);
        }

        /** openUri */
        public void m_137648_(URI uri) {
            System.out.println("[open] " + uri);
        }
    }
}
