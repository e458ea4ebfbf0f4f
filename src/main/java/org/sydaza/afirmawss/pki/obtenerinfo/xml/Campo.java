/*
 * Mutable identifier/value pair for one CAMPO element; both fields start empty, so unset values
 * are never null.
 */
package org.sydaza.afirmawss.pki.obtenerinfo.xml;

public class Campo {
	private String ID_CAMPO = "";
	private String VALOR_CAMPO = "";
	
	
	public String getIDCAMPO() {
		return ID_CAMPO;
	}
	public String getVALORCAMPO() {
		return VALOR_CAMPO;
	}
	 
	
	public void setIDCAMPO(String idCampo) {
		ID_CAMPO = idCampo;
	}
	public void setVALORCAMPO(String valorCampo) {
		VALOR_CAMPO = valorCampo;
	}
	
}
