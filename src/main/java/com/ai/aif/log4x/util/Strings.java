/*
 * Extends commons-lang3 StringUtils, so its static helpers such as join and repeat can be called
 * through Strings. It adds a line separator constant and UTF-8 encoding.
 */
package com.ai.aif.log4x.util;

import org.apache.commons.lang3.StringUtils;

import java.nio.charset.StandardCharsets;

public class Strings extends StringUtils {

    public static final String LINE_SEPARATOR = System.lineSeparator();

    public static byte[] toUTF8Bytes(final String str) {
        // A null str throws NullPointerException.
        return str.getBytes(StandardCharsets.UTF_8);
    }
}
