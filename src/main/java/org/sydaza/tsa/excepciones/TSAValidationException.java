package org.sydaza.tsa.excepciones;

/**
 * Excepción al validar el sellado de tiempo
 */
public class TSAValidationException extends TSAException
{
	public TSAValidationException()
	{
		super("Error al validar el sellado de tiempo");
	}
	public TSAValidationException(String s)
	{
		super(s);
	}
}
