/*
 * Tidies JSON text in independent passes: reorderJson sorts keys by a template, cleanJson prunes
 * unwanted values, and the inline and trnBonusList passes put chosen objects on single lines. The
 * first two parse the whole text into a Gson tree, rewrite it recursively and print it with the
 * shared pretty printer. The others work directly on the text with regular expressions or a
 * character scan, so they depend on the line layout of the text they get. No state is kept between
 * calls apart from the shared Gson instance.
 */
package com.tellevan.strategylibrary.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.tellevan.strategylibrary.Defines;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** tidies a unit definition's JSON before it is sent from the unit editor */
public class JsonReorderer {
    /**
     * One pretty-printing Gson is shared by reorderJson and cleanJson; Gson instances can be
     * shared across threads.
     */
    static Gson pretty = new GsonBuilder().setPrettyPrinting().create();

    /** keys follow the order of the same keys in the template (arrays use the template's first element), unknown keys come after in their own order */
    public static String reorderJson(String json, String templateJson) {
        // An unreadable template is only logged and left null, so every key keeps its own order; a
        // malformed json is not caught and parseString throws.
        JsonElement template = null;
        try {
            template = JsonParser.parseString(templateJson);
        } catch (Exception e) {
            Defines.loge("JsonReorderer", "template unreadable:" + e);
        }
        return pretty.toJson(reorder(JsonParser.parseString(json), template));
    }

    /**
     * Walks json and template side by side; for example, template {"b":0,"a":0} with
     * {"a":1,"c":2,"b":3} gives {"b":3,"a":1,"c":2}.
     */
    static JsonElement reorder(JsonElement el, JsonElement tmpl) {
        if (el.isJsonArray()) {
            // All array elements share the template's first element; an empty or non-array
            // template leaves them with no template.
            JsonElement t = tmpl != null && tmpl.isJsonArray() && tmpl.getAsJsonArray().size() > 0 ? tmpl.getAsJsonArray().get(0) : null;
            JsonArray res = new JsonArray();
            for (JsonElement e : el.getAsJsonArray()) res.add(reorder(e, t));
            return res;
        }
        if (!el.isJsonObject()) return el;
        JsonObject src = el.getAsJsonObject(), res = new JsonObject();
        // Template keys go first, but only those the source has, so no key is ever added.
        if (tmpl != null && tmpl.isJsonObject())
            for (Map.Entry<String, JsonElement> t : tmpl.getAsJsonObject().entrySet())
                if (src.has(t.getKey())) res.add(t.getKey(), reorder(src.get(t.getKey()), t.getValue()));
        // Keys unknown to the template follow in source order, recursed without a template so
        // their nested keys keep their own order.
        for (Map.Entry<String, JsonElement> e : src.entrySet())
            if (!res.has(e.getKey())) res.add(e.getKey(), reorder(e.getValue(), null));
        return res;
    }

    /**
     * Drops the droppedFields everywhere, and (each when asked) nulls, false values, zeros and empty
     * strings, arrays and objects, except the alwaysFields. Array elements keep their places.
     */
    public static String cleanJson(String json, boolean removeNulls, boolean removeFalse, boolean removeZeros, boolean removeEmpty, Set<String> alwaysFields, Set<String> droppedFields) {
        JsonElement el = JsonParser.parseString(json);
        // clean changes the parsed tree in place, so the same tree is printed afterwards.
        clean(el, removeNulls, removeFalse, removeZeros, removeEmpty, alwaysFields, droppedFields);
        return pretty.toJson(el);
    }

    /**
     * Children are cleaned before their key is judged, so {"a":{"b":null}} with nulls and empties
     * removed loses b, then a, which is now empty.
     */
    static void clean(JsonElement el, boolean nulls, boolean falses, boolean zeros, boolean empties, Set<String> always, Set<String> droppedFields) {
        if (el.isJsonArray()) {
            // Array elements are cleaned inside but never removed themselves.
            for (JsonElement e : el.getAsJsonArray()) clean(e, nulls, falses, zeros, empties, always, droppedFields);
            return;
        }
        if (!el.isJsonObject()) return;
        JsonObject o = el.getAsJsonObject();
        // Iterating a copy of the keys lets keys be removed inside the loop without a
        // ConcurrentModificationException.
        for (String key : new ArrayList<>(o.keySet())) {
            JsonElement v = o.get(key);
            clean(v, nulls, falses, zeros, empties, always, droppedFields);
            // A dropped field goes even when it is also in alwaysFields, because always only
            // guards the value tests below.
            boolean drop = droppedFields.contains(key);
            if (!always.contains(key)) {
                if (v.isJsonNull()) drop |= nulls;
                else if (v.isJsonPrimitive()) {
                    JsonPrimitive p = v.getAsJsonPrimitive();
                    if (p.isBoolean()) drop |= falses && !p.getAsBoolean();
                    else if (p.isNumber()) drop |= zeros && p.getAsDouble() == 0;
                    else drop |= empties && p.getAsString().isEmpty();
                } else if (v.isJsonArray()) drop |= empties && v.getAsJsonArray().size() == 0;
                else drop |= empties && v.getAsJsonObject().size() == 0;
            }
            if (drop) o.remove(key);
        }
    }

    /**
     * Group 1 keeps the "[" or "," before the element; group 2 is an object with no nested braces
     * or brackets outside its strings.
     */
    static Pattern FLAT_ARRAY_ELEMENT = Pattern.compile("([\\[,]\\s*)(\\{[^{}\\[\\]\"]*(\"[^\"]*\"[^{}\\[\\]\"]*)*\\})");
    /**
     * Matches a cropToRect value only when that object has no nested object.
     */
    static Pattern CROP = Pattern.compile("(\"cropToRect\":\\s*)(\\{[^{}]*\\})");

    /** each object of an array that holds only plain values goes on one line */
    public static String compressSelectedObjectArrays(String json) {
        return inline(FLAT_ARRAY_ELEMENT, json);
    }

    /** every cropToRect rectangle goes on one line */
    public static String inlineCropToRect(String json) {
        return inline(CROP, json);
    }

    /**
     * Each match is reparsed and written back compact; quoteReplacement stops "$" or "\" in the
     * JSON from being read as group references.
     */
    static String inline(Pattern p, String json) {
        Matcher m = p.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + oneLine(JsonParser.parseString(m.group(2)))));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * A default Gson has no pretty printing, so the element prints on one line.
     */
    static String oneLine(JsonElement el) {
        return new Gson().toJson(el);
    }

    /** each bonus of trnBonusList goes on one line; bonuses that neither copy another unit's bonus nor name units or categories are dropped */
    public static String cleanTrnBonusList(String json) {
        // Only the first occurrence of the quoted key is tried; if only whitespace and a colon do
        // not lie between it and the next "[", the text is returned unchanged.
        int key = json.indexOf("\"trnBonusList\"");
        if (key < 0) return json;
        int start = json.indexOf('[', key), end = start, depth = 0;
        if (start < 0 || !json.substring(key, start).matches("\"trnBonusList\"\\s*:\\s*")) return json;
        boolean inStr = false;
        // Counts bracket depth outside strings to find the bracket that closes the list; end stops
        // on it.
        for (; end < json.length(); end++) {
            char c = json.charAt(end);
            if (inStr) {
                // A backslash skips the escaped character, so \" does not end the string.
                if (c == '\\') end++;
                else if (c == '"') inStr = false;
            } else if (c == '"') inStr = true;
            else if (c == '[' || c == '{') depth++;
            else if ((c == ']' || c == '}') && --depth == 0) break;
        }
        // The whitespace before the key on its line becomes the base indent; each kept bonus is
        // indented two more spaces.
        String indent = json.substring(json.lastIndexOf('\n', key) + 1, key);
        StringBuilder list = new StringBuilder();
        for (JsonElement b : JsonParser.parseString(json.substring(start, end + 1)).getAsJsonArray()) {
            // A non-object element is treated as an empty object, so it is dropped.
            JsonObject bo = b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
            JsonElement ul = bo.get("unitList");
            if (bo.has("copyFromUnitBonus") || (ul != null && ul.isJsonObject() && ul.getAsJsonObject().size() > 0))
                list.append(list.length() == 0 ? "\n" : ",\n").append(indent).append("  ").append(oneLine(bo));
        }
        // Rebuilds the text around the list: with no kept bonus the value becomes [], otherwise
        // one bonus per line and the closing bracket on its own line at the key's indent.
        return json.substring(0, start + 1) + (list.length() > 0 ? list + "\n" + indent : "") + json.substring(end);
    }
}
