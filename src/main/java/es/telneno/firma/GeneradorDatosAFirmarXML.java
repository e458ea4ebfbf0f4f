package es.telneno.firma;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Clase encargada de generar de forma automática los datos a firmar en base a unos fragmentos xml introducidos.
 * Se incluye el campo mimeType y descripcion.
 * A firmar:
 * <datos>
 * <contenido mime_type=\"mime_type_XXX\" descripcion=\"descripcion delo contenido\">
 * datos interesantes 1
 * </contenido>
 * <contenido mime_type=\"mime_type_YYY\" descripcion=\"descripcion delo contenido\">
 * datos interesantes 2
 * </contenido>
 * </datos>
 */
public class GeneradorDatosAFirmarXML implements Serializable {
	/**
	 * Vector con todos los fragmentos xml firmables
	 */
	private Vector<ElementoFirmableXML> elementosFirmablesXML = new Vector<ElementoFirmableXML>();

	private ElementoFirmableImplXML elementoFirmable = new ElementoFirmableImplXML();

	public static final String ROOT_DATOS_XML = "datos";

	public static final String ROOT_CONTENIDO = "contenido";

	public static final String ATR_DESCRIPCION = "descripcion";

	public static final String ATR_MIME_TYPE = "mime_tipe";

	public static final String TAB = "  ";

	public static final String SALTO_LINEA = "\r\n";

	private String id_nodo_datos = "";

	public GeneradorDatosAFirmarXML() {
	}

	/**
	 * No procesa los parámetros; los contenidos se añaden con anadir.
	 *
	 * @param _campoFirma XMLInfo
	 * @param _request    Request
	 * @throws ExcepcionCriptografica
	 * @throws IOException
	 */
	public GeneradorDatosAFirmarXML(String _campoFirma,
			HttpServletRequest _request) throws ExcepcionCriptografica,
			IOException {
	}

	/**
	 * Añade a los contenidos un objeto que implemente ElementoFirmableXML
	 *
	 * @param _elemento ElementoFirmableXML
	 * @throws IOException
	 */
	public void anadir(ElementoFirmableXML _elemento) throws IOException {
		this.elementosFirmablesXML.add(_elemento);
	}

	public String getDatosAFirmar() {
		StringBuffer oBuff = new StringBuffer();
		if (this.elementosFirmablesXML != null) {
			int nElementos = this.elementosFirmablesXML.size();
			if (nElementos > 0) {
				oBuff.append("<" + ROOT_DATOS_XML);
				if (!"".equals(getId_nodo_datos())) {
					oBuff.append(" id='".concat(getId_nodo_datos()).concat(
							"' "));
				}
				oBuff.append(">" + GeneradorDatosAFirmarXML.SALTO_LINEA);
				for (int i = 0; i < this.elementosFirmablesXML.size(); i++) {
					ElementoFirmableXML miElementoXML = elementosFirmablesXML
							.elementAt(i);
					oBuff.append("<" + ROOT_CONTENIDO);
					if (!miElementoXML.getMimeType().equals("")) {
						oBuff.append(" mime_type=\""
								+ miElementoXML.getMimeType()
								+ "\"");
					}
					if (!miElementoXML.getDescripcion().equals("")) {
						oBuff.append(" " + ATR_DESCRIPCION + "=\""
								+ miElementoXML.getDescripcion() + "\"");
					}
					oBuff.append(">" + GeneradorDatosAFirmarXML.SALTO_LINEA);
					oBuff.append(miElementoXML.getDatosAfirmar());
					oBuff.append("</" + ROOT_CONTENIDO + ">"
							+ GeneradorDatosAFirmarXML.SALTO_LINEA);
				}
				oBuff.append("</" + ROOT_DATOS_XML + ">");
			}
		}
		return oBuff.toString();
	}

	protected class ElementoFirmableImplXML implements ElementoFirmable {
		StringBuffer buffer;
		Vector<ElementoFirmableXML> elementosFirmables = new Vector<ElementoFirmableXML>();

		public ElementoFirmableImplXML() {
			this.buffer = new StringBuffer();
		}

		/**
		 * @return String
		 */
		@Override
		public String getDatosAFirmar() {
			return this.buffer.toString();
		}

		public void setContenidos(
				Vector<ElementoFirmableXML> _elementosFirmables) {
			elementosFirmables = _elementosFirmables;
		}
	}

	public String getId_nodo_datos() {
		return id_nodo_datos;
	}

	public void setId_nodo_datos(String _id_nodo_datos) {
		this.id_nodo_datos = _id_nodo_datos;
	}
}
