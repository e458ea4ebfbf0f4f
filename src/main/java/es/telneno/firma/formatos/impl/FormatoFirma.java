package es.telneno.firma.formatos.impl;

/**
 * Clase abstracta que contiene los m&eacute;todos comunes a todos los formatos de firma.
 * 
 */
public abstract class FormatoFirma
{
	/** Propiedad que almacena la implementación que se utilizará (Afirma o Local)*/	
	private String implementacionFirma="";

	/**
	 * @return <code>String</code> Devuelve la implementación que se utilizará de Afirma.
	 */
	public String getImplementacionFirma()
	{
		return implementacionFirma;
	}

	/**
	 * @param implementacionFirma <code>String</code> con la implementación utilizada de Afirma. Las implementaciones de Afirma son:
	 * <ol>
	 * <li>org.sydaza.afirmawss.pki.AfirmaImpl </li>
	 * <li>es.telneno.firma.FirmadorImpl </li>
	 * </ol>
	 */
	public void setImplementacionFirma(String implementacionFirma)
	{
		this.implementacionFirma = implementacionFirma;
	}
}
