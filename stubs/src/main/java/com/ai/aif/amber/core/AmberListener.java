// Stand-in for the Amber configuration-center client, which no registry serves; for building and testing log4x.
package com.ai.aif.amber.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Instead of a remote configuration center, the local folder named
 * by the key "amber.local.dir" in amber.properties on the classpath serves the files.
 */
public class AmberListener {
    private static final AmberListener INSTANCE = new AmberListener();

    private volatile File localDir;

    public static AmberListener getInstance() {
        return INSTANCE;
    }

    public void initRemote() throws IOException {
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("amber.properties");
        if (is == null) {
            throw new IOException("amber.properties not found on the classpath");
        }
        Properties props = new Properties();
        try {
            props.load(is);
        } finally {
            is.close();
        }
        String dir = props.getProperty("amber.local.dir");
        if (dir == null || !new File(dir).isDirectory()) {
            throw new IOException("amber.local.dir is not a folder: " + dir);
        }
        localDir = new File(dir);
    }

    File getLocalDir() {
        return localDir;
    }
}
