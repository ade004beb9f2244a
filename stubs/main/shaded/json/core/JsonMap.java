// Stand-in for the shaded JSON library's object map (only what ReflectiveSerializer and JsonDecoder use).
package shaded.json.core;

import java.util.LinkedHashMap;

/**
 * A JSON object as a map: values are JsonMaps, lists, strings, numbers, booleans or null.
 */
public class JsonMap extends LinkedHashMap<String, Object> {

    public boolean has(String key) {
        return containsKey(key);
    }
}
