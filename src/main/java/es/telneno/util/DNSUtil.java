package es.telneno.util;

import es.telneno.certificados.Configuracion;
import es.telneno.firma.ExcepcionCriptografica;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

public class DNSUtil {

	/**
	 * Same as the two-argument form, without logging.
	 */
	public static String urlToDNSurl(String _url) throws ExcepcionCriptografica {
		return urlToDNSurl(_url, null);
	}
	
	// Objeto de JNDI para resolver urls por DNS
	public static String urlToDNSurl(String _urlParsear, Logger _logger) throws ExcepcionCriptografica 
	{
		String ADDR_ATTRIB = "A";
		
		final String urlTemp;
		String  urlTemp2; 
		int indice;
		int indice2 = 0;
		boolean bUrlSinProtocolo = false;
		
		urlTemp2 = _urlParsear;
		
		// Con esto quitamos el protocolo (http://) 
		// Si no tiene protocolo lo gestionamos como url sin protocolo
		indice = urlTemp2.indexOf("//");
		
		if (indice != -1) {
			urlTemp2 = urlTemp2.substring(indice+2);
			indice2 = urlTemp2.indexOf("/");
			if (indice2 != -1) {
				urlTemp2 = urlTemp2.substring(0,indice2);
			} else {
				urlTemp2 = urlTemp2.substring(0);
			}
				
		} else {
			bUrlSinProtocolo = true;
		}
		
		urlTemp = urlTemp2;

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		// Lookups go to the resolver of the setting servidorDNS, not to the system resolver.
		env.put(Context.PROVIDER_URL, Configuracion.getServidorDNS());
		DirContext ctx = null;
		try 
		{
			ctx = new InitialDirContext(env);
			Attributes attrs = ctx.getAttributes(urlTemp, new String[] { ADDR_ATTRIB });
			Attribute attr;
			Enumeration vals;
			String cURLDNS="";

			// Ahora nos queda coger la url por DNS
			for (NamingEnumeration ae = attrs.getAll(); ae.hasMoreElements();) 
			{
				attr = (Attribute)ae.next();
				
				// Only the last value read is kept, so with several addresses the last one listed
				// is used. With no value the host part becomes empty.
				for (vals = attr.getAll(); vals.hasMoreElements(); ) 
				{
					cURLDNS = "" + vals.nextElement();
				
				}

			}

			// Without a protocol only the resolved address is returned.
			if (bUrlSinProtocolo) {
				if (_logger != null)
					_logger.info("Resolviendo url origen "+_urlParsear+" a "+cURLDNS);
				return cURLDNS;
			}
			
			// Resto de la url tras el host (vacio si no hay ruta)
			String resto = (indice2 != -1) ? _urlParsear.substring(indice2+indice+2) : "";
			if (_logger != null)
				_logger.info("Resolviendo url origen "+_urlParsear+" a "+_urlParsear.substring(0,indice+2)+cURLDNS+resto);
			return _urlParsear.substring(0,indice+2)+cURLDNS+resto;
		}
		
		catch (Exception e) {
			// Any failure, such as an unknown host, returns the input unchanged instead of
			// throwing.
			if (_logger != null)
				_logger.fatal(e);
	    	return _urlParsear;
	    	
		}
		finally 
		{
			// Errors on close are only logged, so they never replace the returned value.
			try {
				if (ctx != null)
						ctx.close();
			}
			catch (NamingException e) {
				if (_logger != null)
					_logger.fatal(e);
			}
			
		}

	}

}
