package com.pelvito.checkengine.core.scan;

import com.pelvito.checkengine.core.model.ModJar;

import java.util.List;

/**
 * One scan of the pack: the jars read from mods/, the options it ran with, what changed since
 * the last good launch (null when there is nothing to compare with) and what it found.
 */
public record Report(List<ModJar> jars, ScanOptions options, Changes changes, List<Finding> findings) {
}
