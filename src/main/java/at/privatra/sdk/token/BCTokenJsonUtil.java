/*
 * Builds JSON text by hand from ordered key-value entries and from lists of MessageHandler items.
 * It reads arrays back by creating one item per element through reflection and letting the item
 * fill itself with handle. The writers insert each item's own toJson output as it is, so the
 * result is valid JSON only when every item's output is.
 */
package at.privatra.sdk.token;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the token models as JSON text.
 */
final class BCTokenJsonUtil {

    private BCTokenJsonUtil() {
    }

    /**
     * One value of a JSON object: a string (quoted and escaped, null gives null) or, with raw,
     * JSON text inserted as it is.
     */
    static class BCJsonEntry {
        private final String value;
        /**
         * With raw set, the caller must pass complete JSON text such as [1,2], which is inserted
         * with no escaping.
         */
        private final boolean raw;

        BCJsonEntry(String value) {
            this(value, false);
        }

        BCJsonEntry(String value, boolean raw) {
            this.value = value;
            this.raw = raw;
        }

        private String toJson() {
            if (value == null) {
                return "null";
            }
            return raw ? value : JSONObject.quote(value);
        }
    }

    /**
     * Parses a JSON array; each element is read by a new T (through its no-argument constructor)
     * with handle.
     *
     * @throws TokenParseException for null or invalid input
     */
    static <T extends MessageHandler> LinkedList<T> listFromJson(Class<T> type, String json) throws TokenParseException {
        if (json == null) {
            throw new TokenParseException("No JSON to parse.");
        }
        try {
            // An empty array gives an empty LinkedList.
            JSONArray array = new JSONArray(json);
            Constructor<T> constructor = type.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor be used. A type without such a
            // constructor fails here, and the error is wrapped in TokenParseException.
            constructor.setAccessible(true);
            LinkedList<T> list = new LinkedList<>();
            for (int i = 0; i < array.length(); i++) {
                T item = constructor.newInstance();
                item.handle(array.getJSONObject(i));
                list.add(item);
            }
            return list;
        } catch (TokenParseException e) {
            throw e;
        } catch (Exception e) {
            throw new TokenParseException("Failed to parse " + type.getSimpleName() + " list.", e);
        }
    }

    /**
     * The same as listFromJson under another name; fromJsonArray below is a third.
     */
    static <T extends MessageHandler> LinkedList<T> parseList(Class<T> type, String json) throws TokenParseException {
        return listFromJson(type, json);
    }

    static <T extends MessageHandler> LinkedList<T> fromJsonArray(Class<T> type, String json) throws TokenParseException {
        return listFromJson(type, json);
    }

    static String listToJson(List<? extends MessageHandler> list) {
        StringBuilder sb = new StringBuilder("[");
        // A null list writes "[]", the same as an empty one.
        if (list != null) {
            boolean first = true;
            for (MessageHandler item : list) {
                if (!first) {
                    sb.append(",");
                }
                first = false;
                sb.append(item.toJson());
            }
        }
        return sb.append("]").toString();
    }

    /**
     * Keys are quoted and kept in insertion order. For example, a mapped to "x" and b mapped to
     * raw "[1]" give {"a":"x","b":[1]}, and an empty map gives {}.
     */
    static String toJson(LinkedHashMap<String, BCJsonEntry> entries) {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, BCJsonEntry> entry : entries.entrySet()) {
            if (!first) {
                sb.append(",");
            }
            first = false;
            sb.append(JSONObject.quote(entry.getKey())).append(":").append(entry.getValue().toJson());
        }
        return sb.append("}").toString();
    }
}
