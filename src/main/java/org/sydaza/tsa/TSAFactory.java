/*
 * Builds a TSA implementation by reflection from a class name. When no name is given it uses the
 * one from Init.getClaseTSA(). The private constructor registers BouncyCastle only when no
 * provider of exactly that class is installed.
 */
package org.sydaza.tsa;

import es.telneno.firma.Init;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.sydaza.tsa.excepciones.TSAException;

/**
 * Clase que nos devuelve un sellador de tiempo
 */
public class TSAFactory
{
	/**
	 * Instancia de TSAFactory
	 */
	private TSAFactory()
	{
		Class claseProveedor = BouncyCastleProvider.class;

		Provider[] providers = Security.getProviders();
		boolean proveedorEncontrado = false;
		for(int i=0, j=providers.length; i<j; i++)
		{
			Class clazz = providers[i].getClass();
			// The exact classes are compared, so a subclass of BouncyCastleProvider does not count
			// as present.
			if(claseProveedor.equals(clazz))
			{
				proveedorEncontrado = true;
				break;
			}
		}

		if(!proveedorEncontrado)
		{
			try
			{
				Security.addProvider(new BouncyCastleProvider());
			}
			catch (Exception e) {}
		}
	}
	
	public static TSA getInstance() throws TSAException
	{
		return getInstance("");
	}
	
	public static TSA getInstance(String _implementacion) throws TSAException
	{
		Class clazz = null;
		Object obj = null;
		TSA miTSA = null;
	
		// Both null and "" select the configured default class; for example, getInstance() passes
		// "" and takes this branch.
		if(_implementacion == null || _implementacion.equals("")) {
			_implementacion =  Init.getClaseTSA();
		}
		
		try
		{
			clazz = Class.forName(_implementacion);	
			// The class needs an accessible no-argument constructor. A loaded class that does not
			// implement TSA throws ClassCastException on the cast, which is not caught here and
			// leaves unwrapped.
			obj = clazz.newInstance();
			miTSA = (TSA)obj;
		}catch(ClassNotFoundException cex) {
			throw new TSAException("Implementación '"+_implementacion+"' no localizada. Error al generar el sellador de tiempo: "+cex.getMessage());
		}
		catch(InstantiationException inx) {
			throw new TSAException("Error en la instancia de la clase '"+_implementacion+"'. Error al generar el sellador de tiempo: "+inx.getMessage());
		}catch(IllegalAccessException illx) {
			throw new TSAException("Error en el acceso a la clases  '"+_implementacion+"'. Error al generar el sellador de tiempo: "+illx.getMessage());
		}
				
		return miTSA;
	}

}
