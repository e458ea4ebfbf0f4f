package org.sydaza.afirmawss.pki.validarcertificado.xml;

/**
 * Clase para alojar un campo recibido de la plataforma de validaciOn, dentro
 * del xml de respuesta:
 * <p>
 * <code>
 * <CAMPO>
 * 		<ID_CAMPO>1.3.6.1.5.5.7.1.1 </ID_CAMPO>
 * 		<VALOR_CAMPO>11111111H</VALOR_CAMPO> 
 * </CAMPO>
 * </code>
 * <p>
 */

public class Campo {

	/**
	 * Fields start empty, not null. The response handler resets both to empty after each CAMPO, so
	 * values never carry over.
	 */
	private String ID_CAMPO = "";
	private String VALOR_CAMPO= "";
	
	public String getIDCAMPO() {
		return ID_CAMPO;
	}
	
	public String getVALORCAMPO() {
		return VALOR_CAMPO;
	}

	public void setIDCAMPO(String ID_CAMPO) {
		this.ID_CAMPO = ID_CAMPO;
	}

	public void setVALORCAMPO(String VALOR_CAMPO) {
		this.VALOR_CAMPO = VALOR_CAMPO;
	}	
}
