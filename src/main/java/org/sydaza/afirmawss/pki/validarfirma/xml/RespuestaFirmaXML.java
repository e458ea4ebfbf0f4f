/*
 * Parses a validation reply with SAX into beans the caller passes in. startDocument registers the
 * exception, a fresh Firmante and the validation bean under EXCEPCION, FIRMANTE and RESPUESTA. The
 * base class then fills whichever of these elements is open. Each closing FIRMANTE appends the
 * current Firmante to the caller's Vector.
 */
package org.sydaza.afirmawss.pki.validarfirma.xml;

import java.util.Vector;

import org.sydaza.afirmawss.pki.xml.ManejadorXML;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class RespuestaFirmaXML extends ManejadorXML {
	Firmante firmante = new Firmante();
	ExcepcionFirma excepcion = null;
	ValidacionFirma validacion = new ValidacionFirma();
	static final String NODO_EXCEPCION = "EXCEPCION";
	static final String NODO_FIRMANTE = "FIRMANTE";
	static final String NODO_VALIDACION = "RESPUESTA";
	Vector vFirmantes = null;

	/**
	 * All three arguments must be non-null: startDocument stores them in a Hashtable, which throws
	 * on null values, and the Vector is written to at each closing FIRMANTE.
	 */
	public RespuestaFirmaXML(Vector _vFirmantes, ExcepcionFirma _excepcion,
			ValidacionFirma _validacion) {

		super();

		vFirmantes = _vFirmantes;
		excepcion = _excepcion;
		validacion = _validacion;

	}

	public void startDocument() throws SAXException {
		super.startDocument();

		setObjeto(NODO_EXCEPCION, excepcion);
		setObjeto(NODO_FIRMANTE, firmante);
		setObjeto(NODO_VALIDACION, validacion);

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (qName.equalsIgnoreCase(NODO_FIRMANTE)) {
			vFirmantes.addElement(hObjetos.get(NODO_FIRMANTE));

			// Cada firmante se rellena en un objeto nuevo
			firmante = new Firmante();
			// Without a new registration, the next signer's text would overwrite the Firmante
			// already stored in the Vector.
			setObjeto(NODO_FIRMANTE, firmante);
		}

	}

	public void endDocument() throws SAXException {

		super.endDocument();


		ValidacionFirma oRes = (ValidacionFirma) hObjetos
				.get(NODO_VALIDACION);
		ExcepcionFirma oEx = (ExcepcionFirma) hObjetos
				.get(NODO_EXCEPCION);

	}

	public void startElement(String uri, String localName, String qName,
			Attributes Attributes) throws SAXException {
		super.startElement(uri, localName, qName, Attributes);
	}

	/**
	 * Unlike the base class, which only prints, this stops the parse.
	 */
	public void error(SAXParseException exception) throws SAXException {
		super.error(exception);
		throw new SAXException("Error en el parseo del documento: "
				+ exception.toString());
	}

	/**
	 * A syntax error also ends the parse with an exception.
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		super.fatalError(exception);
		throw new SAXException("Error en la sintaxis del XML: "
				+ exception.toString());
	}

	private void procesarAsunto() {
	}

}
