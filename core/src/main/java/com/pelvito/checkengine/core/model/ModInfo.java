package com.pelvito.checkengine.core.model;

import java.util.List;

/** One mod as its jar declares it. Version and display name may hold unresolved ${...} placeholders. */
public record ModInfo(String modId, String version, String displayName, List<Dependency> dependencies) {

    /** The display name, or the mod id when there is none. */
    public String name() {
        return displayName == null || displayName.isBlank() ? modId : displayName;
    }
}
