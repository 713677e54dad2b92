package com.ai.aif.amber.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Stand-in for the Amber client: reads a configuration file from the folder that AmberListener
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
