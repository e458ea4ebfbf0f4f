package es.telneno.firma.formatos;

import es.telneno.util.StreamUtil;

import java.io.InputStream;

/**
 * <p>
 * <b>T&iacute;tulo:&nbsp;</b>Configuraci&oacute;n del PDF firmado.<br/>
 * </p>
 * <p>
 * <b>Descripci&oacute;n:&nbsp;</b>Esta clase se utiliza para configurar la imagen con la que aparecer&aacute; la firma digital en el PDF.
 * Los par&aacute;metros se establecen utilizando los m&eacute;todos pertinentes o con el constructor, que los asignar&aacute; con valores por
 * defecto</p>
 * 
 */
public class PDFSignatureConfiguration implements SignatureConfiguration {

	/** Constante que regula el valor que sustituir&aacute; el nombre firmante dentro del texto de la firma (si as&iacute; se define).*/
	public static final String NOMBRE = "${nombre}";

	/** Constante que regula el valor que sustituir&aacute; la unidad organizativa del firmante dentro del texto de la firma (si as&iacute; se define).*/
	public static final String OU = "${ou}";
	
	/** Constante que regula el valor que sustituir&aacute; la organizaci&oacute;n firmanta dentro del texto de la firma (si as&iacute; se define).*/
	public static final String O = "${o}";
	
	/** Constante que regula el valor que sustituir&aacute; la fecha de realizaci&oacute;n del proceso de firma dentro del texto de la firma (si as&iacute; se define).*/
	public static final String FECHA = "${date}";
	
	/** Constante que regula el valor que sustituir&aacute; el n&uacute;mero de paginas del documento a firmar dentro del texto de la firma (si as&iacute; se define).*/
	public static final String PAGINAS = "${pages}";
	
	/** Constante que regula el valor que sustituir&aacute; el n&uacute;mero este firmante dentro del texto de la firma (si as&iacute; se define). N&uacute;mero de orden de esta firma.*/
	public static final String NFIRMANTES = "${n_signer}";
	
	/** Ubicaci&oacute;n de la firma.*/
	String ubicacion = "";

	/** Raz&oacute;n de la firma.*/
	String razon = "";
	
	/** Informaci&oacute;n de contacto.*/
	String contacto = "";

	/** Identificador del campo de firma.*/
	String idCampoFirma = "";	

	/** Texto de la firma.*/
	String textoFirma = "";
	
	/** Tama&ntilde;o del texto de la firma.*/
	int tamanoTexto = 7;

	/** Coordenada X que define la posici&oacute;n de la imagen de la firma.*/
	int coorX = 0;
	
	/** Coordenada Y que define la posici&oacute;n de la imagen de la firma.*/
	int coorY = 0;
	
	/** Anchura de la caja donde se ubicar&aacute; la imagen.*/
	int anchura = 0;
	
	/** Altura de la caja donde se ubicar&aacute; la imagen.*/
	int altura = 0;
	
	/** Indica si la firma es visible.*/
	boolean firmaVisible = false;
	
	/** Imagen que se mostrar&aacute; como firma.*/
	byte[] imagenFirma = null;	
	
	/** Indica si se debe colocar una marca de agua (s&oacute;lo efectivo si la firma es visible).*/
	boolean marcaAgua = false;
	
	/** Imagen usada en la marca de agua.*/
	byte[] imagenMarca = null;
	
	/** Indica si la marca se pone en la primera p&aacute;gina (s&oacute;lo efectivo si la firma es visible y la marca est&aacute; activada).*/
	boolean marcaPrimeraPagina = false;	
	
	/** Indica si el PDF se certificar&aacute;.*/
	boolean certificar = false;
	
	/** Indica si la marca se pone rotada.	*/
	boolean rotacion = false;
	
	/** Imagen usada en la firma.*/
	//por defecto fondo blanco
	private byte[] aDatosImagen = null;
	
	/**
	 * Constructor por defecto. Carga la imagen que saldrá por defecto.
	 *
	 */
	public PDFSignatureConfiguration()
	{
		InputStream oIN = PDFSignatureConfigurationCVD.class.getResourceAsStream("fondo_blanco.gif");
		try
		{
			aDatosImagen = StreamUtil.streamToByteArray(oIN);
			oIN.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * M&eacute;todo que inicializa la imagen y valores por defecto necesarios para realizar una Firma CVD para un PDF.
	 *@param _cvd<code>java.lang.String</code> con el Código Seguro de Verificación gnerado para el documento PDF.
	 *
	 */
	public void iniciarCVD( String _cvd )
	{
		// --- Establecimos valores por defecto para firma visible y en marca de
		// agua
		setCoorX(-1);
		setCoorY(18);
		setAnchura(278);
		setAltura(6);
		setRazon("Se certifica la precisión e integridad de este documento");
		setUbicacion("Calle Ejemplo, 1.- Villaejemplo");
		setTamanoTexto(6);
		setFirmaVisible(true);
		setMarcaAgua(true);
		setMarcaPrimeraPagina(true);
		String cTextoFirma =  "Este documento se ha almacenado en el repositorio de documentos electrónicos " +
					"de la Administración Ejemplo con código seguro de verificación " + _cvd + " Dirección de verificación: < " +
					"http://www.verificacion.example/verificacion > . El documento consta de un total de " + PAGINAS +
					" pagina(s).";
		
		/*Se activa la visualización por defecto de la imagen.*/
		setImagenFirma(aDatosImagen);
		setTextoFirma(cTextoFirma);
		setRotacion(true);
	}

	/**
	 * M&eacute;todo que devuelve la ubicaci&oacute;n establecida a la firma.
	 * @return <code>java.lang.String</code> con la ubicac&oacute;n.
	 */
	public String getUbicacion()
	{
		return ubicacion;
	}

	/**
	 * M&eacute;todo que permite establece la ubicaci&oacute;n de la firma.
	 * @param _ubicacion <code>java.lang.String</code> con la ubicaci&oacute;n de la firma.
	 */
	public void setUbicacion( String _ubicacion )
	{
		this.ubicacion = _ubicacion;
	}

	/**
	 * M&eacute;todo que permite obtener la raz&oacute;n de la firma.
	 * @return <code>java.lang.String</code> con la raz&oacute;n de la firma.
	 */
	public String getRazon()
	{
		return razon;
	}

	/**
	 * M&eacute;todo que permite establecer la raz&oacute;n de la firma.
	 * @param _razon <code>java.lang.String</code> con la raz&oacute;n de la firma.
	 */
	public void setRazon( String _razon )
	{
		this.razon = _razon;
	}

	/**
	 * 
	 * M&eacute;todo que permite obtener el identificador del campo de firma.
	 * @return <code>java.lang.String</code> con el identificador del campo de firma.
	 */
	public String getIdCampoFirma()
	{
		return idCampoFirma;
	}

	/**
	 * 
	 * M&eacute;todo que permite establecer el identificador del campo de firma.
	 * @param _idCampoFirma<code>java.lang.String</code> con el identificador del campo de firma.
	 */
	public void setIdCampoFirma( String _idCampoFirma )
	{
		this.idCampoFirma = _idCampoFirma;
	}

	/**
	 * M&eacute;todo que permite obtener la coordenada X que define la posici&oacute;n de la firma.
	 * @return <code>int</code> con la coordenada <b>x</b>.
	 */
	public int getCoorX()
	{
		return coorX;
	}

	/**
	 * M&eacute;todo que permite establecer la coordenada X que define la posici&oacute;n de la firma 
	 * (equivale a la coordenada en la que se debe situar la esquina superior izquierda. Si no quisi&eacute;ramos tener una imagen visible, 
	 * podr&iacute;amos omitir este par&aacute;metro).
	 * @param _coorX <code>int</code> con la coordenada <b>x</b>.
	 */
	public void setCoorX( int _coorX )
	{
		this.coorX = _coorX;
	}

	/**
	 * M&eacute;todo que permite obtener la coordenada Y que define la posici&oacute;n de la firma.
	 * @return <code>int</code> con la coordenada <b>y</b>.
	 */
	public int getCoorY()
	{
		return coorY;
	}

	/**
	 * M&eacute;todo que permite establecer la coordenada Y que define la posici&oacute;n de la firma 
	 * (equivale a la coordenada en la que se debe situar la esquina superior izquierda. Si no quisi&eacute;ramos tener una imagen visible, 
	 * podr&iacute;amos omitir este par&aacute;metro).
	 * @param _coorY <code>int</code> con la coordenada <b>y</b>.
	 */
	public void setCoorY( int _coorY )
	{
		this.coorY = _coorY;
	}

	/**
	 * M&eacute;todo que permite obtener la anchura de la imagen de firma.
	 * @return <code>int</code> con la anchura.
	 */
	public int getAnchura()
	{
		return anchura;
	}

	/**
	 * M&eacute;todo que permite establecer la anchura de la caja donde se ubicar&aacute; la imagen de la firma.
	 * @param _anchura <code>int</code> con la anchura.
	 */
	public void setAnchura( int _anchura )
	{
		this.anchura = _anchura;
	}

	/**
	 * M&eacute;todo que devuelve la altura de la caja donde se ubicar&aacute; la imagen.
	 * @return <code>int</code> con la altura.
	 */
	public int getAltura()
	{
		return altura;
	}

	/**
	 * M&eacute;todo que permite establecer la altura de la caja donde se ubicar&aacute; la imagen.
	 * @param _altura <code>int</code> con la altura.
	 */
	public void setAltura( int _altura )
	{
		this.altura = _altura;
	}

	/**
	 * M&eacute;todo que devuelve la imagen que se utilizar&aacute; como imagen de firma.
	 * @return <code>byte[]</code> con la imagen de la firma.
	 */
	public byte[] getImagenFirma()
	{
		return imagenFirma;
	}

	/**
	 * M&eacute;todo que permite establecer la imagen con la que se mostrar&aacute; la firma.
	 * @param _imagenFirma <code>byte[]</code> con la imagen de la firma.
	 * 
	 */
	public void setImagenFirma( byte[] _imagenFirma )
	{
		this.imagenFirma = _imagenFirma;
	}

	/**
	 * M&eacute;todo que permite obtener el tama&ntilde;o del texto mostrado en la firma.
	 * @return <code>int</code> con el tama&ntilde;o asignado al texto de la firma.
	 */
	public int getTamanoTexto()
	{
		return tamanoTexto;
	}

	/**
	 * M&eacute;todo que permite establecer el tama&ntilde;o del texto de la firma.
	 * @param _tamanoTexto <code>int</code> con el tama&ntilde;o asignado al texto de la firma.
	 */
	public void setTamanoTexto( int _tamanoTexto )
	{
		this.tamanoTexto = _tamanoTexto;
	}

	/**
	 * M&eacute;todo que permite obtener el texto mostrado en la firma.
	 * @return <code>java.lang.String</code> con el texto especificado para la firma.
	 */
	public String getTextoFirma()
	{
		return textoFirma;
	}

	/**
	 * 
	 * M&eacute;todo que permite establecer el texto que se mostrar&aacute; en la firma, esta cadena contendr&aacute; las variables a sustituir por los valores que obtenga el proceso de firma.
	 * @param _textoFirma <code>java.lang.String</code> con el texto especificado para la firma.
	 */
	public void setTextoFirma( String _textoFirma )
	{
		this.textoFirma = _textoFirma;
	}

	/**
	 * M&eacute;todo que permite obtener la imagen que se mostrar&aacute; como fondo del documento PDF (marca de agua)
	 * @return <code>byte[]</code> con los datos de la imagen que actuar&aacute; como marca de agua.
	 */
	public byte[] getImagenMarca()
	{
		return imagenMarca;
	}

	/**
	 * M&eacute;todo que devuelve un booleano indicando si la firma se mostrar&oacute; como imagen en el PDF (no como texto).
	 * @return <code>boolean</code> con el valor <code>true</code> si es una firma visible.
	 */
	public boolean isFirmaVisible()
	{
		return firmaVisible;
	}

	/**
	 * M&eacute;todo que devuelve un booleano indicando si se la imagen de la firma se mostrar&aacute; como marca de agua.
	 * @return <code>boolean</code> con el valor <code>true</code> si se muestra en la marca de agua.
	 */
	public boolean isMarcaAgua()
	{
		return marcaAgua;
	}

	/**
	 * M&eacute;todo que devuelve el valor alogico que indica si la marca de agua se insertar&aacute; en la primera p&aacute;gina, o en todas las p&aacute;ginas del PDF.
	 * @return <code>boolean</code> con valor <code>true</code> si es en la primera p&aacute;gina.
	 */
	public boolean isMarcaPrimeraPagina()
	{
		return marcaPrimeraPagina;
	}

	/**
	 * M&eacute;todo que permite indicar si la firma se mostrar&aacute; como imagen, o como texto
	  * @param b <code>boolean</code> con valor <code>true</code> si se desea firma visible.
	 */
	public void setFirmaVisible( boolean b )
	{
		firmaVisible = b;
	}

	/**
	 * M&eacute;todo que permite establecer la imagen que formar&aacute; parte de la marca de agua del PDF.
	 * @param bs <code>byte[]</code> con la imagen que formar&aacute; la marca de agua.
	 */
	public void setImagenMarca( byte[] bs )
	{
		imagenMarca = bs;
	}

	/**
	 * M&eacute;todo que permite activar la marca de agua.
	 * @param b <code>boolean</code> con el valor <code>true</code> si se dibuja la marca de agua.
	 */
	public void setMarcaAgua( boolean b )
	{
		marcaAgua = b;
	}

	/**
	 * M&eacute;todo que permite indicar que la marca de agua se insertar&aacute; s&oacute;lo en la primera p&aacute;gina del PDF.
	 * @param b <code>boolean</code> con el valor <code>true</code> si se dibuja la marca de agua s&oacute;lo en la primera p&aacute;gina.
	 */
	public void setMarcaPrimeraPagina( boolean b )
	{
		marcaPrimeraPagina = b;
	}

	/**
	 * M&eacute;todo que permite saber si el PDF ser&aacute; certificado.
	 * @return <code>boolean</code> con valor<code>true</code> si el PDF ser&aacute; certificado.
	 * 
	 */
	public boolean isCertificar()
	{
		return certificar;
	}

	/**
	 * M&eacute;todo que permite indicar si el PDF ser&aacute; certificado.
	 * @param _certificar <code>boolean</code> con valor <code>true</code> si el PDF ser&aacute; certificado.
	 */
	public void setCertificar( boolean _certificar )
	{
		this.certificar = _certificar;
	}

	/**
	 * M&eacute;todo que devuelve un valor l&oacute;gico indicando si la firma se mostrar&aacute; rotada por el borde superior.
	 * @return <code>boolean</code> con valor <code>true</code> si la imagen se va a rotar.
	 */
	public boolean isRotacion()
	{
		return rotacion;
	}

	/**
	 * M&eacute;todo que permite indicar si la firma se mostrar&aacute; rotada por el borde superior.
	 * @param _rotacion <code>boolean</code> con valor <code>true</code> para indicar que se quiere rotar la firma.
	 */	
	public void setRotacion( boolean _rotacion )
	{
		this.rotacion = _rotacion;
	}

	/**
	 * M&eacute;todo que permite extraer la infomraci&oacute;n de contacto de la firma (si es que existe) disponible en una variable del tipo <code>String</code>
	 * @return <code>java.lang.String</code> con valor la informaci&oacute;n de contacto.
	 */
	public String getContacto()
	{
		return contacto;
	}
	
	/**
	 * M&eacute;todo que permite establecer la informaci&oacute;n de contacto de la firma.
	 * @param _contacto <code>java.lang.String</code> con la informaci&oacute;n de contacto.
	 */
	public void setContacto( String _contacto )
	{
		this.contacto = _contacto;
	}

}
