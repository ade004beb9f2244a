/*
 * Exercises ReflectiveSerializer in both directions with nested fixtures: Box inherits a field
 * from Base and holds an Item, a list of Items and a map. Serializing must give maps that include
 * inherited fields, leave out null fields and skip an inner class's outer instance. Deserializing
 * must fill nested objects and generic element types, and turn Long and Double numbers into int
 * and Integer fields.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.json.core.JsonMap;

public class ReflectiveSerializerTest {

    public static class Base {
        public String id = "b1";
    }

    public static class Item {
        public static final String KIND = "item";
        public String name;
        public int count;
    }

    public static class Box extends Base {
        public int size = 3;
        public String empty;
        public Item item;
        public List<Item> items;
        public Map<String, Integer> counts;
    }

    /**
     * Inner is not static, so it carries a hidden reference to the test instance; its serialized
     * map must hold only text.
     */
    class Inner {
        String text = "t";
    }

    private final ReflectiveSerializer serializer = new ReflectiveSerializer();

    @Test
    public void serializesSuperclassFieldsWithoutNullsOrOuterInstance() {
        Box box = new Box();
        box.item = item("a", 2);
        box.items = Collections.singletonList(item("c", 1));
        Map<?, ?> map = (Map<?, ?>) serializer.serialize(box);
        assertEquals("b1", map.get("id"));
        assertEquals(3, map.get("size"));
        assertFalse(map.containsKey("empty"));
        assertEquals(2, ((Map<?, ?>) map.get("item")).get("count"));
        assertEquals("c", ((Map<?, ?>) ((List<?>) map.get("items")).get(0)).get("name"));
        assertEquals(Collections.singletonMap("text", "t"), serializer.serialize(new Inner()));
    }

    @Test
    public void deserializesNestedAndGenericFields() {
        JsonMap source = new JsonMap();
        source.put("id", "b2");
        // Numbers are given as Long and Double, so 5L, 4.0 and 7.0 must be converted to fit int
        // and Integer fields.
        source.put("size", 5L);
        source.put("item", json("a", 2));
        source.put("items", Arrays.asList(json("b", 1), json("c", 4.0)));
        source.put("counts", Collections.singletonMap("k", 7.0));
        Box box = (Box) serializer.deserialize(source, Box.class);
        assertEquals("b2", box.id);
        assertEquals(5, box.size);
        assertEquals(2, box.item.count);
        assertEquals("c", box.items.get(1).name);
        assertEquals(4, box.items.get(1).count);
        assertEquals(Integer.valueOf(7), box.counts.get("k"));
        assertNull(box.empty);
        // An empty source map gives null rather than a Box holding default values.
        assertNull(serializer.deserialize(new HashMap<String, Object>(), Box.class));
    }

    private static Item item(String name, int count) {
        Item item = new Item();
        item.name = name;
        item.count = count;
        return item;
    }

    /**
     * count is an Object, so callers can pass either an int or a double, as the nested list does.
     */
    private static JsonMap json(String name, Object count) {
        JsonMap map = new JsonMap();
        map.put("name", name);
        map.put("count", count);
        map.put("KIND", Item.KIND); // serialize writes the constant too
        return map;
    }
}
