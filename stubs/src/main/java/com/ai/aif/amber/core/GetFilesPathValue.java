// Stand-in for the Amber configuration-center client, which no registry serves; for building and testing log4x.
package com.ai.aif.amber.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a configuration file from the folder that AmberListener
 * set up.
 */
public class GetFilesPathValue {
    private static final GetFilesPathValue INSTANCE = new GetFilesPathValue();

    public static GetFilesPathValue getInstance() {
        return INSTANCE;
    }

    public InputStream getInputStreamConfig(String name) {
        File dir = AmberListener.getInstance().getLocalDir();
        if (dir == null) {
            return null;
        }
        try {
            return new FileInputStream(new File(dir, name));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
