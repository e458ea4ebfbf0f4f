/*
 * Holds the API's configuration as static fields, filled once by a static initializer that loads
 * afirmawss.properties from beside Prop on the classpath and passes each key to its setter.
 * Callers read the values through the static getters; getInstance returns one shared instance that
 * has no state of its own. Any setter can overwrite a loaded value later. claseFirmadora is not
 * read from the file and changes only through setClaseFirmadora.
 */
package org.sydaza.afirmawss.pki.certificados;

import es.telneno.firma.properties.Prop;

import java.util.Properties;

/**
 * <b>Clase Configuracion donde se cogeran y almacenaran las constantes de configuración del api</b>
 * </p>
 */

public class Configuracion {

	private static String URLValidarCertificado = "";
	private static String URLValidarFirma = "";
	private static String URLObtenerInfoCertificado = "";
	private static boolean revocacion = false;
	private static String claseFirmadora = "";
	private static String ID_APLICACION = "";
	private static int TIME_OUT = 0;
	
    private static Configuracion _instance = new Configuracion();

    // Carga la configuración desde el fichero afirmawss.properties
    static {
    	
		Properties oProp = new Properties();
    	try {
    	// If loading fails, the exception is only printed and oProp stays empty, so every lookup
    	// below returns null.
    	oProp.load(Prop.class.getResourceAsStream("afirmawss.properties"));
    	}
    	catch (Exception ex) {
        	ex.printStackTrace();	
    	}
    	
    	// getProperty returns null for a missing key, so each setter then stores null in place of
    	// the "" default.
    	setURLValidarCertificado(oProp.getProperty("url.validarCertificado"));
    	setURLValidarFirma(oProp.getProperty("url.validarFirma"));
    	setURLObtenerInfoCertificado(oProp.getProperty("url.obtenerInfo"));
    	setComprobarRevocacion(oProp.getProperty("revocacion"));
    	setID_APLICACION(oProp.getProperty("aplicacion"));
    	// A missing or non-numeric time_out makes parseInt throw, and class initialization fails.
    	setTimeOut(Integer.parseInt(oProp.getProperty("time_out")));
    	
    }

    protected static Configuracion getInstance() {
        return _instance;
    }
	
    public static String getClaseFirmadora() {
    	return claseFirmadora;
    }


	//Getters y setters
    public static String getURLValidarCertificado() {
		return URLValidarCertificado;
	}

    public static String getURLValidarFirma() {
		return URLValidarFirma;
	}

      
    public static void setClaseFirmadora(String valor) {
    	claseFirmadora = valor;
    }

    public static void setURLValidarCertificado(String valor) {
    	URLValidarCertificado = valor;
    }

    public static void setURLValidarFirma(String valor) {
    	URLValidarFirma = valor;
    }

	public static void setURLObtenerInfoCertificado(String uRLObtenerInfoCertificado) {
		URLObtenerInfoCertificado = uRLObtenerInfoCertificado;
	}

	public static String getURLObtenerInfoCertificado() {
		return URLObtenerInfoCertificado;
	}

	public static void setComprobarRevocacion(String valor) {
		// Only "S" or "s" enables the revocation check. Null, "N" or any other value gives false.
		if (valor!=null && valor.equalsIgnoreCase("S"))
			revocacion=true;
		else
			revocacion=false;
	}
	public static boolean getComprobarRevocacion() {
		return revocacion;
	}

	public static String getID_APLICACION() {
		return ID_APLICACION;
	}

	public static void setID_APLICACION(String id_aplicacion) {
		ID_APLICACION = id_aplicacion;
	}
	public static void setTimeOut(int _time_out) {
		TIME_OUT = _time_out;
	}

	public static int getTimeOut() {
		return TIME_OUT;
	}
    
}
