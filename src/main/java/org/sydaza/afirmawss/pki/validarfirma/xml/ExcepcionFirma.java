/*
 * Bean filled from the EXCEPCION element of a reply, with setter names that drop the underscores
 * of the child elements, as in CODIGO_ERROR -> setCODIGOERROR. Values start as empty strings, not
 * null.
 */
package org.sydaza.afirmawss.pki.validarfirma.xml;

public class ExcepcionFirma{

	private String CODIGO_ERROR = "";
	private String DESCRIPCION = "";
	private String EXCEPCION_ASOCIADA = "";

	public String getCODIGOERROR() {
		return CODIGO_ERROR;
	}

	public String getDESCRIPCION() {
		return DESCRIPCION;
	}

	public String getEXCEPCIONASOCIADA() {
		return EXCEPCION_ASOCIADA;
	}

	public void setCODIGOERROR(String string) {
		CODIGO_ERROR = string;
	}

	public void setDESCRIPCION(String string) {
		DESCRIPCION = string;
	}

	public void setEXCEPCIONASOCIADA(String string) {
		EXCEPCION_ASOCIADA = string;
	}

}
