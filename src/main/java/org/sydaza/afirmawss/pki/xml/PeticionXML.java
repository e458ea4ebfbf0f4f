/*
 * Builds the XML request strings for the validation service. Each static builder concatenates the
 * same ISO-8859-1 prolog and mensajeEntrada root, a peticion name, versionMsg 1.0 and a parametros
 * block. That block carries the application id from Configuracion plus the data. Binary input is
 * Base64-encoded by one shared encoder, and formatoFirma is entity-escaped. Every other value is
 * inserted as given. modoValidacion for certificate validation depends on
 * Init.getComprobarRevocacion.
 */
package org.sydaza.afirmawss.pki.xml;

import es.telneno.firma.Init;

import org.sydaza.afirmawss.pki.certificados.Configuracion;

import sun.misc.BASE64Encoder;

public class PeticionXML {

	private static final String SALTO_LINEA = "\r\n";
	private static final String FORMATO = "CMS";
	private boolean bValidarCertificado = false;
	private boolean bValidarFirma = false;
	/**
	 * One encoder is shared by all builders, and its output goes into the element text unchanged.
	 */
	private static BASE64Encoder base64Encoder = new BASE64Encoder();

	public PeticionXML() {
		super();
	}

	/**
	 * Requests certificate information. Here the certificate comes before idAplicacion, unlike in
	 * the validation request.
	 */
	public static String getPeticionObtenerInfo(byte[] _certificado) {

		String xml = "";

		xml = "<?"
				+ "xml version=\"1.0\" encoding=\"ISO-8859-1\""
				+ "?>"
				+ SALTO_LINEA
				+ "<mensajeEntrada xmlns=\"http://afirmaws/ws/validacion\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:SchemaLocation=\"http://203.0.113.2/afirmaws/xsd/mvalidacion/ws.xsd\">"
				+ SALTO_LINEA;

		xml += "<peticion>ObtenerInfoCertificado</peticion>" + SALTO_LINEA;
		xml += "<versionMsg>1.0</versionMsg>" + SALTO_LINEA + "<parametros>"
				+ SALTO_LINEA;
		xml += "<certificado>" + base64Encoder.encode(_certificado)
				+ "</certificado>" + SALTO_LINEA;
		xml += "<idAplicacion>" + Configuracion.getID_APLICACION()
				+ "</idAplicacion>" + SALTO_LINEA;
		xml += "</parametros>" + SALTO_LINEA;
		xml += "</mensajeEntrada>";

		return xml;
	}

	/**
	 * Sends mode 1 when revocation checking is configured and 0 otherwise;
	 * getPeticionValidarSimple always sends 0.
	 */
	public static String getPeticionValidarCertificado(byte[] _certificado) {
		if (Init.getComprobarRevocacion())
			return getPeticionValidarCertificado(_certificado, 1);
		else
			return getPeticionValidarCertificado(_certificado, 0);
	}

	public static String getPeticionValidarSimple(byte[] _certificado){
		return getPeticionValidarCertificado(_certificado, 0);
	}
		
	/**
	 * modoValidacion, obtenerInfo and certificado follow each other without line breaks, and
	 * obtenerInfo is always true.
	 */
	private static String getPeticionValidarCertificado(byte[] _certificado,
			int _opcion) {

		String xml = "<?"
				+ "xml version=\"1.0\" encoding=\"ISO-8859-1\""
				+ "?>"
				+ SALTO_LINEA
				+ "<mensajeEntrada xmlns=\"http://afirmaws/ws/validacion\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:SchemaLocation=\"http://203.0.113.2/afirmaws/xsd/mvalidacion/ws.xsd\">"
				+ SALTO_LINEA;

		xml += "<peticion>ValidarCertificado</peticion>" + SALTO_LINEA;
		xml += "<versionMsg>1.0</versionMsg>" + SALTO_LINEA
				+ "<parametros>" + SALTO_LINEA;
		xml += "<idAplicacion>" + Configuracion.getID_APLICACION()
				+ "</idAplicacion>" + SALTO_LINEA;
		// _opcion is written as a decimal number, so 1 gives <modoValidacion>1</modoValidacion>.
		xml += "<modoValidacion>" + _opcion + "</modoValidacion>";
		xml += "<obtenerInfo>true</obtenerInfo>";
		xml += "<certificado>" + base64Encoder.encode(_certificado)
				+ "</certificado>" + SALTO_LINEA;
		xml += "</parametros>" + SALTO_LINEA;
		xml += "</mensajeEntrada>";

		return xml;
	}


	/**
	 * Sends the signature with format CMS, so the call equals getPeticionValidarFirma("CMS", sig,
	 * data).
	 */
	public static String getPeticionValidarFirma(byte[] _dato_firmado,
			byte[] _dato_a_firmar) {
		return getPeticionValidarFirma(FORMATO, _dato_firmado, _dato_a_firmar);
	}

	/**
	 * The raw signature bytes are Base64-encoded into firmaElectronica.
	 */
	public static String getPeticionValidarFirma(String _formato,
			byte[] _dato_firmado, byte[] _dato_a_firmar) {

		String xml = "";

		xml = "<?"
				+ "xml version=\"1.0\" encoding=\"ISO-8859-1\""
				+ "?>"
				+ SALTO_LINEA
				+ "<mensajeEntrada xmlns=\"http://afirmaws/ws/validacion\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:SchemaLocation=\"http://203.0.113.2/afirmaws/xsd/mvalidacion/ws.xsd\">"
				+ SALTO_LINEA;

		xml += "<peticion>ValidarFirma</peticion>" + SALTO_LINEA;
		xml += "<versionMsg>1.0</versionMsg>" + SALTO_LINEA
				+ "<parametros>" + SALTO_LINEA;
		xml += "<idAplicacion>" + Configuracion.getID_APLICACION()
				+ "</idAplicacion>" + SALTO_LINEA;
		xml += "<firmaElectronica>"
				+ base64Encoder.encode(_dato_firmado) 
				+ "</firmaElectronica>" + SALTO_LINEA;
		// A null format gives escaparXML null, and string concatenation writes it as the text
		// "null".
		xml += "<formatoFirma>" + escaparXML(_formato) + "</formatoFirma>" + SALTO_LINEA;
		xml += "</parametros>" + SALTO_LINEA;
		xml += "</mensajeEntrada>";

		return xml;
	}

	/**
	 * The signature arrives already as text and is inserted without encoding or escaping, so the
	 * caller must supply Base64 or other XML-safe content.
	 */
	public static String getPeticionValidarFirma(String _formato,
			String _dato_firmado, byte[] _dato_a_firmar) {

		String xml = "";

		xml = "<?"
				+ "xml version=\"1.0\" encoding=\"ISO-8859-1\""
				+ "?>"
				+ SALTO_LINEA
				+ "<mensajeEntrada xmlns=\"http://afirmaws/ws/validacion\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:SchemaLocation=\"http://203.0.113.2/afirmaws/xsd/mvalidacion/ws.xsd\">"
				+ SALTO_LINEA;

		xml += "<peticion>ValidarFirma</peticion>" + SALTO_LINEA;
		xml += "<versionMsg>1.0</versionMsg>" + SALTO_LINEA
				+ "<parametros>" + SALTO_LINEA;
		xml += "<idAplicacion>" + Configuracion.getID_APLICACION()
				+ "</idAplicacion>" + SALTO_LINEA;
		xml += "<firmaElectronica>" + _dato_firmado + "</firmaElectronica>"
				+ SALTO_LINEA;
		xml += "<formatoFirma>" + escaparXML(_formato) + "</formatoFirma>" + SALTO_LINEA;
		xml += "</parametros>" + SALTO_LINEA;
		xml += "</mensajeEntrada>";

		return xml;
	}

	// Escapa los caracteres especiales de XML en un valor de texto
	private static String escaparXML(String valor) {
		// A null value passes through as null.
		if (valor == null)
			return null;
		// "&" is replaced first so later entities are not escaped twice: "<" becomes "&lt;", not
		// "&amp;lt;".
		return valor.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
