/*
 * SAX handler that turns a certificate-information reply into a DatosUsuario. At startDocument it
 * registers its Campo and ExcepcionInfo objects with the ManejadorXML base through setObjeto, and
 * later reads them back from hObjetos. Each time a CAMPO element closes, endElement matches its
 * identifier against labels from obtenerinfo.properties and copies the value into the matching
 * user field. At endDocument, when no error code is present, a natural person without a NIF or a
 * legal person without a CIF makes the parse fail. Callers read the results through
 * getDatosUsuario and getExcepcion.
 */
package org.sydaza.afirmawss.pki.obtenerinfo.xml;

import es.telneno.certificados.DatosUsuario;
import es.telneno.firma.properties.Prop;

import java.io.InputStream;
import java.util.Properties;

import org.sydaza.afirmawss.pki.xml.ManejadorXML;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RespuestaInfoXML extends ManejadorXML {

	Campo campo = new Campo();
	
	static final String NODO_CAMPO = "CAMPO";
	static final String NODO_EXCEPCION = "EXCEPCION";
	
	DatosUsuario datosUsuario = new DatosUsuario();
	ExcepcionInfo excepcion = new ExcepcionInfo();
	
	String cSubject = "";
	
	
	static String separador = System.getProperty("file.separator");

	/**
	 * Label table shared by all instances; the first constructor that finds it null loads it.
	 */
	static Properties oEtiquetas = null;
	
	public RespuestaInfoXML() {
		
		if (oEtiquetas == null) {
			Properties oCargadas = new Properties();
			try {
				// Looked up relative to Prop's package. A missing resource makes load throw, and
				// the catch leaves the table empty. Every getProperty then returns null,
				// equalsIgnoreCase(null) is false, and so every CAMPO is ignored.
				InputStream oIN = Prop.class.getResourceAsStream("obtenerinfo.properties");
				oCargadas.load(oIN);
				oIN.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Shared only once loaded, so another thread never sees a half-loaded table
			oEtiquetas = oCargadas;
		}
		
	}
	
	public void startDocument() throws org.xml.sax.SAXException {

		super.startDocument();
		
		// Redone at each document start, so the base class maps the CAMPO and EXCEPCION nodes to
		// these objects.
		setObjeto(NODO_CAMPO, campo);
		setObjeto(NODO_EXCEPCION, excepcion);
	}

	public void endElement(java.lang.String namespaceURI,
			java.lang.String localName, java.lang.String qualifiedName)
			throws org.xml.sax.SAXException {

		super.endElement(namespaceURI, localName, qualifiedName);
		
		
		// Element names are compared case-insensitively. Identifiers are tested in order, the
		// first matching label wins, and unknown identifiers are dropped.
		if (qualifiedName.equalsIgnoreCase(NODO_CAMPO)) {			
			Campo oCampo = (Campo) hObjetos.get(NODO_CAMPO);
			if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("nif"))) {
				datosUsuario.setNif(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("nombre"))) {
				datosUsuario.setNombreSolo(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("pimer_apellido"))) {
				datosUsuario.setApellido1(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("segundo_apellido"))) {
				datosUsuario.setApellido2(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("cif"))) {
				datosUsuario.setCif(oCampo.getVALORCAMPO());
			}else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("clasificacion"))) {
				// A non-numeric classification value throws NumberFormatException out of the
				// handler and ends the parse.
				datosUsuario.setTipo(Integer.parseInt(oCampo.getVALORCAMPO()));
			}
			else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("nombre_apellidos"))) {
				datosUsuario.setNombre(oCampo.getVALORCAMPO());
			}
			else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("asunto"))) {
				// The subject text goes into cSubject, not into DatosUsuario.
				cSubject = oCampo.getVALORCAMPO();
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("emisor"))) {
				datosUsuario.setOrganizacionEmisora(oCampo.getVALORCAMPO());
			}
		}
	}

	public void endDocument() throws org.xml.sax.SAXException {

		super.endDocument();
		
		
		// Replaces the field with the object registered under EXCEPCION, which is what
		// getExcepcion returns after parsing.
		excepcion = (ExcepcionInfo) hObjetos.get(NODO_EXCEPCION);
		
		// An empty or null code means the reply carries data, so identity is checked. Otherwise
		// the error details are left for the caller through getExcepcion.
		if ( excepcion.getCODIGOERROR() == null ||  excepcion.getCODIGOERROR().equals("")) { 
			 	
			// tipo 0: persona fisica, tipo 1: persona juridica
			switch (datosUsuario.getTipo()) {
				case DatosUsuario.TIPO_PERSONA_FISICA:
					if (datosUsuario.getNif().equals("")) {
						procesarAsunto();
					}
					break;	
				case DatosUsuario.TIPO_PERSONA_JURIDICA:
					if (datosUsuario.getCif().equals("")) {
						procesarAsunto();
					}
					break;	
			}
			
			// For example, a natural-person type whose NIF is still empty after procesarAsunto
			// throws here. Types other than these two are not checked.
			if (datosUsuario.getTipo() == DatosUsuario.TIPO_PERSONA_FISICA) {
				if (datosUsuario.getNif().equals("")) {
					throw new SAXException("ERROR al obtener los datos de identificación del certificado.");
				}
			} else if (datosUsuario.getTipo() == DatosUsuario.TIPO_PERSONA_JURIDICA) {
				if (datosUsuario.getCif().equals("")) {
					throw new SAXException("ERROR al obtener los datos de identificación del certificado.");
				}
			}	
			
			
		}
	
	}

	public void startElement(java.lang.String namespaceURI,
			java.lang.String localName, java.lang.String qualifiedName,
			Attributes attributes) throws org.xml.sax.SAXException {

		super.startElement(namespaceURI, localName, qualifiedName, attributes);

	}

	/**
	 * Escalates recoverable parse errors into a SAXException, which stops the parse.
	 */
	public void error(SAXParseException e) throws SAXException {
		super.error(e);
		throw new SAXException("Error en el parseo del documento: "
				+ e.toString());
	}

	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
		throw new SAXException("Error en la sintaxis del XML: " + e.toString());
	}
	
	private void procesarAsunto() {
	}
	
	/**
	 * Filled during parsing, so read it only after the parse has finished.
	 */
	public DatosUsuario getDatosUsuario() {
		return datosUsuario;
 	}

	public ExcepcionInfo getExcepcion() {
		return excepcion;
	}
	
}
