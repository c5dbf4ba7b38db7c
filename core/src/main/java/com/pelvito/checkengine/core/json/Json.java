package com.pelvito.checkengine.core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON text as plain Java values: Map (in file order), List, String, Long for whole numbers,
 * Double for the others, Boolean and null. Bad input throws an unchecked exception.
 */
public final class Json {

    private Json() {
    }

    /** The text's top object; anything else throws IllegalArgumentException. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object o = parse(text);
        if (!(o instanceof Map)) throw new IllegalArgumentException("Not a JSON object");
        return (Map<String, Object>) o;
    }

    /** Throws gson's JsonParseException (unchecked) for text that isn't JSON. */
    public static Object parse(String text) {
        return value(JsonParser.parseString(text));
    }

    private static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e instanceof JsonObject o) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) out.put(en.getKey(), value(en.getValue()));
            return out;
        }
        if (e instanceof JsonArray a) {
            List<Object> out = new ArrayList<>(a.size());
            for (JsonElement x : a) out.add(value(x));
            return out;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        BigDecimal n = p.getAsBigDecimal();
        // A whole number that fits a long is a Long; 3.0 and 1e3 stay Doubles as written.
        String raw = p.getAsString();
        if (raw.indexOf('.') < 0 && raw.indexOf('e') < 0 && raw.indexOf('E') < 0) {
            try {
                return n.longValueExact();
            } catch (ArithmeticException tooBig) {
                // falls through to a double
            }
        }
        return n.doubleValue();
    }
}
