package org.sydaza.tsa;

import java.io.Serializable;

import org.bouncycastle.tsp.TimeStampToken;
import org.sydaza.agencia.tipos.Fecha;

/**
 * Clase que representa un sellador de tiempo/fecha
 */
public class DatosTSA implements Serializable
{

	String tokenBase64;
	Fecha fechaHora;
	TimeStampToken miToken;

	/**
	 * Obtiene el sellado de tiempo en modo base64
	 * @return Sellado de tiempo
	 */
	public String getTokenBase64()
	{
		return this.tokenBase64;
	}
	/**
	 * Asigna el sellado de tiempo en modo base64
	 * @param _tokenBase64 Sellado de tiempo
	 */
	public void setTokenBase64(String _tokenBase64)
	{
		tokenBase64 = _tokenBase64;
	}

	/**
	 * Obtiene la fecha
	 * @return Fecha de generación del sellado de tiempo
	 */
	public Fecha getFecha()
	{
		return fechaHora;
	}
	/**
	 * Asigna la fecha
	 * @param _fechaHora Fecha de generación del sellado de tiempo
	 */
	public void setFecha(Fecha _fechaHora)
	{
		fechaHora = _fechaHora;
	}

	/**
	 * Obtiene el TimeStampToken 
	 * @return TimeStampToken
	 */
	public TimeStampToken getTimeStampToken()
	{
		return miToken;
	}
	/**
	 * Asigna el TimeStampToken
	 * @param _miToken TimeStampToken
	 */
	public void setTimeStampToken(TimeStampToken _miToken)
	{
		miToken = _miToken;
	}

	
}
