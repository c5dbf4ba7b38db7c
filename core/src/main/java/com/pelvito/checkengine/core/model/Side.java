/*
 * Distinguishes client from server, with UNKNOWN as a third value for neither.
 */
package com.pelvito.checkengine.core.model;

public enum Side {
    CLIENT, SERVER, UNKNOWN
}
