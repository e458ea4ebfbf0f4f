package org.sydaza.tsa;

import es.telneno.firma.properties.Prop;
import es.telneno.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Clase para obtener los datos de configuración sobre la implementación de la
 * TSA
 */
public class Configuracion
{

	private static String puerto_rfc3161 = "";

	private static String host_rfc3161 = "";

	private static String ident_aplicacion = "";

	private static String oid_aplicacion = "";

	private static String tsa_url_accv = "";

	private static String tsa_url_catcert = "";
	
	private static String nombre_wsdl = "";
	
	private static String usuario = "";
	
	private static String password = "";

	private static String tsa_url_fnmt_local = "";
	
	/**
	 * Hashtable de certificados de las TSA
	 */
	public static Hashtable<String, byte[]> pubTSA = new Hashtable<String, byte[]>();

	// Ficheros de CERTIFICADOS de las CA
	private static final String[] CA_CERT_FILENAME = { "tsa_fnmt1.p7b", "tsa_fnmt2.p7b",
			"tsa_fnmt3.p7b", "tsa_afirma.p7b", "tsa1_accv.p7b", "tsa_catcert.p7b", "tsa_PRO_new.p7b" };

	// Tipos de TSAs admitidos
	public static final String TSAFNMT1 = "TSA fnmt 1";
	public static final String TSAFNMT2 = "TSA fnmt 2";
	public static final String TSAFNMT3 = "TSA fnmt 3";
	public static final String TSAAFIRMA = "tsafirma.redinteradministrativa.es";
	public static final String TSAVALENCIA = "TSA1 ACCV";
	public static final String TSACATCERT = "TSA_catcert";
	public static final String TSAWSAFIRMA = "TSAfirma_ws_oasis"; 
	
	
	// Tipos de TSAs (posiciones)
	public static final int n_TSAAFIRMA = 0;
	public static final int n_TSAVALENCIA = 1;
	public static final int n_CATCERT = 2;
	public static final int n_TSAAFIRMA_OASIS = 3;

	private static final String[] CA_TIPOS = { TSAFNMT1, TSAFNMT2, TSAFNMT3, TSAAFIRMA,
			TSAVALENCIA, TSACATCERT, TSAWSAFIRMA };

	// Al añadir nuevas TSAs habrá que modificar los propiedades
	private static final String[] TSA_PROPERTIES = { "tsa_fnmt.properties", "tsa_afirma.properties",
			 "tsa_catcert.properties","tsa1_accv.properties", };

	private static Configuracion _instance = new Configuracion();

	protected static Configuracion getInstance()
	{
		return _instance;
	}

	/**
	 * Carga las configuraciones de TSA
	 */
	private Configuracion()
	{
		// Obtenemos los datos de configuración de la configuración
		Properties props = new Properties();
		try
		{
			for(int i=0; i<TSA_PROPERTIES.length; i++ )
				props.load(Prop.class.getResourceAsStream(TSA_PROPERTIES[i]));
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		try
		{
			inicializaCampos(props);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Asigna a los campos de texto los valores de las propiedades con su mismo
	 * nombre y carga los certificados de las CA
	 * 
	 * @param props
	 *            propiedades de configuración
	 * @throws IOException 
	 * @throws CertificateException 
	 */
	@SuppressWarnings("unchecked")
	private void inicializaCampos(Properties props) throws IOException, CertificateException
	{
		Field[] campos = this.getClass().getDeclaredFields();

		int j = campos.length;
		for (int i = 0; i < j; i++)
		{
			String nombre = campos[i].getName();
			String valor = props.getProperty(nombre);
			if(valor != null && campos[i].getType().equals(String.class)  ) {
				try
				{
					campos[i].set(this, valor);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		InputStream is = null;
		// Ahora cargamos los certficados de las CA
		for (int i = 0; i < CA_CERT_FILENAME.length; i++)
		{
			try
			{
				is = es.telneno.certificados.Configuracion.class.getResourceAsStream(CA_CERT_FILENAME[i]);
				byte[] aDatos = StreamUtil.streamToByteArray(is);

				pubTSA.put(CA_TIPOS[i], aDatos);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw new IOException("ERROR de I/O: " + ex.getMessage());
			}
			finally
			{
				if(is != null)
					is.close();
			}
		}
	}

	/**
	 * @return Returns the puerto_rfc3161.
	 */
	public static String getPuerto_rfc3161()
	{
		return puerto_rfc3161;
	}

	/**
	 * @param _puerto_rfc3161
	 *            The puerto_rfc3161 to set.
	 */
	public static void setPuerto_rfc3161(String _puerto_rfc3161)
	{
		puerto_rfc3161 = _puerto_rfc3161;
	}

	/**
	 * @return Returns the host_rfc3161.
	 */
	public static String getHost_rfc3161()
	{
		return host_rfc3161;
	}

	/**
	 * @param _host_rfc3161
	 *            The host_rfc3161 to set.
	 */
	public static void setHost_rfc3161(String _host_rfc3161)
	{
		host_rfc3161 = _host_rfc3161;
	}

	/**
	 * @return Returns the ident_aplicacion.
	 */
	public static String getIdent_aplicacion()
	{
		return ident_aplicacion;
	}

	/**
	 * @param _ident_aplicacion
	 *            The ident_aplicacion to set.
	 */
	public static void setIdent_aplicacion(String _ident_aplicacion)
	{
		ident_aplicacion = _ident_aplicacion;
	}

	/**
	 * @return Returns the oid_aplicacion.
	 */
	public static String getOid_aplicacion()
	{
		return oid_aplicacion;
	}

	/**
	 * @param _oid_aplicacion
	 *            The oid_aplicacion to set.
	 */
	public static void setOid_aplicacion(String _oid_aplicacion)
	{
		oid_aplicacion = _oid_aplicacion;
	}

	/**
	 * @return Returns the _instance.
	 */
	public static Configuracion get_instance()
	{
		return _instance;
	}

	/**
	 * @param __instance
	 *            The _instance to set.
	 */
	public static void set_instance(Configuracion __instance)
	{
		_instance = __instance;
	}

	/**
	 * @return Returns the ca_cert_filename.
	 */
	public static String[] getCA_CERT_FILENAME()
	{
		return CA_CERT_FILENAME;
	}

	/**
	 * @return Returns the ca_tipos.
	 */
	public static String[] getCA_TIPOS()
	{
		return CA_TIPOS;
	}

	/**
	 * @return Returns the tsa_url_accv.
	 */
	public static String getTsa_url_accv()
	{
		return tsa_url_accv;
	}

	/**
	 * @param _tsa_url_accv
	 *            The tsa_url_accv to set.
	 */
	public static void setTsa_url_accv(String _tsa_url_accv)
	{
		tsa_url_accv = _tsa_url_accv;
	}

	/**
	 * @return Returns the tsa_url_catcert.
	 */
	public static String getTsa_url_catcert()
	{
		return tsa_url_catcert;
	}

	/**
	 * @param _tsa_url_catcert
	 *            The tsa_url_catcert to set.
	 */
	public static void setTsa_url_catcert(String _tsa_url_catcert)
	{
		tsa_url_catcert = _tsa_url_catcert;
	}

	/**
	 * @return Returns the nombre_wsdl.
	 */
	public static String getNombre_wsdl()
	{
		return nombre_wsdl;
	}

	/**
	 * @param _nombre_wsdl The nombre_wsdl to set.
	 */
	public static void setNombre_wsdl(String _nombre_wsdl)
	{
		nombre_wsdl = _nombre_wsdl;
	}

	/**
	 * @return Returns the usuario.
	 */
	public static String getUsuario()
	{
		return usuario;
	}

	/**
	 * @param _usuario The usuario to set.
	 */
	public static void setUsuario(String _usuario)
	{
		usuario = _usuario;
	}

	/**
	 * @return Returns the password.
	 */
	public static String getPassword()
	{
		return password;
	}

	/**
	 * @param _password The password to set.
	 */
	public static void setPassword(String _password)
	{
		password = _password;
	}

	
	
	public static String getTsa_url_fnmt_local() {
		return tsa_url_fnmt_local;
	}

	public static void setTsa_url_fnmt_local(String tsa_url_fnmt_local) {
		Configuracion.tsa_url_fnmt_local = tsa_url_fnmt_local;
	}

}
