package es.telneno.certificados;

/**
 * Lista de identificadores de objeto utilizados en los certificados
 *
 */
public class OIDProp{

	/* OIDs de los certificados FNMT */
	public static final String fnmtNOMBRE		= "1.3.6.1.4.1.5734.1.1";
	public static final String fnmtAPELLIDO1	= "1.3.6.1.4.1.5734.1.2";
	public static final String fnmtAPELLIDO2	= "1.3.6.1.4.1.5734.1.3";
	public static final String fnmtNIF			= "1.3.6.1.4.1.5734.1.4";

	public static final String fnmtENTIDAD				= "1.3.6.1.4.1.5734.1.6";
	public static final String fnmtCIF				= "1.3.6.1.4.1.5734.1.7";

	/* OIDs de los certificados FNMT-RCM */
	public static final String fnmtrcmTIPO		= "2.16.724.1.3.5.2.2.1";
	public static final String fnmtrcmENTIDAD	= "2.16.724.1.3.5.2.2.2";
	public static final String fnmtrcmCIF		= "2.16.724.1.3.5.2.2.3";
	
	public static final String fnmtrcmNOMBRE		= "2.16.724.1.3.5.2.2.5";

	/* OIDs usados en los certificados de la ACA */
	public static final String acaNOMBRE		= "2.5.4.42";
	/**
	 * Together with acaNOMBRE and acaNIF these are standard X.520 attributes (surname, given name,
	 * serial number), and acaEMAIL is PKCS #9 email. The second surname sits under the
	 * private-enterprise arc 1.3.6.1.4.1.
	 */
	public static final String acaAPELLIDO1	= "2.5.4.4";
	public static final String acaAPELLIDO2	= "1.3.6.1.4.1.16533.30.1";
	public static final String acaNIF			= "2.5.4.5";
	public static final String acaEMAIL		= "1.2.840.113549.1.9.1";

}
