/*
 * Bean for one FIRMANTE element of a reply, filled by reflection from the children CERTIFICADO,
 * SELLO_TIEMPO and CERTIFICADO_TSA. RespuestaFirmaXML collects one instance per signer.
 */
package org.sydaza.afirmawss.pki.validarfirma.xml;

public class Firmante {

	private String CERTIFICADO = "";
	private String SELLO_TIEMPO = "";
	private String CERTIFICADO_TSA = "";

	public String getCERTIFICADO() {
		return CERTIFICADO;
	}

	public String getCERTIFICADOTSA() {
		return CERTIFICADO_TSA;
	}

	public String getSELLOTIEMPO() {
		return SELLO_TIEMPO;
	}

	public void setCERTIFICADO(String string) {
		CERTIFICADO = string;
	}

	public void setCERTIFICADOTSA(String string) {
		CERTIFICADO_TSA = string;
	}

	public void setSELLOTIEMPO(String string) {
		SELLO_TIEMPO = string;
	}
}
