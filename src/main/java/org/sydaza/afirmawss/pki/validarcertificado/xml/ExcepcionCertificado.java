package org.sydaza.afirmawss.pki.validarcertificado.xml;

/**
 * Clase para alojar una excepciOn comunicada por el servidor en la dentro del
 * xml de respuesta de la forma:
 * <p>
 * 	<code>
 * <EXCEPCION>
 * 		<CODIGO_ERROR>2200,4400,4403</CODIGO_ERROR>
 * 		<DESCRIPCION>DescripciOn de la excepciOn</DESCRIPCION> 
 * 		<EXCEPCION_ASOCIADA>tipo excepciOn</EXCEPCION_ASOCIADA>

 * </EXCEPCION>
 * </code>
 * <p>
 */
public class ExcepcionCertificado {

	/**
	 * Fields default to empty, so the getters return empty strings, not null, when no EXCEPCION
	 * element arrives. CODIGO_ERROR may hold several comma-separated codes, as in the sample
	 * above.
	 */
	private String	CODIGO_ERROR		= "";
	private String	DESCRIPCION			= "";
	private String	EXCEPCION_ASOCIADA	= "";

	public String getCODIGOERROR() {
		return CODIGO_ERROR;
	}

	public String getDESCRIPCION() {
		return DESCRIPCION;
	}

	public String getEXCEPCIONASOCIADA() {
		return EXCEPCION_ASOCIADA;
	}

	public void setCODIGOERROR(String codigo_Error) {
		CODIGO_ERROR = codigo_Error;
	}

	public void setDESCRIPCION(String descripcion) {
		DESCRIPCION = descripcion;
	}

	public void setEXCEPCIONASOCIADA(String excepcion_asociada) {
		EXCEPCION_ASOCIADA = excepcion_asociada;
	}
}
