/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): a java.security.cert.X509Certificate
 * over the JDK's parsing of the same bytes, with IAIK's getExtension.
 */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.CRLDistributionPoints;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    private final java.security.cert.X509Certificate certificate;

    public X509Certificate(byte[] encoded) throws CertificateException {
        certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * The extension with that OID, or null when the certificate has none: a CRLDistributionPoints for 2.5.29.31,
     * a plain V3Extension for others.
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionException {
        byte[] extnValue = certificate.getExtensionValue(oid.getID());
        if (extnValue == null) {
            return null;
        }
        byte[] value;
        try {
            value = ((ASN1OctetString) ASN1Primitive.fromByteArray(extnValue)).getOctets();
        } catch (IOException e) {
            throw new X509ExtensionException("Bad extension " + oid.getID() + ": " + e.getMessage());
        }
        // Only the CRL distribution points OID gets its own subclass in this stub. IAIK's class
        // keeps registered implementations for the standard extensions and returns, for example,
        // basic constraints or key usage as their own V3Extension subclasses. Here those come back
        // as a plain V3Extension that holds only the raw value.
        return "2.5.29.31".equals(oid.getID()) ? new CRLDistributionPoints(value) : new V3Extension(oid, value);
    }

    @Override public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity();
    }
    @Override public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity(date);
    }
    @Override public int getVersion() { return certificate.getVersion(); }
    @Override public BigInteger getSerialNumber() { return certificate.getSerialNumber(); }
    @Override public Principal getIssuerDN() { return certificate.getIssuerDN(); }
    @Override public Principal getSubjectDN() { return certificate.getSubjectDN(); }
    @Override public X500Principal getIssuerX500Principal() { return certificate.getIssuerX500Principal(); }
    @Override public X500Principal getSubjectX500Principal() { return certificate.getSubjectX500Principal(); }
    @Override public Date getNotBefore() { return certificate.getNotBefore(); }
    @Override public Date getNotAfter() { return certificate.getNotAfter(); }
    @Override public byte[] getTBSCertificate() throws CertificateEncodingException { return certificate.getTBSCertificate(); }
    @Override public byte[] getSignature() { return certificate.getSignature(); }
    @Override public String getSigAlgName() { return certificate.getSigAlgName(); }
    @Override public String getSigAlgOID() { return certificate.getSigAlgOID(); }
    @Override public byte[] getSigAlgParams() { return certificate.getSigAlgParams(); }
    @Override public boolean[] getIssuerUniqueID() { return certificate.getIssuerUniqueID(); }
    @Override public boolean[] getSubjectUniqueID() { return certificate.getSubjectUniqueID(); }
    @Override public boolean[] getKeyUsage() { return certificate.getKeyUsage(); }
    @Override public List<String> getExtendedKeyUsage() throws java.security.cert.CertificateParsingException {
        return certificate.getExtendedKeyUsage();
    }
    @Override public Collection<List<?>> getSubjectAlternativeNames() throws java.security.cert.CertificateParsingException {
        return certificate.getSubjectAlternativeNames();
    }
    @Override public int getBasicConstraints() { return certificate.getBasicConstraints(); }
    @Override public byte[] getEncoded() throws CertificateEncodingException { return certificate.getEncoded(); }
    @Override public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(key);
    }
    @Override public void verify(PublicKey key, String provider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(key, provider);
    }
    @Override public String toString() { return certificate.toString(); }
    @Override public PublicKey getPublicKey() { return certificate.getPublicKey(); }
    @Override public boolean hasUnsupportedCriticalExtension() { return certificate.hasUnsupportedCriticalExtension(); }
    @Override public Set<String> getCriticalExtensionOIDs() { return certificate.getCriticalExtensionOIDs(); }
    @Override public Set<String> getNonCriticalExtensionOIDs() { return certificate.getNonCriticalExtensionOIDs(); }
    @Override public byte[] getExtensionValue(String oid) { return certificate.getExtensionValue(oid); }
}
