/*
 * Converts objects to and from maps by reflection over declared fields, walking from the concrete
 * class up to but excluding Object. serialize encodes each non-null field value with JsonEncoder
 * into a TreeMap keyed by field name. deserialize accepts only a JsonMap, creates the target with
 * its no-arg constructor, and decodes each matching key with JsonDecoder using the field's generic
 * type. Any throwable is rethrown unchanged through sneakyThrow.
 */
package cn.m4399.operate;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

import shaded.json.core.JsonMap;

/**
 * Reflective serializer and deserializer implementation.
 */
public final class ReflectiveSerializer implements Deserializer, Serializer {

    @Override
    public final boolean supports(Class<?> clazz) {
        // Claims every class, so callers never need another serializer.
        return true;
    }

    @Override
    public final Object serialize(Object source) {
        Object fieldVal = null;
        // TreeMap keeps keys sorted by name. Superclasses are visited later, so a superclass field
        // with the same name as a subclass field overwrites it.
        Map<String, Object> target = new TreeMap<String, Object>();
        try {
            Class clazz = source.getClass();
            for (; ; ) {
                Field[] fields = clazz.getDeclaredFields();
                if (clazz.equals(Object.class)) {
                    break;
                }

                if (fields != null && fields.length > 0) {
                    for (Field field : fields) {
                        fieldVal = null;
                        // Skips "this$0", the enclosing-instance reference of inner classes, so
                        // the outer object is not serialized.
                        if (field != null && source != null && !"this$0".equals(field.getName())) {
                            boolean access = field.isAccessible();
                            field.setAccessible(true);

                            Object fval = field.get(source);
                            // Null fields are left out, and static fields are included because get
                            // works on them too.
                            if (fval != null) {
                                field.setAccessible(access);
                                fieldVal = JsonEncoder.encode(fval);
                            }
                        }
                        if (fieldVal != null) {
                            target.put(field.getName(), fieldVal);
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
        return target;
    }

    @Override
    public final Object deserialize(Object source, Type dstType) {
        try {
            // Requires exactly JsonMap, not a subclass; any other source returns null.
            if (!source.getClass().equals(JsonMap.class)) {
                return null;
            }
            JsonMap jsonSource = (JsonMap) source;
            // dstType must be a plain Class, since a parameterized type would fail this cast.
            Class dstClazz = (Class) dstType;

            Object target = dstClazz.newInstance();

            for (; !dstClazz.equals(Object.class); ) {
                Field[] fields = dstClazz.getDeclaredFields();
                if (fields != null && fields.length > 0) {
                    for (Field field : fields) {
                        String key = field.getName();
                        Type subType = field.getGenericType();
                        // A static final constant keeps its value, though serialize writes it too.
                        if (jsonSource.has(key) && !(Modifier.isStatic(field.getModifiers())
                                && Modifier.isFinal(field.getModifiers()))) {
                            field.setAccessible(true);
                            // The same key sets every same-named field in the hierarchy, including
                            // private superclass fields.
                            field.set(target, JsonDecoder.decode(jsonSource.get(key), subType));
                        }
                    }
                }
                dstClazz = dstClazz.getSuperclass();
            }

            return target;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so checked exceptions escape without a throws
        // clause; the return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

}
