// Stand-in for Mojang's brigadier command library, as the game ships it.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
