// Stand-in for the Amber configuration-center client, which no registry serves; for building and testing log4x.
package com.ai.aif.amber.core.intf;

import java.io.InputStream;

/**
 * Called with the new content of a changed configuration file.
 */
public interface IAmbUpListener {
    void reload(InputStream inputStream);
}
