// Stand-in for Mojang's brigadier command library, as the game ships it.
package com.mojang.brigadier;

/** Text a command hands back, such as an error. */
public interface Message {
    String getString();
}
