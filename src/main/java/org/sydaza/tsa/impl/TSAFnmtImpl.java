package org.sydaza.tsa.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.sydaza.tsa.Configuracion;
import org.sydaza.tsa.DatosTSA;
import org.sydaza.tsa.excepciones.TSAGenerationException;
import org.sydaza.tsa.util.TSAUtil;

import sun.misc.BASE64Encoder;

/**
 * Implementación de la interfaz TSA para la Generación de Selladores de
 * Tiempo sobre la FNMT.
 *
 */
public class TSAFnmtImpl
        extends TSAImpl {

    public TSAFnmtImpl() {
        try {
            Security.addProvider(new BouncyCastleProvider());
        } catch (Exception ex) {
        }
    }

    private DatosTSA miTSA = new DatosTSA();
    protected int tokSzEstimate = 6704;
    private TimeStampToken miTimeStampToken;
    private int time_out = 60 * 1000;

    /**
     * Genera un sellado de tiempo sobre unos datos concretos.
     *
     * @param _datosASellar
     * @return DatosTSA
     * @throws TSAGenerationException
     */
    @Override
    public DatosTSA generarSelladoTiempo(byte[] _datosASellar)
            throws TSAGenerationException {
        try {
            // SE GENERA UNA PETICIÓN
            String m_sPolicyOID = "1.3.6.1.4.1.5734.3.1.2";
            TimeStampRequestGenerator reqgen = new TimeStampRequestGenerator();
            String oid = "1.3.4.6.1.3.4.6";

            reqgen.addExtension(new ASN1ObjectIdentifier(oid),
                    false,
                    new DEROctetString("".getBytes()));
            reqgen.setReqPolicy(m_sPolicyOID);
            SHA1Digest digest = new SHA1Digest();

            digest.update(_datosASellar, 0, _datosASellar.length);
            byte[] digestValue = new byte[digest.getDigestSize()];

            digest.doFinal(digestValue, 0);
            reqgen.setCertReq(true);

            TimeStampRequest req = reqgen.generate(TSPAlgorithms.SHA1,
                    digestValue);
            // SE OBTIENE EL SELLADO DEL SERVIDOR DE LA FNMT
            URL url = new URL(Configuracion.getTsa_url_fnmt_local());
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(time_out);
            urlConn.setReadTimeout(time_out);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Content-Type",
                    "application/timestamp-query");
            urlConn.setRequestProperty("Content-Transfer-Encoding", "binary");
            String userPassword = "TSA_USER:TSA_PASSWORD";

            userPassword = new BASE64Encoder().encode(userPassword.getBytes());
            urlConn.setRequestProperty("Authorization", "Basic " + userPassword);

            OutputStream printout = urlConn.getOutputStream();

            printout.write(req.getEncoded());
            printout.flush();
            printout.close();

            InputStream in = urlConn.getInputStream();
            byte[] aD = IOUtils.toByteArray(in);
            TimeStampResponse tmResp = new TimeStampResponse(aD);

            tmResp.validate(req);
            if (tmResp.getStatus() != PKIStatus.GRANTED) {
                throw new TSAGenerationException("TimeStamp incorrecto. Status "
                        + tmResp.getStatus() + ". " + tmResp.getStatusString());
            }
            miTimeStampToken = tmResp.getTimeStampToken();
            miTSA = TSAUtil.timeStampTokenToDatosTSA(miTimeStampToken);
        } catch (SocketTimeoutException sTo) {
            throw new TSAGenerationException("Time-out en la conexión con el servidor "
                    + Configuracion.getTsa_url_fnmt_local() + ": "
                    + sTo.getMessage());
        } catch (TSAGenerationException e) {
            throw e;
        } catch (Exception e) {
            throw new TSAGenerationException("Error en la conexi\u00f3n con el servidor "
                    + Configuracion.getTsa_url_fnmt_local() + ": " + e.getMessage());
        }
        return miTSA;
    }

    /**
     * Establece el time-out de conexión al servidor.
     *
     * @param _time_out Time-out en milisegundos.
     */
    @Override
    public void setTimeOut(int _time_out) {
        time_out = _time_out;
    }

    /**
     * Devuelve el nombre de la clase de la implementación de la factoría cuando
     * la implementación es válida para el token.
     *
     * @param _tokenAValidar Token a validar.
     * @return String
     * @throws Exception
     */
    public static String esEstaImplementacionTSAFnmtImpl(TimeStampToken _tokenAValidar)
            throws Exception {

        // CREO UNA FACTORIA DE CERTIFICADOS
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        int i = 0;
        for (i = 0; i < 4; i++) {
            // LEO DE LA CONFIGURACION LOS CERTIFICADOS
            // EXISTENTES DEL PADRE
            ByteArrayInputStream oB = new ByteArrayInputStream(
                    Configuracion.pubTSA.get(Configuracion.TSAFNMT1));
            //LEO LOS CERTIFICADOS DE LA COLECCION
            Collection c = cf.generateCertificates(oB);
            //CONVIERTO LOS CERTIFICADOS LEIDOS A UN ARRAY
            Object[] miArray = c.toArray();
            //RECORRO LOS CERTIFICADOS DEL PADRE Y LES ENFRENTO EL DEL TOKEN
            for (int u = 0; u < miArray.length; u++) {
                if (miArray[u] instanceof Certificate) {
                    //OBTENGO UN CERTIFICADO Y SU CLAVE PUBLICA
                    Certificate mmi = (Certificate) miArray[u];
                    //CLAVE PUBLICA DEL CERTIFICADO EN EL ARRAY
                    PublicKey ROOT_PUBLIC = mmi.getPublicKey();
                    //OBTENGO LOS CERTIFICADOS DEL TOKEN
                    CertStore certs
                            = _tokenAValidar.getCertificatesAndCRLs("Collection", "BC");

                    //FIRMANTE
                    X509Certificate TSA = (X509Certificate) certs.getCertificates(null).iterator().next();

                    try {
                        //PROBAMOS A VERIFICAR EL PADRE CON LA CADENA ACTUAL 
                        TSA.verify(ROOT_PUBLIC); //AQUI SE LANZA LA EXCEPCION
                        return "org.sydaza.tsa.impl.TSAFnmtImpl";
                    } catch (Exception e) {
                    }

                } //FIN - SI ES CERTIFICADO
            } //FIN PARA CADA UNO DE LOS CERTIFICADOS
        } //PARA CADA CERTIFICADO DE IMPLEMENTACION CA

        return null;
    }

}
