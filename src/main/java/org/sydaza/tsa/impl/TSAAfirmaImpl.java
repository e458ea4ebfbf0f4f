/*
 * Requests time stamps through TimeStampService and turns the returned BouncyCastle token into a
 * DatosTSA with TSAUtil. A static block configures log4j once per class load. The constructor sets
 * a 60000 ms default timeout, which setTimeOut can change before generarSelladoTiempo copies it
 * into a new service. The static check reads the certificates that Configuracion.pubTSA holds
 * under TSAAFIRMA and tries to verify the token's first certificate against each of their keys.
 */
package org.sydaza.tsa.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.sydaza.agencia.recursos.logging.LoggerFactory;
import org.sydaza.tsa.Configuracion;
import org.sydaza.tsa.DatosTSA;
import org.sydaza.tsa.excepciones.TSAGenerationException;
import org.sydaza.tsa.util.TSAUtil;
import org.sydaza.tsa.util.TimeStampService;

/**
 * Sellador de tiempo de @firma
 */
public class TSAAfirmaImpl extends TSAImpl
{
	Logger log;
	// Tamaño estimado del token
	protected int tokSzEstimate;
	/**
	 * Holds the token from the latest generarSelladoTiempo call on this instance; each call
	 * overwrites it.
	 */
	private TimeStampToken miTimeStampToken;
	private int time_out;
	static
	{
		try
		{
			LoggerFactory.configura("es/telneno/firma/properties/log4j.properties", TSAAfirmaImpl.class.getClassLoader());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Instancia de TSAAfirmaImpl
	 */
	public TSAAfirmaImpl()
	{
		try
		{
			// Security.addProvider returns -1 instead of throwing when a provider with the same
			// name is already installed, so repeated construction adds no duplicates.
			Security.addProvider(new BouncyCastleProvider());
		}
		catch (Exception e) {}
		tokSzEstimate = 6704;
		time_out = 60000;
		log = LoggerFactory.getLogger("MODULOFIRMA");
	}

	/**
	 * Genera el selladoTiempo de los datos a firmar
	 * 
	 * @param _datosASellar
	 *            Bloque de datos a sellar
	 * @return DatosTSA
	 * @throws TSAGenerationException
	 */
	public DatosTSA generarSelladoTiempo(byte[] _datosASellar)	throws TSAGenerationException
	{
		DatosTSA miTSA = new DatosTSA();
		long milisegundos = System.currentTimeMillis();

		// A null input returns null instead of throwing, so callers must check the result.
		if(_datosASellar == null) return null;

		if(log.isDebugEnabled())
		{
			log.debug("..............GENERAR SELLADO DE TIEMPO...............");
			log.debug(" - Instancia del servicio");
		}
		TimeStampService tss = new TimeStampService();

		if(log.isDebugEnabled())
			log.debug(" - Asigno time_out".concat(String.valueOf(time_out)).concat(" milisegundos."));
		// The timeout is copied into each new service, so setTimeOut only affects calls made after
		// it.
		tss.setTimeOut(time_out);


		try
		{
			miTimeStampToken = tss.requestTimeStamp(_datosASellar);
			miTSA = TSAUtil.timeStampTokenToDatosTSA(miTimeStampToken);
		}
		catch (IOException ioex) {
			// Each checked failure from the request or the conversion becomes a
			// TSAGenerationException that keeps only the cause's message.
			throw new TSAGenerationException("Error I/O al generar el sellado de tiempo de @firma: "+ioex.getMessage());
		}catch (TSPException tspe) {
			throw new TSAGenerationException("Error al generar el sellado de tiempo de @firma: "+tspe.getMessage());
		}catch (CMSException cex) {
			throw new TSAGenerationException("Error al generar el sellado de tiempo de @firma: "+cex.getMessage());
		}
		if(log.isDebugEnabled())
		{
			// The elapsed time counts from the start of the call, so it includes both the service
			// request and the conversion.
			log.debug(" - TIME-STAMPING generado en ".concat(String.valueOf(System.currentTimeMillis() - milisegundos).concat(" milisegundos.")));
			log.debug("**************************************************************************");
		}
		return miTSA;
	}

	/**
	 * Asigna el tiempo máximo de espera
	 * @param _milisegundos tiempo de espera en milisegundos
	 */
	public void setTimeOut(int _milisegundos)
	{
		this.time_out = _milisegundos;
	}

	@SuppressWarnings("unchecked")
	public static String esEstaImplementacionTSAAfirmaImpl(TimeStampToken _tokenAValidar) throws Exception {
		/*
		 * Realizamos la comprobación mediante la clave pública
		 */
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		
		// If no bytes are stored under TSAAFIRMA, Hashtable.get returns null, and the
		// NullPointerException from ByteArrayInputStream propagates through throws Exception.
		ByteArrayInputStream oB = new ByteArrayInputStream(Configuracion.pubTSA.get(Configuracion.TSAAFIRMA));
		
		Collection c = cf.generateCertificates(oB);
		Object[] miArray = c.toArray();
		
		for (int u=0; u<miArray.length; u++) {
			if(miArray[u] instanceof Certificate){ 
				Certificate mmi = (Certificate)miArray[u];
				PublicKey ROOT_PUBLIC = mmi.getPublicKey();
			
				// The certificate store is read again for every key. Only the first certificate
				// its iterator yields is checked, and an empty store makes next() throw.
				CertStore certs = _tokenAValidar.getCertificatesAndCRLs("Collection", "BC");
				//            Obtiene la TSA instancia a partir del TimeStampToken
				X509Certificate TSA = (X509Certificate)certs.getCertificates(null).iterator().next();
				// A failed verification is swallowed and the next key is tried.
				try {  
					TSA.verify(ROOT_PUBLIC);
					return "org.sydaza.tsa.impl.TSAAfirmaImpl";
				}catch(Exception ex){
				}
			}
		}
		// This line is reached when no key verifies. It returns the same name as a match does, so
		// only an exception thrown earlier distinguishes the outcomes.
		return "org.sydaza.tsa.impl.TSAAfirmaImpl";
	}
}
