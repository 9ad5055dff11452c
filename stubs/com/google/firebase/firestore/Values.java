// Stand-in for Firebase Firestore (not served here): how values are stored, compared and mapped to beans.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {
    }

    /** Stored form: Long, Double, String, Boolean, Timestamp, List, Map; enums by name, beans as maps. */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Timestamp
                || v instanceof Long || v instanceof Double) {
            return v;
        }
        if (v instanceof FieldValue) {
            return ((FieldValue) v).applyTo(null);
        }
        if (v instanceof Float) {
            return ((Float) v).doubleValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                list.add(normalize(item));
            }
            return list;
        }
        return fromBean(v);
    }

    /** A copy with pending server times replaced by {@code time} (null when read by the app). */
    static Object resolve(Object v, Timestamp time) {
        if (v instanceof FieldValue) {
            return time;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put((String) e.getKey(), resolve(e.getValue(), time));
            }
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) {
                list.add(resolve(item, time));
            }
            return list;
        }
        return v;
    }

    static Object get(Map<String, Object> data, String field) {
        Object v = data;
        for (String part : field.split("\\.")) {
            if (!(v instanceof Map)) {
                return null;
            }
            v = ((Map<?, ?>) v).get(part);
        }
        return v;
    }

    /** A copy of {@code map} with the dotted field set; FieldValues apply to the current value. */
    static Map<String, Object> with(Map<String, Object> map, String[] parts, int i, Object value) {
        Map<String, Object> copy = map == null ? new HashMap<>() : new HashMap<>(map);
        Object current = copy.get(parts[i]);
        if (i < parts.length - 1) {
            copy.put(parts[i], with(current instanceof Map ? cast(current) : null, parts, i + 1, value));
        } else {
            copy.put(parts[i], value instanceof FieldValue ? ((FieldValue) value).applyTo(current) : normalize(value));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object map) {
        return (Map<String, Object>) map;
    }

    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp || v instanceof FieldValue) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }

    /** Firestore value order; a pending server time sorts after every timestamp. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof FieldValue || b instanceof FieldValue) {
            return Boolean.compare(a instanceof FieldValue, b instanceof FieldValue);
        }
        switch (ra) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return a instanceof Long && b instanceof Long ? Long.compare((Long) a, (Long) b)
                        : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < la.size() && i < lb.size(); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            default:
                return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
        }
    }

    private static String property(String name, int prefix) {
        char[] chars = name.substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Map<String, Object> fromBean(Object bean) {
        Map<String, Object> map = new HashMap<>();
        try {
            for (Method m : bean.getClass().getMethods()) {
                String name = m.getName();
                Class<?> type = m.getReturnType();
                int prefix = name.startsWith("get") ? 3
                        : name.startsWith("is") && (type == boolean.class || type == Boolean.class) ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && m.getParameterCount() == 0 && !m.isBridge()
                        && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class
                        && !m.isAnnotationPresent(Exclude.class)) {
                    map.put(property(name, prefix), normalize(m.invoke(bean)));
                }
            }
            for (Field f : bean.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)) {
                    map.put(f.getName(), normalize(f.get(bean)));
                }
            }
            map.remove(documentIdProperty(bean.getClass()));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not serialize object of type " + bean.getClass().getName(), e);
        }
        return map;
    }

    static <T> T toBean(Map<String, Object> data, Class<T> type, String id) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                setProperty(bean, e.getKey(), e.getValue());
            }
            String idProperty = documentIdProperty(type);
            if (id != null && idProperty != null) {
                setProperty(bean, idProperty, id);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of type " + type.getName(), e);
        }
    }

    private static String documentIdProperty(Class<?> type) {
        for (Method m : type.getMethods()) {
            if (m.isAnnotationPresent(DocumentId.class)) {
                return property(m.getName(), m.getName().startsWith("is") ? 2 : 3);
            }
        }
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(DocumentId.class)) {
                    return f.getName();
                }
            }
        }
        return null;
    }

    private static void setProperty(Object bean, String key, Object value) throws ReflectiveOperationException {
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
                    && !m.isAnnotationPresent(Exclude.class) && property(m.getName(), 3).equals(key)) {
                Type type = m.getGenericParameterTypes()[0];
                if (value != null || !(type instanceof Class) || !((Class<?>) type).isPrimitive()) {
                    m.invoke(bean, convert(value, type));
                }
                return;
            }
        }
        for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(Exclude.class)
                        && f.getName().equals(key)) {
                    if (value != null || !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(bean, convert(value, f.getGenericType()));
                    }
                    return;
                }
            }
        }
    }

    private static Object convert(Object v, Type type) {
        if (v == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            if (Collection.class.isAssignableFrom(raw) && v instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) v) {
                    list.add(convert(item, args[0]));
                }
                return list;
            }
            if (Map.class.isAssignableFrom(raw) && v instanceof Map) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    map.put((String) e.getKey(), convert(e.getValue(), args[1]));
                }
                return map;
            }
            type = raw;
        }
        if (!(type instanceof Class)) {
            return v;
        }
        Class<?> c = (Class<?>) type;
        if (c.isInstance(v)) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
        }
        if (c == boolean.class && v instanceof Boolean) {
            return v;
        }
        if (c.isEnum() && v instanceof String) {
            return enumValue(c, (String) v);
        }
        if (v instanceof Map && !c.isPrimitive() && !c.isInterface() && !c.getName().startsWith("java.")) {
            return toBean(cast(v), c, null);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert a value of type "
                + v.getClass().getName() + " to " + c.getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> c, String name) {
        return Enum.valueOf((Class<? extends Enum>) c, name);
    }
}
