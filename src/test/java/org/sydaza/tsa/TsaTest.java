/*
 * Runs each TSA implementation against a server started from es.telneno.stubs.Tsa, which is shared
 * by all tests through the static field and started once before them. For each implementation,
 * TSAFactory builds it by class name, and it is asked for a timestamp. If the timestamp carries a
 * token, its imprint must equal the SHA-1 of the data. Validating against the same data must give
 * back the same date, and validating against other data must throw TSAValidationException. With
 * the server stopped, generation must throw TSAGenerationException.
 */
package org.sydaza.tsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.telneno.stubs.Tsa;

import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sydaza.tsa.excepciones.TSAGenerationException;
import org.sydaza.tsa.excepciones.TSAValidationException;
import org.sydaza.tsa.impl.TSAFnmtImpl;

/** J17, J18: a timestamp from each implementation, validated against its data and refused for other data. */
public class TsaTest {

    private static Tsa tsa;
    /**
     * SHA1 is declared after DATOS on purpose, because static initializers run in textual order.
     * If it came first, sha1 would get null.
     */
    private static final byte[] DATOS = "registro de entrada 2026/0042".getBytes();
    private static final byte[] SHA1 = sha1(DATOS);

    private static byte[] sha1(byte[] datos) {
        try {
            // Every Java platform must provide SHA-1, so the checked exception is only wrapped and
            // not expected.
            return MessageDigest.getInstance("SHA-1").digest(datos);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void arrancar() throws Exception {
        tsa = new Tsa();
        tsa.start();
    }

    @AfterClass
    public static void parar() throws Exception {
        tsa.stop();
    }

    private static void selladoYValidado(String implementacion) throws Exception {
        selladoYValidado(implementacion, DATOS);
    }

    private static void selladoYValidado(String implementacion, byte[] datos) throws Exception {
        TSA sellador = TSAFactory.getInstance(implementacion);
        DatosTSA sello = sellador.generarSelladoTiempo(datos);
        assertNotNull(implementacion + " gave no timestamp", sello);
        assertNotNull(sello.getFecha());
        // A timestamp may come without a parsed token. The imprint is then left unchecked, and
        // only the date and the Base64 token are tested.
        if (sello.getTimeStampToken() != null) {
            assertArrayEquals(SHA1, sello.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());
        }
        // The dates are compared through toString, so they must agree only to the precision that
        // toString prints.
        assertEquals(sello.getFecha().toString(), sellador.validarSelladoTiempo(sello.getTokenBase64(), datos).getFecha().toString());
        try {
            sellador.validarSelladoTiempo(sello.getTokenBase64(), "otros datos".getBytes());
            fail(implementacion + ": a timestamp of other data was accepted");
        } catch (TSAValidationException expected) {
        }
    }

    @Test
    public void fnmtOverHttpWithBasicAuth() throws Exception {
        selladoYValidado("org.sydaza.tsa.impl.TSAFnmtImpl");
    }

    @Test
    public void catcertAndAccvOverHttp() throws Exception {
        selladoYValidado("org.sydaza.tsa.impl.TSACatcertImpl");
        // TSAValenciaImpl sends what it gets as the SHA-1 imprint: it is given the hash
        selladoYValidado("org.sydaza.tsa.impl.TSAValenciaImpl", SHA1);
    }

    @Test
    public void afirmaOverTcp() throws Exception {
        selladoYValidado("org.sydaza.tsa.impl.TSAAfirmaImpl");
    }

    @Test
    public void afirmaDssXmlTokenThroughTheVerifyService() throws Exception {
        selladoYValidado("org.sydaza.tsa.impl.TSAAfirmaWSImpl");
    }

    @Test
    public void aTsaThatDoesNotAnswerIsReported() throws Exception {
        // The shared server is stopped here, and the finally block starts it again. JUnit does not
        // fix the order of tests, so any later test still finds a running server.
        tsa.stop();
        try {
            for (String implementacion : new String[] {"org.sydaza.tsa.impl.TSAFnmtImpl", "org.sydaza.tsa.impl.TSAValenciaImpl",
                    "org.sydaza.tsa.impl.TSACatcertImpl", "org.sydaza.tsa.impl.TSAAfirmaImpl"}) {
                try {
                    // Each implementation is given the SHA-1 bytes as data. Only the connection
                    // failure matters here, not the content.
                    TSAFactory.getInstance(implementacion).generarSelladoTiempo(SHA1);
                    fail(implementacion + " gave no error");
                } catch (TSAGenerationException expected) {
                }
            }
        } finally {
            tsa.start();
        }
    }

    @Test
    public void defaultImplementationFollowsTheSetting() throws Exception {
        // Called without a class name, the factory must return the FNMT implementation.
        assertTrue(TSAFactory.getInstance() instanceof TSAFnmtImpl);
    }
}
