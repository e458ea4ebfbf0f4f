package org.sydaza.tsa.excepciones;

/**
 * Excepción al generar el sellado de tiempo
 */
public class TSAGenerationException extends TSAException
{
	public TSAGenerationException()
	{
		super("Error al generar el sellado de tiempo");
	}
	public TSAGenerationException(String s)
	{
		super(s);
	}
}
