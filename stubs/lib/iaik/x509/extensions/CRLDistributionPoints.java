/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served), handing on to BouncyCastle 1.47.
 */
package iaik.x509.extensions;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;

/** The CRL distribution points extension (2.5.29.31). */
public class CRLDistributionPoints extends V3Extension {

    private final Vector<DistributionPoint> points = new Vector<DistributionPoint>();

    public CRLDistributionPoints(byte[] value) throws X509ExtensionException {
        super(iaik.asn1.ObjectID.getObjectID("2.5.29.31"), value);
        try {
            for (org.bouncycastle.asn1.x509.DistributionPoint point
                    : CRLDistPoint.getInstance(ASN1Primitive.fromByteArray(value)).getDistributionPoints()) {
                points.add(new DistributionPoint(point));
            }
        } catch (Exception e) {
            throw new X509ExtensionException("Bad CRL distribution points: " + e.getMessage());
        }
    }

    /** Enumeration of DistributionPoint. */
    public Enumeration<DistributionPoint> getDistributionPoints() {
        return points.elements();
    }
}
