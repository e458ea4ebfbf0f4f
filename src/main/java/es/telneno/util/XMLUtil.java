package es.telneno.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilidades para tratar documentos XML recibidos como texto.
 */
public class XMLUtil
{
	/**
	 * Convierte un texto XML en un documento DOM.
	 *
	 * @param _xml     texto XML
	 * @param _charset juego de caracteres con el que se codifica el texto
	 * @return Document documento DOM (sin espacios de nombres: los elementos se buscan por su nombre cualificado)
	 */
	public static Document strToXml(String _xml, String _charset)
			throws ParserConfigurationException, SAXException, IOException
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(_xml.getBytes(_charset)));
	}

	/**
	 * Recorre el árbol bajo el nodo dado y añade a la lista, en orden de documento,
	 * los elementos con el nombre dado.
	 *
	 * @param _raiz    nodo desde el que se busca
	 * @param _nombre  nombre (cualificado) de los elementos buscados
	 * @param _nodos   lista donde se añaden los elementos encontrados
	 */
	public static void exploreElementById(Node _raiz, String _nombre, ArrayList<Node> _nodos)
	{
		NodeList hijos = _raiz.getChildNodes();
		for (int i = 0; i < hijos.getLength(); i++) {
			Node hijo = hijos.item(i);
			if (hijo.getNodeType() == Node.ELEMENT_NODE) {
				if (_nombre.equals(hijo.getNodeName())) {
					_nodos.add(hijo);
				}
				exploreElementById(hijo, _nombre, _nodos);
			}
		}
	}

	/**
	 * Devuelve el texto del primer elemento con el nombre cualificado dado.
	 *
	 * @param _xml   texto XML
	 * @param _qName nombre cualificado del elemento (p.e. "dss:CreationTime")
	 * @return String texto del elemento, o "" si no está o el XML no se puede leer
	 */
	public static String getNodoFromXMLString(String _xml, String _qName)
	{
		try {
			ArrayList<Node> nodos = new ArrayList<Node>();
			exploreElementById(strToXml(_xml, "UTF-8"), _qName, nodos);
			return nodos.isEmpty() ? "" : nodos.get(0).getTextContent();
		} catch (Exception ex) {
			return "";
		}
	}
}
