/*
 * Stand-in for the maker's logging library (org.sydaza.agencia.recursos.logging), which is not served:
 * configures log4j 1.2 from a classpath resource and hands out its loggers.
 */
package org.sydaza.agencia.recursos.logging;

import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerFactory {

    /** Configures log4j from the properties resource found through the class loader. */
    public static void configura(String resource, ClassLoader loader) {
        URL url = loader.getResource(resource);
        if (url == null) {
            throw new IllegalArgumentException("Log configuration not found: " + resource);
        }
        PropertyConfigurator.configure(url);
    }

    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
