/*
 * Turns task results into short type names and those names back into Jackson JavaTypes.
 * determineResultType names a value from its runtime class, either as a simple class name or as
 * List<X> or Set<X> taken from its first element, and addType and defaultMappings register the
 * same spellings in a map. An instance wraps such a map, and getType resolves a name only if it
 * was registered there first.
 */
package com.vmware.task.rest.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A helper class to define the result types.
 */
public class TaskResultHelper {
    private static final TypeFactory typeFactory = TypeFactory.defaultInstance();
    private final Map<String, JavaType> resultTypes;

    public static final String EMPTY_LIST = "List<>";
    public static final String EMPTY_SET = "Set<>";

    public TaskResultHelper(Map<String, JavaType> resultTypes) {
        this.resultTypes = resultTypes;
    }

    /**
     * Throws IllegalArgumentException for any unregistered name rather than returning null.
     */
    public JavaType getType(String resultType) {
        JavaType result = resultTypes.get(resultType);
        if (result == null) {
            throw new IllegalArgumentException("Unknown result type: " + resultType);
        }
        return result;
    }

    /**
     * Determine the result type of given value, based on its runtime type.
     * Lists and sets are supported and are typed by the class of their first element; empty ones are reported as
     * {@link #EMPTY_LIST} or {@link #EMPTY_SET}.
     *
     * @param result the result to determine the type of
     * @return a string representation of the type
     */
    public static String determineResultType(Object result) {
        if (result == null) {
            return null;
        }

        Class<?> resultClass = result.getClass();
        if (!Collection.class.isAssignableFrom(resultClass)) {
            return result.getClass().getSimpleName();
        }

        // Other collections, e.g. a Queue, are rejected; a Map is not a Collection and was named
        // plainly above, e.g. "HashMap".
        if (!List.class.isAssignableFrom(resultClass) && !Set.class.isAssignableFrom(resultClass)) {
            throw new RuntimeException("Unsupported collection type");
        }
        Collection<?> collection = (Collection<?>) result;
        // An empty collection gets the "List<>" or "Set<>" key, which defaultMappings binds to the
        // raw List and Set types.
        if (collection.isEmpty()) {
            return (collection instanceof List) ? EMPTY_LIST : EMPTY_SET;
        }

        // Only the first element decides the name; later elements are not checked.
        Object collectionItem = collection.iterator().next();

        if (collectionItem == null) {
            throw new RuntimeException(
                    "Can not determine result type - found null element.");
        }

        Class<?> typeArgument = collectionItem.getClass();

        // An element class that declares type parameters, e.g. an ArrayList inside a List, is
        // rejected.
        if (typeArgument.getTypeParameters().length > 0) {
            throw new RuntimeException("Nesting generics is not supported");
        }

        return (result instanceof List) ? formatListResult(typeArgument) : formatSetResult(typeArgument);
    }

    public static String formatListResult(Class<?> cls) {
        return String.format("List<%s>", cls.getSimpleName());
    }

    public static String formatSetResult(Class<?> cls) {
        return String.format("Set<%s>", cls.getSimpleName());
    }

    public static Map<String, JavaType> defaultMappings() {
        Map<String, JavaType> result = new HashMap<>();
        result.put(EMPTY_LIST, typeFactory.constructType(List.class));
        result.put(EMPTY_SET, typeFactory.constructType(Set.class));

        return result;
    }

    /**
     * For Integer this puts "Integer", "List<Integer>" and "Set<Integer>"; a later class with the
     * same simple name overwrites those entries.
     */
    public static void addType(Class<?> cls, Map<String, JavaType> types) {
        types.put(cls.getSimpleName(), typeFactory.constructType(cls));
        types.put(formatListResult(cls), typeFactory.constructCollectionType(List.class, cls));
        types.put(formatSetResult(cls), typeFactory.constructCollectionType(Set.class, cls));
    }
}
