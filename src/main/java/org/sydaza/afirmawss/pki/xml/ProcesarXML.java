/*
 * Parses an XML string with a SAX parser built from the Xerces factory and sends every parse event
 * to the caller's ManejadorXML. The two flags set validation and namespace awareness.
 */
package org.sydaza.afirmawss.pki.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProcesarXML
{
	public static void analizarXML(String fich, ManejadorXML manejador, boolean bValidar, boolean bSpaceNames) throws SAXException
	{
		try
		{
			SAXParserFactoryImpl oFactoria = new SAXParserFactoryImpl();
			oFactoria.setValidating(bValidar);
			oFactoria.setNamespaceAware(bSpaceNames);
			// No se resuelven entidades externas de la respuesta
			oFactoria.setFeature("http://xml.org/sax/features/external-general-entities", false);
			oFactoria.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser oParser = oFactoria.newSAXParser();

			StringReader oIN = new StringReader(fich);
			oParser.parse(new InputSource(oIN), manejador);
		}catch(Exception ex)
		{
			// Every failure becomes a new SAXException whose message appends the original's
			// toString() text. This includes parser setup errors and exceptions thrown by the
			// handler.
			throw new SAXException("Se ha producido un error en el parseo de la respuesta del WS: " + ex.toString());
		}
	}
}
