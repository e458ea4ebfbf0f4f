package es.telneno.firma;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.SingleResp;

public class OCSPValidator {

    private SingleResp[] oRespuestas = null;

//    	Proveedor de seguridad bouncycastle

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Conecta con el servidor OCSP y comprueba con OCSP la validez del certificado
     *
     * @param OcspURL           String
     * @param certificado       Certificate
     * @param certificadoEmisor Certificate
     * @throws IOException
     * @throws CertPathValidatorException
     * @throws OCSPException
     */
    public OCSPValidator(String OcspURL, Certificate certificado,
                         Certificate certificadoEmisor) throws IOException,
            CertPathValidatorException, OCSPException {

        OCSPReq request = OCSPValidator.generateRequest((X509Certificate) certificado, (X509Certificate)
                certificadoEmisor);
        InputStream inResponse = OCSPValidator.sendRequest(OcspURL, request.getEncoded());
        OCSPResp ocspResponse = new OCSPResp(inResponse);
        inResponse.close();

        if (ocspResponse.getStatus() != OCSPRespStatus.SUCCESSFUL) {
            throw new OCSPException("ERROR_OCSP_RESPUESTA_NO_CORRECTA" + ocspResponse.getStatus());
        }
        BasicOCSPResp brep = (BasicOCSPResp) ocspResponse.getResponseObject();
        OCSPValidator.checkOCSP(brep, (X509Certificate) certificadoEmisor);
        this.setRespuestas(brep.getResponses());
    }

    /**
     * @param _respuestas SingleResp[]
     */
    public void setRespuestas(SingleResp[] _respuestas) {
        oRespuestas = _respuestas;
    }

    /**
     * @return SingleResp[]
     */
    public SingleResp[] getRespuestas() {
        return oRespuestas;
    }

    /**
     * Envia la petición OCSP al servidor indicado por la url y devuelve la
     * respuesta recibida del servidor.
     *
     * @param url         String
     * @param byteRequest byte[]
     * @throws OCSPException
     * @throws MalformedURLException
     * @throws IOException
     * @return InputStream
     */
    public static InputStream sendRequest(String url, byte[] byteRequest)
            throws OCSPException, MalformedURLException, IOException {

        InputStream in = null;
        HttpURLConnection con = null;
        URL urlOCSP = new URL(url);

        con = (HttpURLConnection) urlOCSP.openConnection();
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        con.setRequestProperty("Accept", "application/ocsp-response");
        con.setDoOutput(true);

        OutputStream out = con.getOutputStream();
        DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));

        dataOut.write(byteRequest);

        dataOut.flush();
        dataOut.close();

        if (con.getResponseCode() / 100 != 2) {
            throw new OCSPException("ERROR_OCSP_NO_DISPONIBLE" +
                                    con.getResponseCode());
        }

        in = (InputStream) con.getContent();

        return in;
    }

    /**
     * Este metodo se encarga de crear la petición al servidor OCSP para validar
     * el certicado.
     *
     * @param certificadoX509       X509Certificate : Certificado de usuario a
     *                              autentificar
     * @param certificadoX509Emisor X509Certificate : Certificado del emisor del
     *                              anterior
     * @throws OCSPException
     * @return OCSPReq
     */
    public static OCSPReq generateRequest(X509Certificate certificadoX509,
                                          X509Certificate certificadoX509Emisor) throws OCSPException {

        // El algoritmo de hash del identificador es siempre SHA1
        CertificateID id = new CertificateID(CertificateID.HASH_SHA1, certificadoX509Emisor,
                certificadoX509.getSerialNumber());

        OCSPReqGenerator requestGenerator = new OCSPReqGenerator();
        requestGenerator.addRequest(id);

        // Creamos el nonce a partir de la hora actual
        BigInteger time = BigInteger.valueOf(System.currentTimeMillis());

        // Lo usamos para crear una extension y añadirlo
        Vector oids = new Vector();
        oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

        Vector values = new Vector();
        values.add(new X509Extension(false,
                                     new DEROctetString(time.toByteArray())));

        requestGenerator.setRequestExtensions(new X509Extensions(oids, values));

        return requestGenerator.generate();
    }

    /**
     * Comprueba que la respuesta OCSP está firmada con la clave del primer
     * certificado incluido en ella, y que ese certificado es el del emisor o
     * uno emitido por él para firmar respuestas OCSP
     *
     * @param ocspResponse BasicOCSPResp
     * @param certificadoEmisor X509Certificate : Certificado del emisor
     * @throws OCSPException
     * @throws CertPathValidatorException
     */
    public static void checkOCSP(BasicOCSPResp ocspResponse, X509Certificate certificadoEmisor)
            throws OCSPException, CertPathValidatorException {
        // Recogemos la cadena de certificados para validar la respuesta
        X509Certificate[] certificatePath = null;
        try {
            certificatePath = ocspResponse.getCerts("BC");
        } catch (NoSuchProviderException e) {
            throw new CertPathValidatorException("La respuesta OCSP no puede ser validada.",
                                                 e);
        }

        if (certificatePath == null || certificatePath.length == 0) {
            throw new CertPathValidatorException("No se ha podido encontrar un certificado en la respuesta OCSP. La respuesta OCSP debe ser firmada por el servidor de OCSP.");
        }

        X509Certificate certificadoResponseOCSP = certificatePath[0];
        PublicKey keyCertificadoOCSP = certificadoResponseOCSP.getPublicKey();
        // Solo se confia en el emisor o en un certificado emitido por el para firmar respuestas OCSP
        if (!certificadoResponseOCSP.equals(certificadoEmisor)) {
            try {
                certificadoResponseOCSP.verify(certificadoEmisor.getPublicKey());
                if (certificadoResponseOCSP.getExtendedKeyUsage() == null ||
                    !certificadoResponseOCSP.getExtendedKeyUsage().contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
                    keyCertificadoOCSP = null;
                }
            } catch (GeneralSecurityException e) {
                keyCertificadoOCSP = null;
            }
        }

        if (keyCertificadoOCSP == null) {
            throw new CertPathValidatorException(
                    "No hay un certificado de confianza asociado a al certificado con el que se firmo esta respuesta OCSP. " +
                    certificadoResponseOCSP.getSubjectDN().getName());
        }
        try {
            if (!ocspResponse.verify(keyCertificadoOCSP, "BC")) {
                throw new CertPathValidatorException(
                        "La respuesta OCSP no es valida, La firma no corresponde a un certificado de confianza.");
            }
        } catch (NoSuchProviderException e) {
            throw new CertPathValidatorException("La respuesta OCSP no puede ser validada.",
                                                 e);
        }
    }

}
