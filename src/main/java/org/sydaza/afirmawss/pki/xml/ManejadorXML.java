/*
 * Tracks open registered elements with a stack of names. hFlags holds "1" or "0" per registered
 * name, and vClaves lists the open ones in opening order; its last entry picks the bean that
 * receives text and attributes. startElement records the element name and pushes a registered
 * name, characters turns text into setter calls, and endElement pops the name and stops text
 * delivery until the next start tag. Beans must be registered with setObjeto before their element
 * starts, and overrides must call the super methods so this state stays in step.
 */
package org.sydaza.afirmawss.pki.xml;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that maps XML onto beans. setObjeto registers a bean under an element name. While
 * that element is open, the text of each child element goes to the bean method "set" plus the
 * uppercased child name without underscores, called by reflection.
 */
public abstract class ManejadorXML extends DefaultHandler {

	/**
	 * Text of the latest chunk, possibly joined with the chunk before it.
	 */
	private String cValor = "";
	private Hashtable hAtributos = null;
	/**
	 * Uppercased name of the most recently started element, used to build setter names.
	 */
	private String nombreNodo = "";
	/**
	 * Element that received the previous chunk; it equals nombreNodo only while text continues
	 * inside one element.
	 */
	private String nombreNodoAnt = "";
	private boolean bMostrarMensajes = false;
	/**
	 * True from an end tag until the next start tag, so whitespace between elements never reaches
	 * a setter.
	 */
	boolean bEsFinal = false;

	/**
	 * Keys are uppercased registered names, and the value is "1" while that element is open.
	 */
	protected Hashtable hFlags = new Hashtable();
	protected Hashtable hObjetos = new Hashtable();
	/**
	 * Open registered elements, innermost last.
	 */
	protected Vector vClaves = new Vector();

	public ManejadorXML() {
		super();
	}

	/**
	 * The target bean comes from the innermost open registered element, while the method name
	 * comes from the element currently open. For example, text inside ESTADO within RESPUESTA
	 * calls setESTADO on the RESPUESTA bean.
	 */
	public void characters(char ch[], int start, int length)
			throws SAXException {
		String str = "";

		for (int i = 0; i < length; i++) {
			str += ch[start + i];
		}

		setValor(str);

		try {
			if (!bEsFinal) {
				String cClave = "";
				// With no registered element open, cClave stays empty and the text is only kept in
				// cValor.
				if (vClaves.size() > 0) {
					cClave = vClaves.lastElement() + "";
					cClave = cClave.toUpperCase();
				}
				if (!cClave.equals("")) {
					Object oClase = hObjetos.get(cClave);

					// Texto partido en varias llamadas: se concatena al valor ya asignado
					if (nombreNodo.equalsIgnoreCase(nombreNodoAnt))
						setValor(llamarMetodo(oClase, "get"
								+ getNombreNodo().toUpperCase().replace("_", ""), null)
								+ getValor());

					// Example: text "AB" then "C" for the same element; the second call reads "AB"
					// through the getter and sets "ABC". A missing setter is ignored. Underscores
					// of the element name are left out, as in CODIGO_ERROR -> setCODIGOERROR.
					llamarMetodo(oClase, "set" + getNombreNodo().toUpperCase().replace("_", ""),
							getValor());
				}
			}
		} catch (Exception ex) {
			throw new SAXException("Error al asignar valor");
		}

		// This is recorded even when the text was dropped, so a later chunk for the same element
		// still counts as a continuation.
		nombreNodoAnt = nombreNodo;
	}

	public void endDocument() throws SAXException {
		if (bMostrarMensajes)
			System.out.println("endDocument");
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (bMostrarMensajes)
			System.out.println("endElement " + qName);

		// Text that arrives before the next start tag belongs to no element.
		bEsFinal = true;
		// Closing a registered element pops it, which hands later text back to the enclosing
		// registered element, if there is one.
		if (hFlags.get(qName.toUpperCase()) != null)
			fijarFlag(qName, "0");
	}

	public void startDocument() throws SAXException {
		if (bMostrarMensajes)
			System.out.println("startDocument");
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (bMostrarMensajes)
			System.out.println("startElement" + uri + " " + localName + " "
					+ qName);

		Hashtable hDat = null;

		// Attributes of any element go to the innermost open registered bean as "set" plus the
		// uppercased attribute name. Unlike child text, underscores are kept here.
		if (attributes.getLength() > 0) {
			hDat = new Hashtable();

			// A registered element with attributes is pushed before its attributes are applied, so
			// they land on its own bean.
			if (hFlags.get(qName.toUpperCase()) != null)
				fijarFlag(qName.toUpperCase(), "1");

			Object oClase;
			for (int i = 0; i < attributes.getLength(); i++) {
				hDat.put(attributes.getQName(i).toUpperCase(), attributes
						.getValue(i));

				if (vClaves.size() > 0) {
					oClase = hObjetos.get(vClaves.lastElement() + "");
					llamarMetodo(oClase, "set"
							+ attributes.getQName(i).toUpperCase(),
							attributes.getValue(i));
				}

				if (bMostrarMensajes)
					System.out.println("Atributo " + attributes.getQName(i)
							+ " valor: " + attributes.getValue(i));
			}
		}

		// hAtributos is null for an element without attributes.
		setAtributos(hDat);
		setNombreNodo(qName.toUpperCase());
		// A new element never continues the text of the previous one
		nombreNodoAnt = "";
		bEsFinal = false;

		// An element with attributes was already opened above
		if (hFlags.get(qName.toUpperCase()) != null && attributes.getLength() == 0)
			fijarFlag(qName.toUpperCase(), "1");
	}

	/**
	 * Recoverable parse errors are only printed; a subclass that must stop overrides this.
	 */
	public void error(SAXParseException exception) throws SAXException {
		System.out.println("error" + exception.toString());
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		System.out.println("fatalError,  *********** ERROR DE SINTAXIS *********"
						+ exception.toString());
	}

	public void warning(SAXParseException exception) throws SAXException {
		if (bMostrarMensajes)
			System.out.println("SAXParseException");
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
		if (bMostrarMensajes)
			System.out.println("<?" + target + " " + data + "?>");
	}

	public void setAtributos(Hashtable hDat) {
		hAtributos = hDat;
	}

	public Hashtable getAtributos() {
		return hAtributos;
	}

	public void setValor(String cVal) {
		cValor = cVal;
	}

	public String getValor() {
		return cValor;
	}

	public void setNombreNodo(String cNombre) {
		nombreNodo = cNombre.toUpperCase();
	}

	public String getNombreNodo() {
		return nombreNodo.toUpperCase();
	}

	/**
	 * Throws NoSuchElementException from Vector.lastElement when no registered element is open.
	 */
	public String getClave() {
		return (String) vClaves.lastElement();
	}

	/**
	 * Finds only methods declared on the bean's own class. With a null valor it calls a method
	 * with no parameters, otherwise one with a single String parameter. Any failure, including a
	 * null bean or a missing method, returns null. Example: llamarMetodo(bean, "getESTADO", null)
	 * invokes getESTADO().
	 */
	public Object llamarMetodo(Object oClase, String cNombreMetodo, Object valor) {
		Object returnValue = null;

		try {
			Class[] param = new Class[1];

			// A null parameter array makes getDeclaredMethod look for the no-argument form.
			if (valor == null)
				param = null;
			else
				param[0] = String.class;

			Method m = (oClase.getClass()).getDeclaredMethod(cNombreMetodo,
					param);

			Object[] oValor = new Object[1];

			if (valor == null)
				oValor = null;
			else
				oValor[0] = valor;

			returnValue = m.invoke(oClase, oValor);

		} catch (Exception ex) {
			if (bMostrarMensajes)
				System.out.println("ERROR al invocar al m\u00e9todo " + cNombreMetodo);
			returnValue = null;
		}
		return returnValue;
	}

	/**
	 * Unregistered names are ignored. "1" pushes the uppercased name; any other value removes its
	 * first occurrence from vClaves.
	 */
	private void fijarFlag(String key, String value) {
		if (hFlags.get(key.toUpperCase()) != null) {
			hFlags.put(key.toUpperCase(), value);

			if (value.equals("1"))
				vClaves.addElement(key.toUpperCase());
			else
				vClaves.removeElement(key.toUpperCase());
		}
	}

	/**
	 * Registers or replaces a bean and marks its element as closed. Hashtable throws
	 * NullPointerException for a null bean.
	 */
	public void setObjeto(String cId_nodo, Object oNodo) {
		hFlags.put(cId_nodo.toUpperCase(), "0");
		hObjetos.put(cId_nodo.toUpperCase(), oNodo);
	}

}
