package org.sydaza.afirmawss.pki.validarcertificado.xml;

/**
 * Clase para alojar el estado de verificación del certificado, comunicado por
 * el servidor en la dentro del xml de respuesta, de la forma:
 * <p>
 * 	<code>
 * <INFOMETODOVERIFICACION>
 * 	<ESTADO>estado</ESTADO>
 * 	<DESCESTADO>Descripcion</DESCESTADO> 
 * 	<FECHAULTIMAACTUALIZACION>FECHA DE ULTIMA ACTUALIZACION</FECHAULTIMAACTUALIZACION>
 * 	<FECHAREVOCACION>FECHA DE REVOCACION</FECHAREVOCACION>
 * 	<MOTIVO>MOTIVO DE REVOCACION</MOTIVO>
 *  <URLSERVIDOR>URL DEL SERVIDOR></URLSERVIDOR>
 *  <EXCEPCION>TIPO DE EXCEPCION</EXCEPCION>
 *  <PROTOCOLO> OCSP</PROTOCOLO>
 *  <TOKENOCSP></TOKENOCSP>
 * </INFOMETODOVERIFICACION>
 * </code>
 * <p>
 * 
 * @see ValidacionEstado
 */
public class InfoMetodoVerificacion {

	/**
	 * Every field defaults to empty, so an element missing from the response reads back as an
	 * empty string, never null.
	 */
	private String	ESTADO					= "";
	private String	DESCESTADO				= "";
	private String	FECHAULTIMAACTUALIZACION= "";
	private String	FECHAREVOCACION			= "";
	private String	MOTIVO					= "";
	private String	URLSERVIDOR				= "";
	private String	PROTOCOLO				= "";
	/**
	 * TOKENOCSP may arrive empty, as in the sample above.
	 */
	private String  TOKENOCSP				= "";
	private String	EXCEPCION				= "";

	public String getDESCESTADO() {
		return DESCESTADO;
	}

	public String getESTADO() {
		return ESTADO;
	}

	public String getEXCEPCION() {
		return EXCEPCION;
	}

	public String getFECHAREVOCACION() {
		return FECHAREVOCACION;
	}

	public String getFECHAULTIMAACTUALIZACION() {
		return FECHAULTIMAACTUALIZACION;
	}

	public String getMOTIVO() {
		return MOTIVO;
	}

	public String getPROTOCOLO() {
		return PROTOCOLO;
	}

	public String getURLSERVIDOR() {
		return URLSERVIDOR;
	}

	public void setDESCESTADO(String descestado) {
		DESCESTADO = descestado;
	}

	public void setESTADO(String estado) {
		ESTADO = estado;
	}

	public void setEXCEPCION(String excepcion) {
		EXCEPCION = excepcion;
	}

	public void setFECHAREVOCACION(String fecharevocacion) {
		FECHAREVOCACION = fecharevocacion;
	}

	/**
	 * Only FECHAULTIMAACTUALIZACION is set here; FECHAREVOCACION is left untouched, whatever the
	 * parameter is called.
	 */
	public void setFECHAULTIMAACTUALIZACION(String fecharevocacion) {
		FECHAULTIMAACTUALIZACION = fecharevocacion;
	}

	public void setMOTIVO(String motivo) {
		MOTIVO = motivo;
	}

	public void setPROTOCOLO(String proto) {
		PROTOCOLO = proto;
	}

	public void setURLSERVIDOR(String urlserver) {
		URLSERVIDOR = urlserver;
	}

	public String getTOKENOCSP() {
		return TOKENOCSP;
	}
	
	public void setTOKENOCSP(String tokenOcsp) {
		 TOKENOCSP = tokenOcsp;
	}
	
}
