package org.sydaza.afirmawss.pki.validarcertificado.xml;

/**
 * Clase para alojar la respuesta de la validación, comunicada por la plataforma
 * de validación en la dentro del xml de respuesta de la forma:
 * <p>
 * 	<code>
 * 	    <VALIDACION> 
 *     		<ESTADO>OK</ESTADO> 
 *     		<PROCESO>Validación del certificado</PROCESO>
 *     		<DETALLE>Detalle del proceso</DETALLE> 
 *     		<CONCLUSION>El certificado no se ha podido verificar</CONCLUSION>
 *     	</VALIDACION>
 * </code>
 * <p>
 */
public class RespuestaValidacion {

	/**
	 * Fields default to empty. RespuestaCertificadoXML registers no holder for VALIDACION, so that
	 * handler does not fill this class.
	 */
	private String ESTADO = "";
	private String PROCESO= "";
	private String DETALLE= "";
	private String CONCLUSION = "";
	
	public String getCONCLUSION() {
		return CONCLUSION;
	}
	
	public String getDETALLE() {
		return DETALLE;
	}

	public String getESTADO() {
		return ESTADO;
	}
	
	public String getPROCESO() {
		return PROCESO;
	}
	
	public void setCONCLUSION(String CONCLUSION) {
		this.CONCLUSION = CONCLUSION;
	}

	public void setDETALLE(String DETALLE) {
		this.DETALLE = DETALLE;
	}
	
	public void setESTADO(String ESTADO) {
		this.ESTADO = ESTADO;
	}	
	
	public void setPROCESO(String PROCESO) {
		this.PROCESO = PROCESO;
	}
}
