/*
 * Checks that a certificate's verification result is kept in CacheManager's static table, keyed by
 * serial number, so a second signature from the same signer reuses the same verifier object. This
 * is checked once with the default table and once with an ehcache-backed store, which is turned on
 * by a cache.properties file read in a separate class loader. Both tests also use the
 * administrative calls: reading and changing the cache interval, looking up an entry, and deleting
 * one by its serial number given as a string.
 */
package es.telneno.firma.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import es.telneno.firma.Firmador;
import es.telneno.firma.FirmadorFactory;
import es.telneno.firma.Firmas;
import es.telneno.stubs.Pki;

import java.io.File;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J16: the second verification of a signer is answered from the cache, in both modes. */
public class CacheManagerTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * Reads the public verifCerts field reflectively, so it also works on objects from the
     * isolated class loader, and returns its first element. assertSame on two of these shows
     * whether the verifier was reused.
     */
    private static Object verificador(Object firmador) throws Exception {
        return Array.get(firmador.getClass().getField("verifCerts").get(firmador), 0);
    }

    @Test
    public void ownTableAnswersTheSecondVerificationAndIsAdministered() throws Exception {
        BigInteger serie = Pki.certificado("dnie_revocado").getSerialNumber();
        // Removes any entry left by an earlier run, so the first getInstance really fills the
        // cache.
        CacheManager.borrarCertificado(serie.toString());
        String firma = Firmas.pkcs7("alta", "dnie_revocado");
        Firmador primero = FirmadorFactory.getInstance(firma);
        // The table is keyed by the BigInteger serial, while borrarCertificado takes its decimal
        // string.
        assertTrue(CacheManager.getCache().containsKey(serie));
        assertSame(verificador(primero), verificador(FirmadorFactory.getInstance(firma)));
        int intervalo = CacheManager.getIntervaloCache();
        // At interval 0 the lookup gives null, and once the interval is restored it gives the
        // entry again. The finally restores it because the interval is static and shared with
        // every later test.
        CacheManager.setIntervaloCache(0);
        try {
            assertEquals(0, CacheManager.getIntervaloCache());
            assertNull(CacheManager.getVerificarCertificado(serie));
        } finally {
            CacheManager.setIntervaloCache(intervalo);
        }
        assertNotNull(CacheManager.getVerificarCertificado(serie));
        CacheManager.borrarCertificado(serie.toString());
        assertFalse(CacheManager.getCache().containsKey(serie));
    }

    /** The library loaded anew, with cache.properties saying cache.ehcache=true. */
    @Test
    public void ehcacheThroughGestorCaches() throws Exception {
        // The file is written at the resource path the library reads. Its folder is put first
        // among the new loader's URLs, so this copy comes before any other cache.properties on the
        // classpath.
        File propiedades = new File(carpeta.getRoot(), "es/telneno/firma/properties/cache.properties");
        propiedades.getParentFile().mkdirs();
        Files.write(propiedades.toPath(), "cache.tipo=0|1|5\ncache.concretos=\ncache.ehcache=true\ncache.timer=60\n".getBytes());
        List<URL> urls = new ArrayList<URL>();
        urls.add(carpeta.getRoot().toURI().toURL());
        // Uses the classpath Surefire reports when it is present, otherwise java.class.path, so
        // the isolated loader can see every class the test can.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entrada : classpath.split(File.pathSeparator)) {
            urls.add(new File(entrada).toURI().toURL());
        }
        ClassLoader contexto = Thread.currentThread().getContextClassLoader();
        // With the platform loader as parent, the library and its static CacheManager state are
        // loaded anew and read the new properties. Nothing is shared with the copies already
        // loaded in this run.
        try (URLClassLoader aislado = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // The context loader is restored in the finally, so later tests do not look services
            // up through this loader after it is closed.
            Thread.currentThread().setContextClassLoader(aislado); // ehcache finds its services through it
            String firma = Firmas.pkcs7("baja", "fnmt_usuario");
            BigInteger serie = Pki.certificado("fnmt_usuario").getSerialNumber();
            Class<?> factoria = aislado.loadClass("es.telneno.firma.FirmadorFactory");
            // Reflection is needed because classes from the isolated loader are different types
            // from those imported here. Only the signature string crosses between the loaders.
            Object primero = factoria.getMethod("getInstance", String.class).invoke(null, firma);
            Object segundo = factoria.getMethod("getInstance", String.class).invoke(null, firma);
            assertSame(verificador(primero), verificador(segundo));
            Class<?> cache = aislado.loadClass("es.telneno.firma.cache.CacheManager");
            assertTrue(((Hashtable<?, ?>) cache.getMethod("getCache").invoke(null)).containsKey(serie));
            Object ehcache = aislado.loadClass("org.sydaza.agencia.recursos.cache.GestorCaches")
                    .getMethod("getCache", String.class).invoke(null, cache.getName());
            // After two verifications of the same signer, the named ehcache cache holds exactly
            // one entry. This shows the second verification was answered from it.
            assertEquals(1, ehcache.getClass().getMethod("getSize").invoke(ehcache));
            assertEquals(60, cache.getMethod("getIntervaloCache").invoke(null)); // cache.timer, as in the own table
            cache.getMethod("setIntervaloCache", int.class).invoke(null, 2);
            assertEquals(2, cache.getMethod("getIntervaloCache").invoke(null));
            cache.getMethod("borrarCertificado", String.class).invoke(null, serie.toString());
            assertFalse(((Hashtable<?, ?>) cache.getMethod("getCache").invoke(null)).containsKey(serie));
        } finally {
            Thread.currentThread().setContextClassLoader(contexto);
        }
    }
}
