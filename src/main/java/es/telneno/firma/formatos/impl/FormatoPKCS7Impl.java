/*
 * Parses a PKCS#7 signedData signature given as text, matches each signer to its embedded
 * certificate and verifies plain data against every signer. estableceFirmaPKCS7 must run first. It
 * stores the parsed SignedDataStream in signed_data and fills certs and verifCerts, which
 * verificaPKCS7 and the getters then read. Certificate verifiers come from CacheManager, keyed by
 * serial number. On a miss, one is built for the implementation returned by getImplementacionFirma
 * and then cached. Verification errors from all signers are gathered and reported together as one
 * ExcepcionCriptografica.
 */
package es.telneno.firma.formatos.impl;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificado;
import es.telneno.certificados.VerificarCertificadoImpl;
import es.telneno.firma.ExcepcionCertificadoNoValido;
import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Firmador;
import es.telneno.firma.cache.CacheManager;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.sydaza.afirmawss.pki.certificados.VerificarCertificadoAfirmawssImpl;
import org.sydaza.agencia.recursos.logging.LoggerFactory;

/**
 * Formato PK7 Una firma puede ser multifirmante, por tanto, pueden estar
 * involucrados varios certificados
 */
public class FormatoPKCS7Impl extends FormatoFirma {

    /**
     * Contenedor de toda la firma
     */
    protected SignedDataStream signed_data;

    /**
     * Lista de certificados que intervienen en la firma
     */
    public X509Certificate[] certs;

    /**
     * Lista de verificadores de certificados que intervienen en la firma
     */
    public ArrayList<VerificarCertificado> verifCerts;

    /**
     * Verificador de certificado
     */
    public VerificarCertificado miVerificar;

    /**
     * Logging de la clase
     */
    private static Logger log = LoggerFactory.getLogger("MODULOFIRMA");

    /**
     * Firma a verificar
     */
    private String miFirma = "";

    /**
     * Verifica datos planos contra la firma establecida
     * 
     * @param datos
     *            datos planos a verificar
     * @throws ExcepcionCriptografica
     *             en caso de error en esta verificación
     * @throws ExcepcionCertificadoNoValido
     */
    public void verificaPKCS7(byte[] datos) throws ExcepcionCriptografica,
            ExcepcionCertificadoNoValido {
        // Every failure inside this block ends in the outer catch and is rethrown wrapped in
        // ExcepcionCriptografica, including the exception raised for collected signer errors.
        try {
            if (log.isDebugEnabled()) {
                log.debug("Entro en el verificarPKCS7");
                log.debug("Los datos a validar son: *" + new String(datos) + "*");
            }

            // signed_data must already be set by estableceFirmaPKCS7. The digest computed for each
            // signer is registered under that signer's algorithm so that verify can compare it.
            MessageDigest digestMD = null;
            // Cada firmante recibe el resumen con su propio algoritmo
            for (SignerInfo info : signed_data.getSignerInfos()) {
                AlgorithmID algID = info.getDigestAlgorithm();
                digestMD = algID.getMessageDigestInstance();
                digestMD.update(datos);
                byte digestedData[] = digestMD.digest();

                signed_data.setMessageDigest(algID, digestedData);
            }

            StringBuffer textoExcepcion = new StringBuffer();
            SignerInfo[] infos = signed_data.getSignerInfos();
            int j = infos.length;
            // Each signer is verified by index even after an earlier one fails, so the final
            // message lists every failing signer. For example, with two signers where only the
            // second fails, textoExcepcion holds that one message followed by a carriage return.
            for (int i = 0; i < j; i++) {
                try {
                    signed_data.verify(i);
                } catch (SignatureException se) {
                    log.fatal("Error en la validación", se);
                    textoExcepcion.append(se.getMessage()).append("\r");
                }
            }
            if (textoExcepcion.length() > 0) {
                // Data and signature are logged here only when debug is off, since in debug mode
                // the data were logged on entry and the signature when it was set.
                if (!log.isDebugEnabled()) {
                    log.error("Se ha producido un error en la verificación con los siguientes datos: ");
                    log.error("Datos originales: *" + new String(datos) + "*");
                    log.error("La firma: *" + miFirma + "*");
                }
                // A plain Exception is thrown so that the outer catch wraps it like any other
                // failure.
                throw new Exception(textoExcepcion.toString());
            }
            if (log.isDebugEnabled()) {
                log.debug("**** La validación de la firma ha sido CORRECTA ****");
                log.debug("");
            }
        } catch (Exception e) {
            log.fatal("Error durante la validación de la firma: ", e);
            throw new ExcepcionCriptografica(e);
        }
    }

    /**
     * Establece la firma a verificar
     * 
     * @param _firma
     *            firma a verificar
     * @throws CodingException
     * @throws PKCSException
     * @throws IOException
     * @throws ExcepcionCriptografica
     * @throws RemoteException
     * @throws ServiceException
     */
    public void estableceFirmaPKCS7(String _firma) throws IOException, PKCSException,
            CodingException, ExcepcionCriptografica, ServiceException, RemoteException {
        if (log.isDebugEnabled()) {
            log.debug("************ La firma a validar es :  ************");
            log.debug(_firma);
            log.debug("***************************************************");
        }

        miFirma = _firma;

        // The string's bytes in the platform default charset are parsed as an encoded ASN.1
        // structure. A ContentInfo of any other type leaves signed_data, certs and verifCerts
        // unchanged.
        ASN1 obj = new ASN1(new ByteArrayInputStream(_firma.getBytes()));
        ContentInfo ci = new ContentInfo(obj.toASN1Object());

        if (ci.getContentType().equals(ObjectID.pkcs7_signedData)) {
            // After this, certs[i] is the certificate of signer i, and verifCerts gets one
            // verifier per signer in the same order.
            signed_data = (SignedDataStream) ci.getContent();
            certs = obtenerCertificadosFirmantes();
            int j = certs.length;
            verifCerts = new ArrayList<VerificarCertificado>();
            for (int i = 0; i < j; i++) {
                BigInteger biSerial = certs[i].getSerialNumber();
                // Verifiers are cached by serial number alone. A hit reuses the stored verifier
                // instead of building a new one.
                VerificarCertificado miVerificarCacheado = CacheManager
                        .getVerificarCertificado(biSerial);
                if (miVerificarCacheado != null) {
                    if (log.isInfoEnabled()) {
                        log.info("Recuperando certificado con nº de serie"
                                .concat(String.valueOf(biSerial))
                                .concat(" de la caché de certificados."));
                    }
                    verifCerts.add(miVerificarCacheado);
                } else {
                    VerificarCertificado miVerificacion = null;
                    // Only the afirma and fnmt implementations build a verifier. Any other value
                    // aborts the loop with ExcepcionCriptografica.
                    if (Firmador.implementacion_afirma.equals(getImplementacionFirma())) {
                        miVerificacion = new VerificarCertificadoAfirmawssImpl(certs[i]);
                    } else if (Firmador.implementacion_fnmt.equals(getImplementacionFirma())) {
                        miVerificacion = new VerificarCertificadoImpl(certs[i]);
                    } else {
                        throw new ExcepcionCriptografica(new StringBuilder(
                                "Implementación '").append(getImplementacionFirma())
                                .append("' NO IMPLEMENTADA TOTALMENTE.").toString());
                    }
                    verifCerts.add(miVerificacion);
                    // User data is taken from the verifier when it has any, else built from the
                    // certificate, so each cache entry stores both a verifier and user data.
                    if (miVerificacion.getDatosUsuario() == null) {
                        DatosUsuario miDatosUsuario = DatosUsuario.getInstance(certs[i],
                                getImplementacionFirma());
                        CacheManager.cachear(biSerial, miVerificacion, miDatosUsuario);
                    } else {
                        CacheManager.cachear(biSerial, miVerificacion,
                                miVerificacion.getDatosUsuario());
                    }
                }
            }
        }
    }

    /**
     * Obtiene los certificados de los firmantes
     * 
     * @return Array de X509Certificate que representan los X509Certificate de los firmantes
     * @throws ExcepcionCriptografica
     *             en caso de error en esta verificación
     */
    private X509Certificate[] obtenerCertificadosFirmantes() throws ExcepcionCriptografica {
        // Each SignerInfo is matched to the first embedded certificate with the same issuer and
        // serial number. A signer with no match throws, so the returned array has no null entries,
        // and zero signers give an empty array.
        SignerInfo[] si = signed_data.getSignerInfos();
        X509Certificate[] _certs = new X509Certificate[si.length];
        X509Certificate[] allCerts = signed_data.getCertificates();

        int j = si.length;
        for (int i = 0; i < j; i++) {
            int z = allCerts.length;
            for (int y = 0; y < z; y++) {
                if (si[i].getIssuerAndSerialNumber()
                        .equals(new IssuerAndSerialNumber(allCerts[y]))) {
                    _certs[i] = allCerts[y];
                    break;
                }
            }
            if (_certs[i] == null) {
                throw new ExcepcionCriptografica(
                        "No se han encontrado certificados de los firmantes");
            }
        }
        return _certs;
    }

    /**
     * Obtiene x509certificate[] certs
     * 
     * @return the certs
     */
    public X509Certificate[] getCerts() {

        return certs;
    }

    /**
     * Obtiene ArrayList<VerificarCertificado> verifCerts
     * 
     * @return the verifCerts
     */
    public VerificarCertificado[] getVerifCerts() {

        // The array's element type follows the current implementation, and any other
        // implementation gives null. This relies on verifCerts having been filled by
        // estableceFirmaPKCS7.
        if (Firmador.implementacion_afirma.equals(getImplementacionFirma())) {
            return verifCerts.toArray(new VerificarCertificadoAfirmawssImpl[verifCerts.size()]);
        } else if (Firmador.implementacion_fnmt.equals(getImplementacionFirma())) {
            return verifCerts.toArray(new VerificarCertificadoImpl[verifCerts.size()]);
        } else {
            return null;
        }
    }

}
