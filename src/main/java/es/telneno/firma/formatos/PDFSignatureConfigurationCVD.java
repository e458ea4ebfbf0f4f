package es.telneno.firma.formatos;

/**
 * <p>
 * <b>Titulo:&nbsp;</b>Configuracion de la firma del PDF.<br>
 * </p>
 * <p>
 * <b>Descripci&oacute;n:&nbsp;</b>Es una clase que extiende de la clase <code>PDFSignatureConfiguration</code> la cual tiene propiedades para
 * la firma en PDF. Esta clase se especializar&aacute; de las propiedades recurrentes de la clase, ya que los datos son
 * siempre los mismos y se requiere par&aacute;metros m&iacute;nimos a diferencia del padre, en el cual se permite configurar la fimra
 * adecuadamente.
 * </p>
 * 
 */
public class PDFSignatureConfigurationCVD extends PDFSignatureConfiguration
{
	/** Constructor de la clase.
	 * 
	 * @param _cvd <code>java.lang.String</code> con el C&oacute;digo Seguro de Verificaci&oacute;n para el documento PDF.
	 */
	public PDFSignatureConfigurationCVD( String _cvd )
	{
		super.iniciarCVD(_cvd);
	}
}
