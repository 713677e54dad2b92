/*
 * Holds the platform's path separator as a constant; the class cannot be instantiated.
 */
package com.ai.aif.log4x.util;

import java.io.File;

public final class FileUtils {

    public static final String SEPARATOR = File.separator;

    private FileUtils() {
    }
}
