/*
 * Tests that Json maps JSON to plain Java: strings, Long for whole numbers, Double for fractions,
 * Boolean, null, List and Map with keys in file order, and that malformed input or a non-object at
 * the top throws an unchecked exception.
 */
package com.pelvito.checkengine.core.json;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JsonTest {

    @Test
    void givesEveryValueKindAsPlainJava() {
        Map<String, Object> o = Json.parseObject("""
                {"s": "text", "n": 3, "big": 12345678901, "f": 3.7, "t": true, "no": null,
                 "list": [1, "two", false], "obj": {"k": "v"}}""");
        assertEquals("text", o.get("s"));
        // Whole numbers come back as Long even when they fit an int, so 3 equals 3L but not
        // Integer 3.
        assertEquals(3L, o.get("n"));
        assertEquals(12345678901L, o.get("big"));
        assertEquals(3.7, o.get("f"));
        assertEquals(Boolean.TRUE, o.get("t"));
        assertTrue(o.containsKey("no"));
        assertNull(o.get("no"));
        assertEquals(List.of(1L, "two", false), o.get("list"));
        assertEquals(Map.of("k", "v"), o.get("obj"));
        // Keys keep the file's order.
        assertEquals(List.of("s", "n", "big", "f", "t", "no", "list", "obj"), List.copyOf(o.keySet()));
        // Arrays.asList is needed because List.of rejects null; 2.0 stays a Double.
        assertEquals(Arrays.asList(null, 2.0), Json.parse("[null, 2.0]"));
    }

    @Test
    void badInputThrowsAnUncheckedException() {
        assertThrows(RuntimeException.class, () -> Json.parse("{\"a\": "));
        // A complete value followed by more text is rejected, not cut short.
        assertThrows(RuntimeException.class, () -> Json.parse("{\"a\": 1} extra"));
        // parseObject wants an object at the top.
        assertThrows(RuntimeException.class, () -> Json.parseObject("[1, 2]"));
    }
}
