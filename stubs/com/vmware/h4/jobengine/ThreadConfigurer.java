package com.vmware.h4.jobengine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the job engine's thread configurer, which is not available here. An implementation
 * captures a context of type T from the thread that makes it, sets that context on another thread
 * in configure() and removes it again in clear().
 */
public interface ThreadConfigurer<T> {
    void configure();

    void clear();

    /**
     * Makes one new instance of each class, through its no-argument constructor, on the calling
     * thread.
     */
    static List<ThreadConfigurer<?>> initializeAll(List<Class<? extends ThreadConfigurer<?>>> classes) {
        List<ThreadConfigurer<?>> configurers = new ArrayList<>();
        for (Class<? extends ThreadConfigurer<?>> cls : classes) {
            try {
                configurers.add(cls.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create thread configurer " + cls.getName(), e);
            }
        }
        return configurers;
    }
}
