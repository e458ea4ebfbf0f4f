/*
 * Stand-in servers for the revocation services the library asks, on this machine only, all reading the
 * revocation list stubs/pki/revocados.txt: CRLs over HTTP (each stand-in CA's CRL, signed by that CA, at
 * /crl/<CA file base name>.crl and, as the FNMT RCM cache copy, /cache/...), an OCSP responder for the DNIe
 * CAs, and an LDAP directory (UnboundID in-memory server) holding the FNMT CRLs at the DNs of the
 * certificates' distribution points, on the FNMT port and on the CAR replica's (389).
 */
package es.telneno.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.x509.X509V2CRLGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;

public class Revocacion {

    public static final int PUERTO_CRL = 8090;
    public static final int PUERTO_OCSP = 8091;
    public static final int PUERTO_LDAP_FNMT = 3890;
    public static final int PUERTO_LDAP_CAR = 389;

    /** LDAP DNs of the FNMT CRLs (as the certificates' distribution points name them) and the CA that signs each. */
    private static final String[][] CRLS_LDAP = {
        {"CN=CRL1,OU=FNMT Clase 2 CA,O=FNMT,C=ES", "fnmt.der"},
        {"CN=CRL1,OU=AC FNMT Usuarios,O=FNMT-RCM,C=ES", "fnmt_rcm_usuario.der"},
    };

    private HttpServer http;
    private HttpServer ocspServer;
    private InMemoryDirectoryServer ldap;

    public void start() throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        http = HttpServer.create(new InetSocketAddress("localhost", PUERTO_CRL), 0);
        http.createContext("/crl/", this::crl);
        http.createContext("/cache/", this::crl);
        http.start();
        ocspServer = HttpServer.create(new InetSocketAddress("localhost", PUERTO_OCSP), 0);
        ocspServer.createContext("/ocsp", this::ocsp);
        ocspServer.start();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=ES");
        config.setSchema(null);
        java.net.InetAddress local = java.net.InetAddress.getLoopbackAddress();
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("fnmt", local, PUERTO_LDAP_FNMT, null),
                InMemoryListenerConfig.createLDAPConfig("car", local, PUERTO_LDAP_CAR, null));
        config.addAdditionalBindCredentials("cn=lector,o=FNMT-RCM,c=ES", "lector");
        config.addAdditionalBindCredentials("cn=lector,o=CAR,c=ES", "lector");
        ldap = new InMemoryDirectoryServer(config);
        ldap.add(new Entry("C=ES", new Attribute("objectClass", "country"), new Attribute("c", "ES")));
        for (String[] crl : CRLS_LDAP) {
            DN dn = new DN(crl[0]);
            List<DN> parents = new ArrayList<DN>();
            for (DN parent = dn.getParent(); !parent.toString().equalsIgnoreCase("C=ES"); parent = parent.getParent()) {
                parents.add(0, parent);
            }
            for (DN parent : parents) {
                if (ldap.getEntry(parent.toString()) == null) {
                    ldap.add(new Entry(parent, new Attribute("objectClass", "organizationalUnit")));
                }
            }
            ldap.add(new Entry(dn, new Attribute("objectClass", "cRLDistributionPoint"),
                    new Attribute("certificateRevocationList;binary", crl(crl[1]))));
        }
        ldap.startListening();
    }

    public void stop() {
        http.stop(0);
        ocspServer.stop(0);
        ldap.shutDown(true);
    }

    /** Revoked serials of one CA: serial, reason, date. */
    static List<Object[]> revocados(String ca) throws Exception {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Object[]> lista = new ArrayList<Object[]>();
        for (String linea : Files.readAllLines(new File(Pki.DIR, "revocados.txt").toPath())) {
            String[] campos = linea.split(";");
            if (!linea.startsWith("#") && campos.length == 4 && campos[0].equals(ca)) {
                lista.add(new Object[] {new BigInteger(campos[1]), Integer.valueOf(campos[2]), formato.parse(campos[3])});
            }
        }
        return lista;
    }

    /** The CRL of a CA, signed by it now. */
    static byte[] crl(String ca) throws Exception {
        X509Certificate caCert = Pki.ca(ca);
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(caCert.getSubjectX500Principal());
        gen.setThisUpdate(new Date());
        gen.setNextUpdate(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        gen.setSignatureAlgorithm("SHA256withRSA");
        for (Object[] r : revocados(ca)) {
            gen.addCRLEntry((BigInteger) r[0], (Date) r[2], (Integer) r[1]);
        }
        // The CRL carries no CRL number or authority key identifier extension, which RFC 5280
        // requires of a conforming CRL issuer, so code that reads those extensions finds none
        // here.
        return gen.generate(Pki.clave("ca_" + ca), "BC").getEncoded();
    }

    /** GET /crl/<base>.crl: the CRL of the CA whose file name starts with <base>. */
    private void crl(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = path.substring(path.lastIndexOf('/') + 1).replace(".crl", "");
        for (String[] ca : Pki.CAS) {
            if (ca[0].substring(0, ca[0].indexOf('.')).equals(base)) {
                try {
                    responder(exchange, 200, "application/pkix-crl", crl(ca[0]));
                } catch (Exception e) {
                    responder(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
                }
                return;
            }
        }
        responder(exchange, 404, "text/plain", "no such CRL".getBytes("UTF-8"));
    }

    /** POST /ocsp: answers each request for a DNIe CA's certificate, signed by that CA. */
    private void ocsp(HttpExchange exchange) throws IOException {
        try {
            OCSPReq request = new OCSPReq(leer(exchange.getRequestBody()));
            BasicOCSPRespGenerator gen = null;
            String firmante = null;
            for (Req req : request.getRequestList()) {
                CertificateID id = req.getCertID();
                for (String[] ca : Pki.CAS) {
                    if (!ca[0].startsWith("D") || !new CertificateID(CertificateID.HASH_SHA1, Pki.ca(ca[0]),
                            id.getSerialNumber()).equals(id)) {
                        continue;
                    }
                    if (gen == null) {
                        gen = new BasicOCSPRespGenerator(Pki.ca(ca[0]).getPublicKey());
                        firmante = ca[0];
                    }
                    CertificateStatus status = CertificateStatus.GOOD;
                    for (Object[] r : revocados(ca[0])) {
                        if (r[0].equals(id.getSerialNumber())) {
                            status = new RevokedStatus((Date) r[2], (Integer) r[1]);
                        }
                    }
                    // Requests for certificates that no DNIe CA matches get no entry in the
                    // response, whereas RFC 6960 has the response include a SingleResponse for
                    // each certificate in the request.
                    gen.addResponse(id, status);
                }
            }
            byte[] respuesta;
            if (gen == null) {
                respuesta = new OCSPRespGenerator().generate(OCSPRespGenerator.UNAUTHORIZED, null).getEncoded();
            } else {
                PrivateKey clave = Pki.clave("ca_" + firmante);
                respuesta = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, gen.generate("SHA256withRSA",
                        clave, new X509Certificate[] {Pki.ca(firmante)}, new Date(), "BC")).getEncoded();
            }
            responder(exchange, 200, "application/ocsp-response", respuesta);
        } catch (Exception e) {
            responder(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    static byte[] leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void responder(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
