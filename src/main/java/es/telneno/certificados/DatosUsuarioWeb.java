package es.telneno.certificados;

import es.telneno.firma.ExcepcionCriptografica;

import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

/**
 * Permite recuperar los datos del usuario desde un contenedor Web.
 *
 */
public class DatosUsuarioWeb extends DatosUsuario {

	private static final String PARAMETRO_CERTIFICADOS_REQUEST = "javax.servlet.request.X509Certificate";

	/**
	 * Returns null when the request carries no client certificate. Per the Servlet spec, the
	 * client's own certificate comes first in the array.
	 */
	public static DatosUsuario getInstance(HttpServletRequest request)throws ExcepcionCriptografica{

		/*
		 * Atributo estándar de Servlet con la cadena de certificados del cliente
		 */
		X509Certificate[] certificados = (X509Certificate[]) request.getAttribute(PARAMETRO_CERTIFICADOS_REQUEST);
		if (certificados!=null && certificados.length>=1){
			return getInstance(certificados[0]);
		}else{
			return null;
		}		
	}
}
