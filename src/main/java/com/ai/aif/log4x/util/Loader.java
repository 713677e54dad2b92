/*
 * Two lookups that try the current thread's context class loader first and then the loader that
 * loaded Loader.
 */
package com.ai.aif.log4x.util;

import java.net.URL;

/**
 * Finds classes and resources through the thread context class loader, then through the loader of
 * log4x itself.
 */
public final class Loader {

    private Loader() {
    }

    public static boolean isClassAvailable(final String className) {
        // Loading with initialize false checks whether the class is present without running its
        // static initializer. A null context loader makes forName use the bootstrap loader, which
        // finds only core classes.
        for (ClassLoader loader : new ClassLoader[]{Thread.currentThread().getContextClassLoader(), Loader.class.getClassLoader()}) {
            try {
                Class.forName(className, false, loader);
                return true;
            } catch (Throwable t) {
                // try the next loader
            }
        }
        return false;
    }

    /**
     * A null loader means the thread context class loader, then Loader's own.
     */
    public static URL getResource(final String resource, final ClassLoader loader) {
        // A loader that is passed in is used alone, with no fallback.
        if (loader != null) {
            return loader.getResource(resource);
        }
        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
        URL url = tccl != null ? tccl.getResource(resource) : null;
        return url != null ? url : Loader.class.getClassLoader().getResource(resource);
    }
}
