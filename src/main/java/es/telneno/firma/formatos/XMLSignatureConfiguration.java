package es.telneno.firma.formatos;

/**
 * <p>
 * <b>Descripci&oacute;n:&nbsp;</b><br/>
 * </p>
 * <p>
 * Clase que almacena atributos relativos a las firmas XML (ya sean en formato CAdES, XAdES o XMDLSig). Los atributos m&aacute;s
 * significativos son:<br/>
 * </p>
 * <ol type="1">
 * <li>La ruta que identifica la pol&iacute;tica EPES que definir&aacute; las condiciones de la firma (no es obligatoria).</li>
 * <li>El hash o resumen de la pol&iacute;tica EPES (si la hay) de las firmas.</li>
 * <li>El algoritmo utilizado para generar dicho hash (si lo hay).</li>
 * </ol>
 * <p>
 * Ambos, el hash de la pol&iacute;tica y el algoritmo, ser&aacute;n obligatorios si se define la pol&iacute;tica.
 * </p>
 * 
 */
public class XMLSignatureConfiguration implements SignatureConfiguration
{
	/** Ruta donde se aloja la pol&iacute;tica EPES.*/
	String policy;
	
	/** Hash o resumen de la pol&iacute;tica EPES.*/
	String policyHash;
	
	/** Algoritmo utilizado para generar el hash.*/
	String policyHashAlgorithmID;
	
	/** Formato de la firma.*/
	int formato=Formatos.XMLDSIG; 
	
	/** Modelo de la firma.*/
	int modelo=Formatos.MODELO_ENVELOPED;
	
	/**
	 * M&eacute;todo que devuelve la ruta donde se aloja la pol&iacute;tica EPES (si la hay).
	 * @return <code>java.lang.String</code> con la ruta de la pol&iacute;tica EPES. 
	 */
	public String getPolicy()
	{
		return policy;
	}
	/**
	 * M&eacute;todo que permite definir la ruta donde se aloja la pol&iacute;tica EPES.
	 * @param _policy <code>java.lang.String</code> con la ruta de la pol&iacute;tica EPES. 
	 */
	public void setPolicy( String _policy )
	{
		this.policy = _policy;
	}
	/**
	 * M&eacute;todo que devuelve el hash de la pol&iacute;tica indicada (si se indic&oacute;).
	 * @return <code>java.lang.String</code> con el hash de la pol&iacute;tica firmada. 
	 */
	public String getPolicyHash()
	{
		return policyHash;
	}
	/**
	 * M&eacute;todo que permite definir el hash de la pol&iacute;tica indicada (si se indic&oacute;).
	 * @param _policyHash <code>java.lang.String</code> con el hash de la pol&iacute;tica firmada. 
	 */
	public void setPolicyHash( String _policyHash )
	{
		this.policyHash = _policyHash;
	}
	/**
	 * M&eacute;todo que devuelve el algoritmo utilizado para obtener el hash de la pol&iacute;tica especificada.
	 * @return <code>java.lang.String</code> con el algoritmo utilizado para calcular el hash de la pol&iacute;tica.
	 */
	public String getPolicyHashAlgorithmID()
	{
		return policyHashAlgorithmID;
	}
	/**
	 * M&eacute;todo que permite establecer el algoritmo utilizado para obtener el hash de la pol&iacute;tica especificada.
	 * @param _policyHashAlgorithmID <code>java.lang.String</code> con el algoritmo utilizado para calcular el hash de la pol&iacute;tica.
	 */
	public void setPolicyHashAlgorithmID( String _policyHashAlgorithmID )
	{
		this.policyHashAlgorithmID = _policyHashAlgorithmID;
	}
	/**
	 * M&eacute;todo que devuelve el formato de salida de la firma.
	 * @return <code>int</code> con el formato de salida.
	 */	
	public int getFormato()
	{
		return formato;
	}
	/**
	 * M&eacute;todo que permite establecer el formato con el que se deber&aacute; generar la firma.
	 * @param _formato <code>int</code> con el formato de salida.
	 */	
	public void setFormato( int _formato )
	{
		this.formato = _formato;
	}
	
	/**
	 * M&eacute;todo que devuelve el modelo de salida de la firma.
	 * @return <code>int</code> con el modelo de salida.
	 */	
	public int getModelo()
	{
		return modelo;
	}
	
	/**
	 * M&eacute;todo que permite establecer el modelo con el que se deber&aacute; generar la firma.
	 * @param _modelo <code>int</code> con el modelo de salida.
	 */
	public void setModelo( int _modelo )
	{
		this.modelo = _modelo;
	}
		
}
