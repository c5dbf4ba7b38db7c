// Stand-in for the host game: Minecraft, as NeoForge runs it (the newer place for Util).
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private Util() {}

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase();
        return name.contains("win") ? OS.WINDOWS : name.contains("mac") ? OS.OSX
                : name.contains("linux") || name.contains("unix") ? OS.LINUX : OS.UNKNOWN;
    }

    /** The desktop's opener; the stand-in says what it would open instead of opening it. */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void openUri(URI uri) {
            System.out.println("[open] " + uri);
        }

        public void openUri(String uri) {
            openUri(URI.create(uri));
        }
    }
}
