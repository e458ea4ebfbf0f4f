/*
 * Holds the error code, description and associated-exception text of an EXCEPCION element. Each
 * field starts as an empty string. RespuestaInfoXML treats a null or empty error code as meaning
 * no error occurred.
 */
package org.sydaza.afirmawss.pki.obtenerinfo.xml;

public class ExcepcionInfo {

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
	
	public void setCODIGOERROR(String codigoError) {
		CODIGO_ERROR = codigoError;
	}
	public void setDESCRIPCION(String descripcion) {
		DESCRIPCION = descripcion;
	}
	public void setEXCEPCIONASOCIADA(String excepcionAsociada) {
		EXCEPCION_ASOCIADA = excepcionAsociada;
	}
	
}
