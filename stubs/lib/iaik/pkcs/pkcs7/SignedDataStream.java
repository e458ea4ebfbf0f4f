/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47 and the JDK.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** PKCS#7 signed data whose content (detached) is given by its digest. */
public class SignedDataStream {

    private final org.bouncycastle.asn1.cms.ContentInfo info;
    private final CMSSignedData firmados;
    private final Map<String, byte[]> digests = new HashMap<String, byte[]>();

    SignedDataStream(org.bouncycastle.asn1.cms.ContentInfo info) throws PKCSException {
        this.info = info;
        try {
            firmados = new CMSSignedData(info);
        } catch (Exception e) {
            throw new PKCSException("Not a PKCS#7 SignedData: " + e.getMessage());
        }
    }

    /** The digest of the detached content, computed with the given algorithm. */
    public void setMessageDigest(AlgorithmID algorithm, byte[] digest) {
        digests.put(algorithm.getAlgorithm().getID(), digest);
    }

    public SignerInfo[] getSignerInfos() {
        List<SignerInfo> infos = new ArrayList<SignerInfo>();
        for (Object signer : firmados.getSignerInfos().getSigners()) {
            infos.add(new SignerInfo((SignerInformation) signer));
        }
        return infos.toArray(new SignerInfo[infos.size()]);
    }

    /** The certificates the signed data carries. */
    public iaik.x509.X509Certificate[] getCertificates() {
        ASN1Set set = SignedData.getInstance(info.getContent()).getCertificates();
        List<iaik.x509.X509Certificate> certificates = new ArrayList<iaik.x509.X509Certificate>();
        if (set != null) {
            for (Enumeration<?> e = set.getObjects(); e.hasMoreElements();) {
                try {
                    certificates.add(new iaik.x509.X509Certificate(
                            ((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded()));
                } catch (CertificateException ex) {
                    // not an X.509 certificate (an attribute certificate): not a signer's
                } catch (IOException ex) {
                    // same
                }
            }
        }
        return certificates.toArray(new iaik.x509.X509Certificate[certificates.size()]);
    }

    /**
     * Checks the signature of signer i against the digest given with setMessageDigest.
     *
     * @return the signer's certificate
     * @throws SignatureException when the signature does not match, or it can't be checked
     */
    public X509Certificate verify(int index) throws SignatureException {
        if (java.security.Security.getProvider("BC") == null) {
            java.security.Security.addProvider(new BouncyCastleProvider());
        }
        SignerInformation signer;
        try {
            signer = (SignerInformation) new ArrayList<Object>(
                    new CMSSignedData(digests, info).getSignerInfos().getSigners()).get(index);
        } catch (Exception e) {
            throw new SignatureException("Signed data not readable: " + e.getMessage());
        }
        if (!digests.containsKey(signer.getDigestAlgOID())) {
            throw new SignatureException("No digest given for algorithm " + signer.getDigestAlgOID());
        }
        IssuerAndSerialNumber id = getSignerInfos()[index].getIssuerAndSerialNumber();
        for (X509Certificate certificate : getCertificates()) {
            if (id.equals(new IssuerAndSerialNumber(certificate))) {
                try {
                    if (signer.verify(certificate.getPublicKey(), "BC")) {
                        return certificate;
                    }
                } catch (Exception e) {
                    throw new SignatureException("Signature of signer " + index + " not verified: " + e.getMessage());
                }
                throw new SignatureException("Signature of signer " + index + " does not match the data");
            }
        }
        throw new SignatureException("No certificate for signer " + index);
    }
}
