/*
 * Stand-in for the IAIK JCE class of the same name (commercial, not served): only the members the library
 * calls, handing on to BouncyCastle 1.47 and the JDK.
 */
package iaik.asn1.structures;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/** One distribution point of a certificate's CRLDistributionPoints extension. */
public class DistributionPoint {

    private final org.bouncycastle.asn1.x509.DistributionPoint point;

    public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint point) {
        this.point = point;
    }

    /**
     * The full name of the point, one general name a line: "directoryName: CN=..,OU=..,C=ES" (RFC 2253 order)
     * or "uniformResourceIdentifier: ldap://..." / "uniformResourceIdentifier: http://...".
     */
    public Object getDistributionPointName() {
        DistributionPointName name = point.getDistributionPoint();
        StringBuilder text = new StringBuilder();
        if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
            for (GeneralName general : GeneralNames.getInstance(name.getName()).getNames()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                if (general.getTagNo() == GeneralName.directoryName) {
                    byte[] dn;
                    try {
                        dn = general.getName().toASN1Primitive().getEncoded("DER");
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                    text.append("directoryName: ").append(new X500Principal(dn).getName(X500Principal.RFC2253));
                } else if (general.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    text.append("uniformResourceIdentifier: ").append(general.getName().toString());
                } else {
                    text.append(general.toString());
                }
            }
        }
        return text.toString();
    }
}
