package org.sydaza.afirmawss.pki.validarcertificado.xml;

/**
 * Clase para alojar una validación comunicada por la plataforma de validación
 * en la dentro del xml de respuesta de la forma:
 * <p>
 * 	<code> 
 * <VALIDACIONSIMPLE>
 *  <CODIGO_RESULTADO>111</CODIGO_RESULTADO> 
 *  <DESC_RESULTADO>Validación correcta.</DESC_RESULTADO> 
 *  <EXCEPCION>Excepcion del servidor.</EXCEPCION>
 * </VALIDACIONSIMPLE> 
 * </code>
 * <p>
 */
public class ValidacionSimple {

	/**
	 * Fields default to empty. CODIGO_RESULTADO is kept as text and never parsed as a number, so
	 * comparisons must be made on the string.
	 */
	private String CODIGO_RESULTADO = "";
	private String DESC_RESULTADO	= "";
	private String EXCEPCION		= "";
	
	public String getCODIGORESULTADO() {
		return CODIGO_RESULTADO;
	}
	
	public String getDESCRESULTADO() {
		return DESC_RESULTADO;
	}

	public String getEXCEPCION() {
		return EXCEPCION;
	}
	
	public void setCODIGORESULTADO(String CODIGO_RESULTADO) {
		this.CODIGO_RESULTADO = CODIGO_RESULTADO;
	}

	public void setDESCRESULTADO(String DESC_RESULTADO) {
		this.DESC_RESULTADO = DESC_RESULTADO;
	}
	
	public void setEXCEPCION(String EXCEPCION) {
		this.EXCEPCION = EXCEPCION;
	}	
}
