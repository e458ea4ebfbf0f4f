/*
 * Builds a single, eagerly created configuration object during class initialisation. The
 * constructor reads some properties files into one Properties set and copies each value onto the
 * String field with the same name. It then parses the CA certificate resources into the shared
 * static table pubCA. The two private arrays are paired by index, so the certificate from file i
 * is stored under CA name i. Callers reach the settings through getInstance, and the table through
 * getPubCA or initStatic, which both return the same map.
 */
package es.telneno.certificados;

import es.telneno.firma.properties.Prop;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.Properties;

public class Configuracion {
	
	protected String initialContext	;
	private String server;
	protected String port;
	protected String referral;
	protected String securityAutentication;
	protected String usuarioFNMT;
	protected  String claveFNMT;
	protected  String crlACA ;
	protected  String codCRL ;
	protected  String ocspURLdnie ;
	
	protected  String ldapCAR;
	protected  String ldapCARPuerto;
	protected  String ldapCARUsuario;
	protected  String ldapCARPwd;
	
	protected  String rutaCacheCRLfnmtRCM;
	
	protected  String servidorDNS;
	
	public static boolean usarCacheFNMT=false;
	
	public static String _server="";

	/**
	 * Filled only by inicializaCampos and keyed by the CA_TIPOS names. Values are Certificate
	 * objects, or raw byte arrays for resource names containing "tsa". It must stay declared above
	 * _instance, because the constructor writes into it during static initialisation.
	 */
	public static Hashtable pubCA = new Hashtable();

	/**
	 * The order must match CA_TIPOS entry for entry, since both arrays are read with the same
	 * index. For example, "aca.crt" at index 1 is stored under ACA.
	 */
	private final static String[] CA_CERT_FILENAME ={
		"fnmt.der",
		"aca.crt",
		"DRAIZ1.crt", 
		"DRAIZ2.crt", 
		"D0011.crt",
		"D0012.crt",
		"D0021.crt",
		"D0022.crt",
		"D0031.crt",
		"D0032.crt",
		"fnmt_rcm.der",
		"fnmt_ape.der",
		"fnmt_rcm_usuario.der"
	};

	/* Identificación de las distintas CA que proporcionan los certificados */
	public final static String D0011="AC DNIE 001 FIRMA Sha1";
	public final static String D0012="AC DNIE 001 FIRMA Sha256";
	public final static String D0021="AC DNIE 002 FIRMA Sha1";
	public final static String D0022="AC DNIE 002 FIRMA Sha256";
	public final static String D0031="AC DNIE 003 AUTENTICACIÓN Sha1";
	public final static String D0032="AC DNIE 003 AUTENTICACIÓN Sha256";
	public final static String DRAIZ1="DNIe Firma RAIZ Sha1";
	public final static String DRAIZ2="DNIe Firma RAIZ Sha256";
	public final static String FNMT="FNMT";
	public final static String FNMT_RCM="FNMT_RCM";
	public final static String FNMT_APE="FNMT_APE";
	public final static String FNMT_RCM_USUARIO="FNMT_RCM_USUARIO";
	public final static String ACA="Consejo General de la Abogacia NIF:Q-2863006I";
	
	private final static String[] CA_TIPOS = {
		FNMT,
		ACA,
		DRAIZ1,
		DRAIZ2,
		D0011,
		D0012,
		D0021,
		D0022,
		D0031,
		D0032,
		FNMT_RCM,
		FNMT_APE,
		FNMT_RCM_USUARIO
	};


	/**
	 * Declared after the static fields the constructor touches. Moved above _server, the later
	 * _server="" initialiser would wipe the value set during construction; moved above pubCA, that
	 * map would still be null when the constructor uses it.
	 */
	private static Configuracion _instance = new Configuracion();

	protected static Configuracion getInstance() {
		return _instance;
	}

	private Configuracion() {
		Properties props = new Properties();
		String cNombreProp;
		
		try {

			/* Cargar las propiedades de configuración de los archivos xxx.properties */
			for(int i=0;i<CA_TIPOS.length;i++)
			{
				// The text before the first dot names the properties resource, so "fnmt.der" gives
				// fnmt.properties.
				cNombreProp = CA_CERT_FILENAME[i].substring(0,CA_CERT_FILENAME[i].indexOf("."));
				// Of the thirteen names, only fnmt, aca and DRAIZ1 pass this test. Only those
				// three files are loaded into the same Properties object, and a repeated key takes
				// the value from the later file.
				if (!(cNombreProp.equalsIgnoreCase(FNMT_RCM_USUARIO)||cNombreProp.equalsIgnoreCase(FNMT_APE)||cNombreProp.equalsIgnoreCase(FNMT_RCM)||cNombreProp.equalsIgnoreCase("DRAIZ2")||cNombreProp.equalsIgnoreCase("D0011")||cNombreProp.equalsIgnoreCase("D0012")||cNombreProp.equalsIgnoreCase("D0021")||cNombreProp.equalsIgnoreCase("D0022")||cNombreProp.equalsIgnoreCase("D0031")||cNombreProp.equalsIgnoreCase("D0032"))){
					props.load(Prop.class.getResourceAsStream(cNombreProp+".properties"));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();

			// A load failure, such as a missing resource, skips inicializaCampos entirely, so
			// every field stays unset and pubCA stays empty.
			return;
		}

		try {
			/*
			 * Inicialización de los campos de tipo String, usa el
			 * mismo nombre del campo como clave del valor de las
			 * propiedades.
			 */
			inicializaCampos(props);
		} catch(Throwable t) {
			// A failure here, including a certificate that cannot be parsed, stops the remaining
			// loading, but fields and certificates already set are kept.
			t.printStackTrace();
		}
	}

    
   @SuppressWarnings("all")
    private void inicializaCampos(Properties props) throws IOException, CertificateException
    {
		// Walks every declared field, static ones included, and uses each field's name as the
		// property key.
		Field[] campos = getClass().getDeclaredFields();
		
		for(int i = 0, j = campos.length; i < j; i++) {
			
		    String nombre = campos[i].getName();
		    String valor = props.getProperty(nombre);
	
		    // The server field is matched before the null check, so setServer runs even when the
		    // property is absent and then sets the static _server to null.
		    if(nombre.equals("server")) 
		    	{setServer(valor);}
		    
		    else if(valor != null && campos[i].getType().equals(String.class)) 
		    {		    	
		    	try {
		    		// If a field cannot be set, for example a final constant whose name is also a
		    		// key, the error is printed and the loop continues.
		    		campos[i].set(this, valor);
		    		} catch(Throwable t){t.printStackTrace();}
		    	}
		}

			/* Cargar los certificados CAs de los archivos */
	for(int i=0;i<CA_CERT_FILENAME.length;i++) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream(CA_CERT_FILENAME[i]);
			// None of the current file names contain "tsa", so every resource is parsed as an
			// X.509 certificate.
			if(CA_CERT_FILENAME[i].indexOf("tsa")!=-1){
				byte[] aDatos = new byte[is.available()];
				is.read(aDatos);
				pubCA.put(CA_TIPOS[i], aDatos);								
			}else{
	        	BufferedInputStream bis = new BufferedInputStream(is);
		        CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        	Certificate certCA = cf.generateCertificate(bis);			
				pubCA.put(CA_TIPOS[i], certCA);								
			}		
		} finally {
			if(is !=null)
			is.close();
		}
	}
    }
    


    /**
     * Resolver DNS que usa DNSUtil (p.e. dns://127.0.0.1:8053)
     */
    public static String getServidorDNS() {
		return _instance.servidorDNS;
	}

    public static String getServer() {
		return _server;
	}

	public static void setServer(String __server) {
		_server = __server;
	}

	public String getPort() {
		return port;
	}

	public String getReferral() {
		return referral;
	}

	public String getSecurityAutentication() {
		return securityAutentication;
	}

	public String getUsuarioFNMT() {
		return usuarioFNMT;
	}

	public String getClaveFNMT() {
		return claveFNMT;
	}

	public String getCodCRL() {
		return codCRL;
	}

	public String getInitialContext() {
		return initialContext;
	}

	public Hashtable getPubCA() {
		return pubCA;
	}

	public String getCrlACA() {
		return crlACA;
	}
	
	/**
	 * Returns the same map as getPubCA. Calling this static method also triggers class
	 * initialisation, which loads the certificates.
	 */
	public static Hashtable initStatic(){
		return pubCA;
	}
	public String getOcspURLdnie() {
		return ocspURLdnie;
	}
	public boolean isUsarCacheFNMT() {
		return usarCacheFNMT;
	}
	/**
	 * Writes a static flag, so the change is seen through every reference, not only this instance.
	 */
	public void setUsarCacheFNMT( boolean _usarCacheFNMT) {
		usarCacheFNMT= _usarCacheFNMT;
	}
	public String getLdapCAR() {
		return ldapCAR;
	}
	public void setLdapCAR(String _ldapCAR) {
		this.ldapCAR = _ldapCAR;
	}
	public String getLdapCARPuerto() {
		return ldapCARPuerto;
	}
	public void setLdapCARPuerto(String _ldapCARPuerto) {
		this.ldapCARPuerto = _ldapCARPuerto;
	}
	public String getLdapCARUsuario() {
		return ldapCARUsuario;
	}
	public void setLdapCARUsuario(String _ldapCARUsuario) {
		this.ldapCARUsuario = _ldapCARUsuario;
	}
	public String getLdapCARPwd() {
		return ldapCARPwd;
	}
	public void setLdapCARPwd(String _ldapCARPwd) {
		this.ldapCARPwd = _ldapCARPwd;
	}
	public String getRutaCacheCRLfnmtRCM() {
		return rutaCacheCRLfnmtRCM;
	}
	public void setRutaCacheCRLfnmtRCM(String _rutaCacheCRLfnmtRCM) {
		this.rutaCacheCRLfnmtRCM = _rutaCacheCRLfnmtRCM;
	}
}
