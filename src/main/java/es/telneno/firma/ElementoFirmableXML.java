/*
 * Holds content to be signed as Base64 text, plus a type code and a MIME type that are kept in
 * step. The type code indexes a parallel MIME table, and setting a MIME type looks up its index,
 * falling back to the unknown type. The content setters reject null, and the string and byte
 * setters encode through StreamUtil.
 */
package es.telneno.firma;

import es.telneno.util.StreamUtil;

/**
 * Elemento firmable con su tipo, tipo MIME y contenido en base64
 *
 */
public class ElementoFirmableXML {

	public static int tipo_UNKNOWN = -1;
	public static String mime_type_UNKNOWN = "application/octet-stream";

	public static int tipo_PDF = 0;
    public static int tipo_WORD = 1;
    public static int tipo_RTF = 2;
    public static int tipo_OPEN_OFFICE = 3;
    public static int tipo_TEXTO = 4;
    public static int tipo_FACTURAE = 5;
    public static int tipo_HTML = 6;
    public static int tipo_IMAGEN_JPG = 7;
    public static int tipo_IMAGEN_GIF = 8;
    public static int tipo_IMAGEN_BMP = 9;
    public static int tipo_IMAGEN_TIF = 10;
    public static int tipo_IMAGEN_PNG = 11;
    public static int tipo_XML = 12;
    
    /**
     * Each position matches a tipo_ constant. For example, tipo_FACTURAE (5) maps to
     * application/xml and tipo_XML (12) maps to text/xml.
     */
    private String[] mime_types = {"application/pdf","application/msword","application/rtf",
    		"application/vnd.oasis.opendocument.text","text/plain","application/xml","text/html",
    		"image/jpeg","image/gif","image/bmp","image/tiff","image/png","text/xml"};
    

    int tipo_elemento = ElementoFirmableXML.tipo_TEXTO;
    String mime_type = mime_types[tipo_TEXTO];
    
    public String datosAfirmar = null;
    public String descripcion = "";

    public int getTipo_elemento() {
		return tipo_elemento;
	}
	public void setTipo_elemento(int _tipo_elemento) {
		tipo_elemento = _tipo_elemento;
		// Negative codes such as tipo_UNKNOWN get the octet-stream fallback, and non-negative
		// codes index mime_types directly.
		if (_tipo_elemento >= 0) this.mime_type = this.mime_types[_tipo_elemento];
		else this.mime_type = ElementoFirmableXML.mime_type_UNKNOWN;
		
	}
	public String getMimeType() {
		return mime_type;
	}
     
	public void setMimeType(String _mime_type) {
		// Resetting to unknown first means an unmatched MIME type leaves code -1 and octet-stream.
		// The loop keeps the first match, so "application/xml" yields 5.
		mime_type = ElementoFirmableXML.mime_type_UNKNOWN;
		setTipo_elemento(tipo_UNKNOWN);
		
		for (int i=0; i<mime_types.length; i++) {
			if (mime_types[i].equals(_mime_type)) {
				mime_type = _mime_type;
				setTipo_elemento(i);
				break;
			}
		}
	}

    public void setContenidoBase64(String _stringBase64) throws Exception{
      if (_stringBase64==null) {
        throw new Exception("Error al procesar los datos a firmar. No se puede completar el lanzamiento del componente de firma");
      }
      // The string is stored as given, with no check that it is Base64.
      this.datosAfirmar = _stringBase64;
    }

    public void setContenidoString(String _string) throws Exception {
      if (_string==null) {
        throw new Exception("Error al procesar los datos a firmar. No se puede completar el lanzamiento del componente de firma");
      }
      // The string is turned into bytes with the platform default charset before Base64 encoding.
      this.datosAfirmar = StreamUtil.codifica64(_string.getBytes()).toString();
    }
    
    public void setContenidoBytes(byte[] _adatos) throws Exception {
      if (_adatos==null) {
        throw new Exception("Datos a firmar nulos.");
      }
      this.datosAfirmar = StreamUtil.codifica64(_adatos).toString();
    }

    public String getDatosAfirmar() {
    	return this.datosAfirmar;
    }
    
    public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
}
