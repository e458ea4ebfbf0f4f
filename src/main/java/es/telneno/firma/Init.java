package es.telneno.firma;

import es.telneno.certificados.Configuracion;
import es.telneno.firma.properties.Prop;

import java.util.Properties;

/**
 * Esta clase inicializa Properties leidos de los ficheros firma.properties,
 * afirmawss.properties y fnmt.properties
 */
public class Init {

	private static String claseFirmadora = "";
	private static boolean _ACTactivo = false;
	private static boolean mirarRevocacion = false;
	private static String claseTSA = "";
	static Properties oProp = new Properties();
	static Properties afirmawss = new Properties();
	static Properties fnmtProp = new Properties();

	/**
	 * Inicializa los Properties leidos desde los ficheros de propiedades y guarda
	 * los nombres de la clase firmadora y de la clase que realiza el
	 * TimeStamp
	 */
	static {
		try {

			oProp.load(Prop.class.getResourceAsStream("firma.properties"));
			afirmawss.load(Prop.class.getResourceAsStream("afirmawss.properties"));
            fnmtProp.load(Prop.class.getResourceAsStream("fnmt.properties"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setClaseFirmadora(oProp.getProperty("firma.implementacion"));
		setClaseTSA(oProp.getProperty("tsa.implementacion"));
		setACTActivo(oProp.getProperty("firma.ACTActivo").equals("true"));
		setComprobarRevocacion(afirmawss.getProperty("revocacion").equals("S"));
        setUsarCacheFNMT(fnmtProp.getProperty("usarCacheFNMT").equals("true"));

	}

	public Init() {
	}

	public static String getClaseFirmadora() {
		return claseFirmadora;
	}

	public static void setClaseFirmadora(String _claseFirmadora) {
		claseFirmadora = _claseFirmadora;
	}

	public static boolean getACTActivo() {
		return _ACTactivo;
	}

	public static void setACTActivo(boolean _ACTactivo) {
		Init._ACTactivo = _ACTactivo;
	}

	public static boolean getComprobarRevocacion() {
		return mirarRevocacion;
	}

	public static void setComprobarRevocacion(boolean _comprobarRevocacion) {
		Init.mirarRevocacion = _comprobarRevocacion;
	}

	/**
	 * @return String
	 */
	public static String getClaseTSA() {
		return claseTSA;
	}

	/**
	 * @param _claseTSA
	 *            String
	 */
	public static void setClaseTSA(String _claseTSA) {
		claseTSA = _claseTSA;
	}

	/**
	 * Establece si se usa caché para la validación de los certificados de
	 * firma validados por la FNMT
	 *
	 * @param _usarCacheFNMT boolean
	 */
	public static void setUsarCacheFNMT(boolean _usarCacheFNMT) {
		Configuracion.usarCacheFNMT = _usarCacheFNMT;
	}

	/**
	 * Devuelve si se usa o no caché para la validación de los certificados de
	 * firma validados por la FNMT
	 *
	 * @return boolean
	 */
	public static boolean getUsarCacheFNMT() {
		return Configuracion.usarCacheFNMT;
	}

}
