package com.ai.aif.amber.core.intf;

import java.io.InputStream;

/**
 * Stand-in for the Amber client: called with the new content of a changed configuration file.
 */
public interface IAmbUpListener {
    void reload(InputStream inputStream);
}
