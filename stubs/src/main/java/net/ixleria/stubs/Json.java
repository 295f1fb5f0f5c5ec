/*
 * Writes and reads JSON through one shared Gson; its Double adapter writes NaN and infinities as
 * null, where Gson by default throws on them, and writes numbers without exponents.
 */
package net.ixleria.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/** JSON through Gson: nulls kept, no HTML escaping, and numbers always in plain notation (the app reads several
 *  replies with regexes that know no exponents). */
final class Json {
    private static final TypeAdapter<Double> PLAIN = new TypeAdapter<>() {
        @Override public void write(JsonWriter out, Double d) throws IOException {
            if (d == null || d.isNaN() || d.isInfinite()) out.nullValue();
            else out.jsonValue(BigDecimal.valueOf(d).stripTrailingZeros().toPlainString());
        }
        @Override public Double read(JsonReader in) throws IOException { return in.nextDouble(); }
    };
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .registerTypeAdapter(Double.class, PLAIN).registerTypeAdapter(double.class, PLAIN).create();

    private Json() {}

    /** An ordered object from key, value pairs (values may be null). */
    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String write(Object value) { return GSON.toJson(value); }

    static JsonElement parse(String text) { return JsonParser.parseString(text); }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static JsonObject obj(JsonElement e) { return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }
}
