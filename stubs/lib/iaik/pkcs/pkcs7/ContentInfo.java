/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47 and the JDK.
 */
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSException;

import org.bouncycastle.asn1.ASN1InputStream;

/** A PKCS#7 ContentInfo. */
public class ContentInfo {

    private final org.bouncycastle.asn1.cms.ContentInfo info;

    public ContentInfo(ASN1Object object) throws PKCSException {
        try {
            info = org.bouncycastle.asn1.cms.ContentInfo.getInstance(
                    new ASN1InputStream(object.toByteArray()).readObject());
        } catch (Exception e) {
            throw new PKCSException("Not a PKCS#7 ContentInfo: " + e.getMessage());
        }
    }

    public ObjectID getContentType() {
        return new ObjectID(info.getContentType().getId());
    }

    /** For signed data a SignedDataStream; null for other content types. */
    public Object getContent() throws PKCSException {
        return getContentType().equals(ObjectID.pkcs7_signedData) ? new SignedDataStream(info) : null;
    }
}
