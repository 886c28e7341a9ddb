/*
 * Covers TaskResultHelper's string keys for result types: determineResultType names a value by its
 * simple class name, or as List<E> or Set<E> from the element's class, with separate keys for
 * empty collections, and getType maps a registered key back to a Jackson JavaType. Collections it
 * cannot name are refused with fixed messages.
 */
package com.vmware.task.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TaskResultHelperTest {

    @Test
    void determinesTypesOfValuesListsAndSets() {
        // A null result has no type key.
        assertNull(TaskResultHelper.determineResultType(null));
        assertEquals("String", TaskResultHelper.determineResultType("done"));
        // The element type is read from the contents, so Set.of(1) gives Set<Integer>.
        assertEquals("List<String>", TaskResultHelper.determineResultType(List.of("a", "b")));
        assertEquals("Set<Integer>", TaskResultHelper.determineResultType(Set.of(1)));
        // Empty collections have no element to inspect, so they get their own keys.
        assertEquals(TaskResultHelper.EMPTY_LIST, TaskResultHelper.determineResultType(new ArrayList<>()));
        assertEquals(TaskResultHelper.EMPTY_SET, TaskResultHelper.determineResultType(new HashSet<>()));
    }

    @Test
    void refusesCollectionsItCannotType() {
        // A null element, a nested collection, and a collection that is neither a List nor a Set
        // are each refused with their own message.
        assertEquals("Can not determine result type - found null element.", assertThrows(RuntimeException.class,
                () -> TaskResultHelper.determineResultType(Arrays.asList((String) null))).getMessage());
        assertEquals("Nesting generics is not supported", assertThrows(RuntimeException.class,
                () -> TaskResultHelper.determineResultType(List.of(List.of("a")))).getMessage());
        assertEquals("Unsupported collection type", assertThrows(RuntimeException.class,
                () -> TaskResultHelper.determineResultType(new ArrayDeque<>(List.of(1)))).getMessage());
    }

    @Test
    void mapsRegisteredKeysAndRefusesUnknownOnes() {
        Map<String, JavaType> types = TaskResultHelper.defaultMappings();
        // After addType(String.class), Set<String> resolves below, while List<Integer> is not in
        // the mappings and getType throws for it.
        TaskResultHelper.addType(String.class, types);
        TaskResultHelper helper = new TaskResultHelper(types);

        TypeFactory factory = TypeFactory.defaultInstance();
        assertEquals(factory.constructCollectionType(Set.class, String.class), helper.getType("Set<String>"));
        // The empty-list key resolves to the raw List type.
        assertEquals(factory.constructType(List.class), helper.getType(TaskResultHelper.EMPTY_LIST));
        assertThrows(IllegalArgumentException.class, () -> helper.getType("List<Integer>"));
    }
}
