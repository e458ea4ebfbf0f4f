/*
 * Bean for the RESPUESTA element of a reply. ManejadorXML sets ESTADO, PROCESO, DETALLE and
 * CONCLUSION by reflection from the child elements of the same names, and all values start as
 * empty strings.
 */
package org.sydaza.afirmawss.pki.validarfirma.xml;

public class ValidacionFirma {
	private String ESTADO = "";
	private String PROCESO = "";
	private String DETALLE = "";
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

	public void setCONCLUSION(String string) {
		CONCLUSION = string;
	}

	public void setDETALLE(String string) {
		DETALLE = string;
	}

	public void setESTADO(String string) {
		ESTADO = string;
	}

	public void setPROCESO(String string) {
		PROCESO = string;
	}
}
