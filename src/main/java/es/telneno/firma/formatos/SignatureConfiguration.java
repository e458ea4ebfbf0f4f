package es.telneno.firma.formatos;

/**
 * <p>
 * <b>Titulo:&nbsp;</b>Soporte para la configuraci&oacute;n de la firma.<br/>
 * </p>
 * <p>
 * <b>Descripci&oacute;n:&nbsp;</b>Interfaz abstracta donde especificaremos posteriormente las variables de configuraci&oacute;n para un 
 * PDF, que en nuestro caso concreto est&aacute; implementada en <code>PDFSignatureConfiguration</code>.
 * </p>
 * 
 */
public interface SignatureConfiguration
{
}
