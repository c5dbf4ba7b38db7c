package com.pelvito.checkengine.core.model;

/**
 * One dependency a mod declares, on another mod or on "minecraft", "forge" or "neoforge".
 * A null or blank range accepts any version.
 */
public record Dependency(String modId, Type type, String versionRange, Side side) {

    public enum Type { REQUIRED, OPTIONAL, INCOMPATIBLE, DISCOURAGED }
}
