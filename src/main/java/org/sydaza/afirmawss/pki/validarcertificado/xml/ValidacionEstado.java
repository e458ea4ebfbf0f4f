package org.sydaza.afirmawss.pki.validarcertificado.xml;

/**
 * Clase para alojar el estado comunicado por la plataforma de validación en la
 * dentro del xml de respuesta:
 * <p>
 * <code> 
 * <VALIDACIONESTADO>
 * 	<ESTADO>Valor de estado</ESTADO> 
 *  <DESC_ESTADO>Valor de estado descriptivo</DESC_ESTADO>  
 * </VALIDACIONESTADO> 
 * </code>
 * <p>
 * 
 * @see InfoMetodoVerificacion
 */
public class ValidacionEstado {
	/**
	 * Fields default to empty. The element is DESC_ESTADO, while its accessors are named
	 * getDESCESTADO and setDESCESTADO.
	 */
	private String	ESTADO			= "";
	private String	DESC_ESTADO		= "";

	public String getDESCESTADO() {
		return DESC_ESTADO;
	}

	public String getESTADO() {
		return ESTADO;
	}

	public void setDESCESTADO(String descestado) {
		DESC_ESTADO = descestado;
	}

	public void setESTADO(String estado) {
		ESTADO = estado;
	}
}
