/*
 * Stand-in for the maker's cache library (org.sydaza.agencia.recursos.cache.GestorCaches), which is not served:
 * named caches handed on to ehcache 2.
 */
package org.sydaza.agencia.recursos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

public class GestorCaches {

    /**
     * Creates the named cache unless it exists. Its time to live is the resource's "cache.timer" (minutes),
     * when the class loader finds that properties resource and it has the key; otherwise entries do not expire.
     */
    public static synchronized void addCache(String name, String resource, ClassLoader loader) throws IOException {
        CacheManager manager = gestor();
        if (manager.cacheExists(name)) {
            return;
        }
        CacheConfiguration configuration = new CacheConfiguration(name, 10000);
        InputStream in = loader.getResourceAsStream(resource);
        if (in != null) {
            Properties properties = new Properties();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            String minutes = properties.getProperty("cache.timer");
            if (minutes != null) {
                configuration.setTimeToLiveSeconds(Long.parseLong(minutes.trim()) * 60);
            }
        }
        manager.addCache(new Cache(configuration));
    }

    public static Cache getCache(String name) {
        return gestor().getCache(name);
    }

    /** The one ehcache manager, made without ehcache's update check (which would call a remote server). */
    private static CacheManager gestor() {
        return CacheManager.create(new Configuration().name("GestorCaches").updateCheck(false));
    }

    public static CacheConfiguration getConfiguracion(String name) {
        return getCache(name).getCacheConfiguration();
    }

    public static void put(Object key, Object value, String name) {
        getCache(name).put(new Element(key, value));
    }

    public static Object get(Object key, String name) {
        Element element = getCache(name).get(key);
        return element == null ? null : element.getObjectValue();
    }

    public static boolean remove(Object key, String name) {
        return getCache(name).remove(key);
    }
}
