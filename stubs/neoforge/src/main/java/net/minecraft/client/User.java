// Stand-in for the host game: Minecraft, as NeoForge runs it.
package net.minecraft.client;

/** The signed-in player. */
public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
