package org.sydaza.tsa;

import org.sydaza.tsa.excepciones.TSAGenerationException;
import org.sydaza.tsa.excepciones.TSAValidationException;

/**
 * Interfaz de generación y validación del sellador de tiempo.
 */
public interface TSA
{
	/**
	 * Genera un sellado de tiempo
	 * 
	 * @param _datosASellar
	 *            bloque de datos a sellar
	 * @return Objeto con el Token en modo Base64
	 * @throws TSAGenerationException
	 */
	public DatosTSA generarSelladoTiempo(byte[] _datosASellar) throws TSAGenerationException;

	/**
	 * Valida un sellado de tiempo.
	 * 
	 * @param _tokenAValidar
	 *            bloque con el Token de sellado de tiempo
	 * @param _datosOriginales
	 *            bloque de datos originales
	 * @return Objeto con el Token
	 */
	public DatosTSA validarSelladoTiempo(String _tokenAValidar, byte[] _datosOriginales)
			throws TSAValidationException;

	/**
	 * Asigna el tiempo máximo de espera
	 * @param _milisegundos tiempo de espera en milisegundos
	 */
	public void setTimeOut(int _milisegundos);

}
