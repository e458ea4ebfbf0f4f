/*
 * Stand-in PKI: generator and reader of the certificates and keys that stand in for the real CAs (FNMT,
 * ACA, DNIe), their users and a TSA. `main` writes them once: the 13 CA certificates and the TSA trust files
 * into the library's resources (es/telneno/certificados, under the file names the library loads), the users'
 * certificates and every private key into stubs/pki. Addresses in them point at this machine.
 */
package es.telneno.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class Pki {

    public static final File DIR = new File("stubs/pki");
    public static final File CA_DIR = new File("src/main/resources/es/telneno/certificados");

    /** CA file name (as Configuracion loads it) and subject. */
    static final String[][] CAS = {
        {"fnmt.der", "C=ES,O=FNMT,OU=FNMT Clase 2 CA"},
        {"aca.crt", "C=ES,O=Consejo General de la Abogacia,OU=Autoridad de Certificacion de la Abogacia,CN=ACA Raiz"},
        {"DRAIZ1.crt", "C=ES,O=DIRECCION GENERAL DE LA POLICIA,OU=DNIE,CN=AC RAIZ DNIE"},
        {"DRAIZ2.crt", "C=ES,O=DIRECCION GENERAL DE LA POLICIA,OU=DNIE,CN=AC RAIZ DNIE 2"},
        {"D0011.crt", "C=ES,O=DIRECCION GENERAL DE LA POLICIA,OU=DNIE,CN=AC DNIE 001"},
        {"D0012.crt", "C=ES,O=DIRECCION GENERAL DE LA POLICIA,OU=DNIE,CN=AC DNIE 004"},
        {"D0021.crt", "C=ES,O=DIRECCION GENERAL DE LA POLICIA,OU=DNIE,CN=AC DNIE 002"},
        {"D0022.crt", "C=ES,O=DIRECCION GENERAL DE LA POLICIA,OU=DNIE,CN=AC DNIE 005"},
        {"D0031.crt", "C=ES,O=DIRECCION GENERAL DE LA POLICIA,OU=DNIE,CN=AC DNIE 003"},
        {"D0032.crt", "C=ES,O=DIRECCION GENERAL DE LA POLICIA,OU=DNIE,CN=AC DNIE 006"},
        {"fnmt_rcm.der", "C=ES,O=FNMT-RCM,OU=Ceres,CN=AC Componentes Informaticos"},
        {"fnmt_ape.der", "C=ES,O=FNMT-RCM,OU=Ceres,CN=AC APE"},
        {"fnmt_rcm_usuario.der", "C=ES,O=FNMT-RCM,OU=Ceres,CN=AC FNMT Usuarios"},
    };

    /** Encoded C first, as the FNMT does: it reads "CN=CRL1,OU=FNMT Clase 2 CA,O=FNMT,C=ES". */
    static final String[] TSA_P7B = {"tsa_fnmt1.p7b", "tsa_fnmt2.p7b", "tsa_fnmt3.p7b", "tsa_afirma.p7b", "tsa1_accv.p7b",
        "tsa_catcert.p7b", "tsa_PRO_new.p7b"};
    static final String FNMT_CRL_DN = "C=ES,O=FNMT,OU=FNMT Clase 2 CA,CN=CRL1";
    public static final String USUARIO_CRL_LDAP = "ldap://localhost:3890/CN=CRL1,OU=AC FNMT Usuarios,O=FNMT-RCM,C=ES"
            + "?certificateRevocationList;binary?base?objectclass=cRLDistributionPoint";
    static final String HTTP_CRLS = "http://localhost:8090/crl/";
    static final String OCSP = "http://localhost:8091/ocsp";

    private Pki() {
    }

    /**
     * Writes what is missing of the PKI: a CA whose certificate or key is absent is made anew (and then every
     * user), a user whose certificate is absent is made. Delete stubs/pki and the CA files to make it all anew.
     */
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        DIR.mkdirs();
        Map<String, PrivateKey> caKeys = new LinkedHashMap<String, PrivateKey>();
        Map<String, X509Certificate> caCerts = new LinkedHashMap<String, X509Certificate>();
        long serial = 1;
        boolean nuevas = false;
        for (String[] ca : CAS) {
            File certFile = new File(CA_DIR, ca[0]);
            File keyFile = new File(DIR, "ca_" + ca[0] + ".key");
            if (certFile.exists() && keyFile.exists()) {
                caCerts.put(ca[0], ca(ca[0]));
                caKeys.put(ca[0], clave("ca_" + ca[0]));
                serial++;
                continue;
            }
            nuevas = true;
            KeyPair keys = keys();
            X509V3CertificateGenerator gen = generator(serial++, ca[1], keys, -1, 20);
            gen.setIssuerDN(new X509Name(ca[1]));
            gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
            X509Certificate cert = gen.generate(keys.getPrivate(), "BC");
            caKeys.put(ca[0], keys.getPrivate());
            caCerts.put(ca[0], cert);
            write(certFile, "CERTIFICATE", cert.getEncoded());
            write(keyFile, "PRIVATE KEY", keys.getPrivate().getEncoded());
        }
        for (String[] user : USERS) {
            if (!nuevas && new File(DIR, user[0] + ".pem").exists()) {
                continue;
            }
            KeyPair keys = keys();
            boolean propio = user[1].isEmpty();
            boolean expired = user[0].contains("caducado");
            X509V3CertificateGenerator gen = generator(Long.parseLong(user[2]), user[3], keys,
                    expired ? -5 : -1, expired ? -3 : 5);
            if (propio) {
                gen.setIssuerDN(new X509Name(user[3]));
            } else {
                gen.setIssuerDN(caCerts.get(user[1]).getSubjectX500Principal());
            }
            if (!user[4].isEmpty()) {
                gen.addExtension(X509Extensions.SubjectAlternativeName, false, altName(user[4]));
            }
            revocation(gen, user[5]);
            if (user[0].equals("servidor")) {
                gen.addExtension(X509Extensions.SubjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
            }
            if (user[0].equals("tsa")) {
                gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
                // the TSA trust files the library reads (org.sydaza.tsa.Configuracion): the TSA's CA
                byte[] p7b = CertificateFactory.getInstance("X.509").generateCertPath(
                        java.util.Collections.singletonList(caCerts.get(user[1]))).getEncoded("PKCS7");
                for (String nombre : TSA_P7B) {
                    write(new File(CA_DIR, nombre), "PKCS7", p7b);
                }
            }
            X509Certificate cert = gen.generate(propio ? keys.getPrivate() : caKeys.get(user[1]), "BC");
            write(new File(DIR, user[0] + ".pem"), "CERTIFICATE", cert.getEncoded());
            write(new File(DIR, user[0] + ".key"), "PRIVATE KEY", keys.getPrivate().getEncoded());
            if (user.length > 6) {
                // the keystore the library signs its @firma requests with (webservices.properties)
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry(user[0], keys.getPrivate(), user[6].toCharArray(),
                        new X509Certificate[] {cert, caCerts.get(user[1])});
                File carpeta = user.length > 7 ? new File(user[7]) : CA_DIR.getParentFile().getParentFile().getParentFile();
                guardar(store, new File(carpeta, user[0] + ".p12"), user[6]);
            }
            if (user[0].equals("servidor")) {
                // the example's HTTPS connector trusts the stand-in CAs for client certificates
                KeyStore confianza = KeyStore.getInstance("PKCS12");
                confianza.load(null, null);
                for (Map.Entry<String, X509Certificate> ca : caCerts.entrySet()) {
                    confianza.setCertificateEntry(ca.getKey(), ca.getValue());
                }
                guardar(confianza, new File(user[7], "confianza.p12"), user[6]);
            }
        }
    }

    /**
     * Users: name, issuing CA file (empty: self-signed, of no known CA), serial, subject, subjectAltName (email|oid=value;...; empty for none),
     * revocation source (dn:..., uri:... for a CRL distribution point, ocsp:... for an OCSP address), and for
     * a keystore, its password and its folder (the library's resources when absent).
     */
    static final String[][] USERS = {
        {"fnmt_fisica", "fnmt.der", "1001", "C=ES,O=FNMT,OU=FNMT Clase 2 CA,OU=500051234,CN=NOMBRE GARCIA LOPEZ JUAN - NIF 12345678Z",
            "juan.garcia@example.es|1.3.6.1.4.1.5734.1.1=JUAN;1.3.6.1.4.1.5734.1.2=GARCIA;1.3.6.1.4.1.5734.1.3=LOPEZ;1.3.6.1.4.1.5734.1.4=12345678Z",
            "dn:" + FNMT_CRL_DN},
        {"fnmt_juridica", "fnmt.der", "1002", "C=ES,O=FNMT,OU=FNMT Clase 2 CA,OU=500051235,CN=ENTIDAD EJEMPLO SL - CIF B12345674 - NOMBRE MORA DIAZ ELENA - NIF 87654321X",
            "elena.mora@example.es|1.3.6.1.4.1.5734.1.1=ELENA;1.3.6.1.4.1.5734.1.2=MORA;1.3.6.1.4.1.5734.1.3=DIAZ;1.3.6.1.4.1.5734.1.4=87654321X;"
                + "1.3.6.1.4.1.5734.1.6=ENTIDAD EJEMPLO SL;1.3.6.1.4.1.5734.1.7=B12345674",
            "dn:" + FNMT_CRL_DN},
        {"fnmt_revocado", "fnmt.der", "1003", "C=ES,O=FNMT,OU=FNMT Clase 2 CA,OU=500051236,CN=NOMBRE ROMERO VEGA PABLO - NIF 33333333P",
            "pablo.romero@example.es|1.3.6.1.4.1.5734.1.1=PABLO;1.3.6.1.4.1.5734.1.2=ROMERO;1.3.6.1.4.1.5734.1.3=VEGA;1.3.6.1.4.1.5734.1.4=33333333P",
            "dn:" + FNMT_CRL_DN},
        {"fnmt_caducado", "fnmt.der", "1004", "C=ES,O=FNMT,OU=FNMT Clase 2 CA,OU=500051237,CN=NOMBRE BLANCO CANO RAQUEL - NIF 44444444A",
            "raquel.blanco@example.es|1.3.6.1.4.1.5734.1.1=RAQUEL;1.3.6.1.4.1.5734.1.2=BLANCO;1.3.6.1.4.1.5734.1.3=CANO;1.3.6.1.4.1.5734.1.4=44444444A",
            "dn:" + FNMT_CRL_DN},
        {"fnmt_un_apellido", "fnmt.der", "1005", "C=ES,O=FNMT,OU=FNMT Clase 2 CA,OU=500051238,CN=NOMBRE LUNA ROSA - NIF 13131313V",
            "rosa.luna@example.es|1.3.6.1.4.1.5734.1.1=ROSA+1.3.6.1.4.1.5734.1.2=LUNA;1.3.6.1.4.1.5734.1.4=13131313V",
            "dn:" + FNMT_CRL_DN},
        {"dnie_fisica", "D0011.crt", "2001", "C=ES,SERIALNUMBER=11111111H,SURNAME=PEREZ,GIVENNAME=ANA,CN=\"PEREZ MARTIN, ANA (FIRMA)\"",
            "", "ocsp:" + OCSP},
        {"dnie_revocado", "D0011.crt", "2002", "C=ES,SERIALNUMBER=55555555K,SURNAME=NAVARRO,GIVENNAME=JORGE,CN=\"NAVARRO GIL, JORGE (FIRMA)\"",
            "", "ocsp:" + OCSP},
        {"dnie_002", "D0021.crt", "2003", "C=ES,SERIALNUMBER=12121212K,SURNAME=LOPEZ,GIVENNAME=MARIO,CN=\"LOPEZ RUBIO, MARIO (FIRMA)\"",
            "", "ocsp:" + OCSP},
        {"dnie_005_extranjero", "D0022.crt", "2004", "C=ES,SERIALNUMBER=X1234567L,SURNAME=SMITH,GIVENNAME=JOHN,CN=\"SMITH, JOHN (FIRMA)\"",
            "", "ocsp:" + OCSP},
        {"aca_fisica", "aca.crt", "3001", "C=ES,O=Consejo General de la Abogacia,OU=Colegio de Abogados de Madrid,L=Madrid,T=Abogado,"
                + "GIVENNAME=LUIS,SURNAME=SANCHEZ,1.3.6.1.4.1.16533.30.1=RUIZ,SERIALNUMBER=22222222J,E=luis.sanchez@example.es,CN=LUIS SANCHEZ RUIZ",
            "", "uri:" + HTTP_CRLS + "aca.crl"},
        {"aca_revocado", "aca.crt", "3002", "C=ES,O=Consejo General de la Abogacia,OU=Colegio de Abogados de Madrid,L=Madrid,T=Abogado,"
                + "GIVENNAME=MARTA,SURNAME=IGLESIAS,1.3.6.1.4.1.16533.30.1=SOTO,SERIALNUMBER=66666666Q,E=marta.iglesias@example.es,CN=MARTA IGLESIAS SOTO",
            "", "uri:" + HTTP_CRLS + "aca.crl"},
        {"fnmt_ape", "fnmt_ape.der", "4001", "C=ES,O=MINISTERIO DE EJEMPLO,OU=CERTIFICADO ELECTRONICO DE EMPLEADO PUBLICO,CN=NOMBRE DIEZ FERRER CARMEN - NIF 77777777B",
            "carmen.diez@example.es|2.16.724.1.3.5.3.2.1=certificado electronico de empleado publico;2.16.724.1.3.5.3.2.2=MINISTERIO DE EJEMPLO;"
                + "2.16.724.1.3.5.3.2.3=S2800000A;2.16.724.1.3.5.3.2.4=77777777B;2.16.724.1.3.5.3.2.6=CARMEN;2.16.724.1.3.5.3.2.7=DIEZ;"
                + "2.16.724.1.3.5.3.2.8=FERRER;2.16.724.1.3.5.3.2.10=SUBDIRECCION DE SISTEMAS",
            "uri:" + HTTP_CRLS + "fnmt_ape.crl"},
        {"fnmt_ape_revocado", "fnmt_ape.der", "4002", "C=ES,O=MINISTERIO DE EJEMPLO,OU=CERTIFICADO ELECTRONICO DE EMPLEADO PUBLICO,CN=NOMBRE PASCUAL RIOS ANDRES - NIF 88888888Y",
            "andres.pascual@example.es|2.16.724.1.3.5.3.2.1=certificado electronico de empleado publico;2.16.724.1.3.5.3.2.2=MINISTERIO DE EJEMPLO;"
                + "2.16.724.1.3.5.3.2.3=S2800000A;2.16.724.1.3.5.3.2.4=88888888Y;2.16.724.1.3.5.3.2.6=ANDRES;2.16.724.1.3.5.3.2.7=PASCUAL;"
                + "2.16.724.1.3.5.3.2.8=RIOS",
            "uri:" + HTTP_CRLS + "fnmt_ape.crl"},
        {"fnmt_usuario", "fnmt_rcm_usuario.der", "5001", "C=ES,SERIALNUMBER=99999999R,SURNAME=ORTEGA,GIVENNAME=SARA,CN=ORTEGA MOLINA SARA - 99999999R",
            "sara.ortega@example.es|1.3.6.1.4.1.5734.1.1=SARA;1.3.6.1.4.1.5734.1.2=ORTEGA;1.3.6.1.4.1.5734.1.3=MOLINA;1.3.6.1.4.1.5734.1.4=99999999R",
            "uri:" + USUARIO_CRL_LDAP},
        {"fnmt_usuario_revocado", "fnmt_rcm_usuario.der", "5002", "C=ES,SERIALNUMBER=10101010T,SURNAME=CRUZ,GIVENNAME=IVAN,CN=CRUZ PRIETO IVAN - 10101010T",
            "ivan.cruz@example.es|1.3.6.1.4.1.5734.1.1=IVAN;1.3.6.1.4.1.5734.1.2=CRUZ;1.3.6.1.4.1.5734.1.3=PRIETO;1.3.6.1.4.1.5734.1.4=10101010T",
            "uri:" + USUARIO_CRL_LDAP},
        {"afirma_cliente", "fnmt_rcm.der", "6001", "C=ES,O=TELNENO,OU=COMPONENTES,CN=modulofirma.telneno.es",
            "", "uri:" + HTTP_CRLS + "fnmt_rcm.crl", "modulofirma"},
        {"tsa", "fnmt_rcm.der", "7001", "C=ES,O=TELNENO,OU=SELLADO DE TIEMPO,CN=TSA de pruebas", "", "uri:" + HTTP_CRLS + "fnmt_rcm.crl"},
        {"servidor", "fnmt_rcm.der", "8001", "C=ES,O=TELNENO,OU=EJEMPLO,CN=localhost", "", "uri:" + HTTP_CRLS + "fnmt_rcm.crl",
            "ejemplo", "example"},
        {"desconocido", "", "9001", "C=ES,O=Otra Autoridad,CN=USUARIO DE OTRA AUTORIDAD", "", "uri:" + HTTP_CRLS + "otra.crl"},
    };

    private static void guardar(KeyStore store, File file, String clave) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            store.store(out, clave.toCharArray());
        } finally {
            out.close();
        }
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private static X509V3CertificateGenerator generator(long serial, String subject, KeyPair keys,
            int fromYears, int toYears) {
        long year = 365L * 24 * 3600 * 1000;
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial));
        gen.setSubjectDN(new X509Name(subject));
        gen.setNotBefore(new Date(System.currentTimeMillis() + fromYears * year));
        gen.setNotAfter(new Date(System.currentTimeMillis() + toYears * year));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen;
    }

    /** "email|oid=value;oid=value" as an rfc822Name and a directoryName, in that order ("+" joins values in one RDN). */
    private static GeneralNames altName(String spec) {
        String[] parts = spec.split("\\|");
        return new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.rfc822Name, parts[0]), new GeneralName(new X509Name(parts[1].replace(';', ',')))});
    }

    private static void revocation(X509V3CertificateGenerator gen, String spec) {
        String value = spec.substring(spec.indexOf(':') + 1);
        if (spec.startsWith("ocsp:")) {
            gen.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, value)));
            return;
        }
        GeneralName name = spec.startsWith("dn:") ? new GeneralName(new X509Name(value))
                : new GeneralName(GeneralName.uniformResourceIdentifier, value);
        gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(new GeneralNames(name)), null, null)}));
    }

    private static void write(File file, String type, byte[] der) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(("-----BEGIN " + type + "-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                    + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII));
        } finally {
            out.close();
        }
    }

    private static byte[] read(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }

    /** A user's certificate from stubs/pki, e.g. "fnmt_fisica". */
    public static X509Certificate certificado(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(read(new File(DIR, name + ".pem"))));
    }

    /** A CA's certificate from the library's resources, by its file name, e.g. "fnmt.der". */
    public static X509Certificate ca(String file) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(read(new File(CA_DIR, file))));
    }

    /** A private key from stubs/pki: a user's name, or "ca_" + a CA file name. */
    public static PrivateKey clave(String name) throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read(new File(DIR, name + ".key"))));
    }
}
