/*
 * Reads, as a SAX handler, the XML the validation platform returns for a simple certificate
 * validation. At document start it hands one holder object per element of interest to the base
 * handler through setObjeto. Each CAMPO that closes is matched by its ID against a label table
 * loaded once from validarcertificado.properties and copied into a DatosUsuario. At document end,
 * unless the server sent an error code, a result lacking the identifier its holder type needs is
 * rejected; callers parse first, then read the getters.
 */
package org.sydaza.afirmawss.pki.validarcertificado.xml;

import es.telneno.certificados.DatosUsuario;
import es.telneno.firma.properties.Prop;

import java.io.InputStream;
import java.util.Properties;

import org.sydaza.afirmawss.pki.xml.ManejadorXML;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Clase que procesa el xml que devuelve la plataforma tras una validación del
 * certificado (versión simple).
 * <p>
 * El xml tiene la forma:
 * <p>
 * <code> 
 * <?xml version="1.0" encoding="UTF-8"?> 
 * <VALIDACIONSIMPLE>
 * 	 <CODIGO_RESULTADO>111</CODIGO_RESULTADO> 
 * 	 <DESC_RESULTADO>Validación correcta.</DESC_RESULTADO> 
 * 	 <EXCEPCION>Excepcion del servidor.</EXCEPCION> 
 * 	 <CONTENIDO>
 * 	   <VALIDACIONESTADO>
 * 	    	<ESTADO>Valor de estado</ESTADO> 
 * 	    	<DESC_ESTADO>Valor de estado 
 * 	    		descriptivo</DESC_ESTADO>
 * 	    </VALIDACIONESTADO> 
 * 	    <INFOMETODOVERIFICACION>
 * 		    <ESTADO>estado</ESTADO> 
 * 		    <DESCESTADO>Descripcion</DESCESTADO> 
 * 		    <FECHAULTIMAACTUALIZACION>FECHA DE ULTIMA ACTUALIZACION</FECHAULTIMAACTUALIZACION> 
 * 	 		<URLSERVIDOR>URL DEL SERVIDOR></URLSERVIDOR> 
 *  		<EXCEPCION>TIPO DE EXCEPCION</EXCEPCION>
 *  		<PROTOCOLO> OCSP</PROTOCOLO> 
 *  		<TOKENOCSP></TOKENOCSP> 
 *  	</INFOMETODOVERIFICACION>
 *     <REQRESPUESTA>
 *     		<VALIDACION> 
 *     			<ESTADO>OK</ESTADO> 
 *     			<PROCESO>Validación del certificado</PROCESO>
 *     			<DETALLE>Detalle del proceso</DETALLE>
 *     			<CONCLUSION>El certificado no se ha podido verificar</CONCLUSION> 
 *     		</VALIDACION>
 *     </REQRESPUESTA> 
 * </VALIDACIONSIMPLE> 
 * </code>
 * <p>
 */

public class RespuestaCertificadoXML extends ManejadorXML {
	/**
	 * This class never resets these holders, so if one instance parses twice, values from the
	 * first parse stay visible in the second.
	 */
	ValidacionEstado validacion = new ValidacionEstado();
	ValidacionSimple validacionSimple = new ValidacionSimple();
	Campo campo = new Campo();
	static final String NODO_VALIDACION_SIMPLE = "VALIDACIONSIMPLE";
	static final String NODO_VALIDACION = "VALIDACIONESTADO";
	static final String NODO_INFO = "INFOMETODOVERIFICACION";
	static final String NODO_CAMPO = "CAMPO";
	static final String NODO_EXCEPCION = "EXCEPCION";
	DatosUsuario datosUsuario = new DatosUsuario();
	InfoMetodoVerificacion info = new InfoMetodoVerificacion();
	ExcepcionCertificado excepcion = new ExcepcionCertificado();
	String cSubject = "";
	/**
	 * Label table shared by all instances, mapping keys such as nif or email to the CAMPO
	 * identifiers the server sends; it is loaded on the first construction.
	 */
	static Properties oEtiquetas = null;

	/**
	 * If the resource is missing or unreadable, the error is only printed and an empty table is
	 * kept, so no CAMPO matches any label and every user field stays unset.
	 */
	public RespuestaCertificadoXML() {
		if (oEtiquetas == null) {
			Properties oCargadas = new Properties();
			InputStream oIN = Prop.class.getResourceAsStream("validarcertificado.properties");
			try {
				oCargadas.load(oIN);
				oIN.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Shared only once loaded, so another thread never sees a half-loaded table
			oEtiquetas = oCargadas;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Each holder is registered under the element name it mirrors, the same key endElement and
		// endDocument later use with hObjetos.
		setObjeto(NODO_VALIDACION_SIMPLE, validacionSimple);
		setObjeto(NODO_VALIDACION, validacion);
		setObjeto(NODO_CAMPO, campo);
		setObjeto(NODO_INFO, info);
		setObjeto(NODO_EXCEPCION, excepcion);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// The name is compared case-insensitively, so CAMPO and campo close the same way.
		if (qName.equalsIgnoreCase(NODO_CAMPO)) {
			Campo oCampo = (Campo) hObjetos.get(NODO_CAMPO);
			// The branches are tried in order and the first ID match wins; a key absent from the
			// table yields null, which equalsIgnoreCase treats as no match.
			if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("nif"))) {
				datosUsuario.setNif(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("nombre"))) {
				datosUsuario.setNombreSolo(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("pimer_apellido"))) {
				datosUsuario.setApellido1(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("segundo_apellido"))) {
				datosUsuario.setApellido2(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("cif")) || oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("nif_sello"))) {
				datosUsuario.setCif(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("clasificacion"))) {
				// A non-numeric value throws NumberFormatException, which escapes the parse
				// unchecked.
				datosUsuario.setTipo(Integer.parseInt(oCampo.getVALORCAMPO()));
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("nombre_apellidos")) || oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("nombre_sello"))) {
				datosUsuario.setNombre(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("asunto"))) {
				// The subject is kept only in cSubject, not in DatosUsuario.
				cSubject = oCampo.getVALORCAMPO();
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("emisor"))) {
				datosUsuario.setOrganizacionEmisora(oCampo.getVALORCAMPO());
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("entidad")) || oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("organizacion")) || oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("razonSocial"))) {
				// An empty value is skipped so it cannot overwrite an entity already set by an
				// earlier entidad, organizacion or razonSocial field.
				if (!"".equals(oCampo.getVALORCAMPO())) {
					datosUsuario.setEntidad(oCampo.getVALORCAMPO());
				}
			} else if (oCampo.getIDCAMPO().equalsIgnoreCase(oEtiquetas.getProperty("email"))) {
				datosUsuario.setEmail(oCampo.getVALORCAMPO());
			}
			// The same Campo serves every CAMPO element; clearing it keeps an ID or value from
			// carrying into a following element that lacks one.
			oCampo.setIDCAMPO("");
			oCampo.setVALORCAMPO("");
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		excepcion = (ExcepcionCertificado) hObjetos.get(NODO_EXCEPCION);
		// The identity check runs only when CODIGO_ERROR is null or empty; a response with an
		// error code skips it and reports through getExcepcionCertificado.
		if ((excepcion.getCODIGOERROR() == null || excepcion.getCODIGOERROR().equals(""))) {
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
			default:
				break;
			}

			// A natural person needs a NIF and a legal person a CIF; any other type passes. For
			// example, a clasificacion CAMPO giving the natural-person type plus a nif CAMPO with
			// an empty value ends the parse with the SAXException below.
			if (datosUsuario.getTipo() == DatosUsuario.TIPO_PERSONA_FISICA) {
				if (datosUsuario.getNif().equals("")) {
					throw new SAXException("ERROR al obtener los datos de identificación del certificado.");
				}
			} else if (datosUsuario.getTipo() == DatosUsuario.TIPO_PERSONA_JURIDICA && datosUsuario.getCif().equals("")) {
				throw new SAXException("ERROR al obtener los datos de identificación del certificado.");
			}
		}
		// Read back from hObjetos so the getters return the objects held under these names when
		// parsing ends.
		validacion = (ValidacionEstado) hObjetos.get(NODO_VALIDACION);
		info = (InfoMetodoVerificacion) hObjetos.get(NODO_INFO);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		// Recoverable parse errors are also turned into a thrown SAXException, so any error, not
		// only a fatal one, stops the parse.
		super.error(e);
		throw new SAXException("Error en el parseo del documento: " + e.toString());
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
		throw new SAXException("Error en la sintaxis del XML: " + e.toString());
	}

	private void procesarAsunto() {
	}

	public ValidacionEstado getValidacionEstado() {
		return validacion;
	}

	public InfoMetodoVerificacion getInfoMetodoVerificacion() {
		return info;
	}

	public ExcepcionCertificado getExcepcionCertificado() {
		return excepcion;
	}

	public DatosUsuario getDatosUsuario() {
		return datosUsuario;
	}
}
