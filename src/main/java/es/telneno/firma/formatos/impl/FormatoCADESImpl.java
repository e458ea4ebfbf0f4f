/*
 * Parses a Base64 CMS signature, finds each signer's certificate among the certificates embedded
 * in it, and can later check that the signed content equals given data and that each signer's
 * signature verifies. estableceFirmaCADES must run first, because it fills signedData, certs and
 * verifCerts, which verificaCADES and the getters read. Verifier objects are taken from
 * CacheManager by serial number when present; otherwise one is built for the implementation set
 * through setImplementacionFirma and then cached.
 */
package es.telneno.firma.formatos.impl;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificado;
import es.telneno.certificados.VerificarCertificadoImpl;
import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Firmador;
import es.telneno.firma.cache.CacheManager;

import java.io.IOException;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.sydaza.afirmawss.pki.certificados.VerificarCertificadoAfirmawssImpl;
import org.sydaza.agencia.recursos.logging.LoggerFactory;

import sun.misc.BASE64Decoder;

public class FormatoCADESImpl extends FormatoFirma
{

	/**
	 * Signer certificates, in the order the signer infos were iterated in estableceFirmaCADES;
	 * verificaCADES pairs certs[i] with the i-th signer.
	 */
	public X509Certificate[] certs;
	/**
	 * One verifier per signer, in the same order as certs; replaced on every call to
	 * estableceFirmaCADES.
	 */
	public ArrayList<VerificarCertificado> verifCerts;
	public VerificarCertificado miVerificar;
	
	Logger log;	
	private String miFirma;
	CMSSignedData signedData;
	BASE64Decoder oDecoder;
	
	public FormatoCADESImpl()
	{
		// Registers the BouncyCastle provider under the name "BC" used below; Security.addProvider
		// does nothing and returns -1 when a provider of that name is already installed, so
		// repeated construction adds no duplicates.
		Security.addProvider( new BouncyCastleProvider() );
		
		log = LoggerFactory.getLogger("MODULOFIRMA");
		miFirma="";
		signedData = null;
		oDecoder = new BASE64Decoder();
	}

	/**
	 * Needs a prior estableceFirmaCADES call. It first compares the encapsulated content with
	 * datos, then verifies each signer with the public key at the same index in certs; the first
	 * mismatch or failed check ends the method with ExcepcionCriptografica.
	 */
	public void verificaCADES( byte[] datos ) throws ExcepcionCriptografica
	{
		CMSProcessable cp = this.signedData.getSignedContent();
		byte[] ob = (byte []) cp.getContent();
		
		if ( !new String(datos).equals(new String(ob)) )
			throw new ExcepcionCriptografica("Error en la verificación de los datos. Datos originales y firmados no se corresponden.");

		// La firma de cada firmante se comprueba con la clave de su certificado
		Iterator <SignerInformation> it = this.signedData.getSignerInfos().getSigners().iterator();
		for (int i = 0; it.hasNext(); i++)
		{
			try
			{
				// verify with provider "BC" checks this signer's signature with the given key; a
				// false result means the signature does not match.
				if ( !it.next().verify( certs[i].getPublicKey(), "BC" ) )
					throw new ExcepcionCriptografica("Error en la verificación de la firma del firmante " + (i + 1) + ".");
			}
			catch ( NoSuchAlgorithmException e )
			{
				throw new ExcepcionCriptografica(e);
			}
			catch ( NoSuchProviderException e )
			{
				throw new ExcepcionCriptografica(e);
			}
			catch ( CMSException e )
			{
				throw new ExcepcionCriptografica(e);
			}
		}
	}

	public void estableceFirmaCADES( String _firma ) throws IOException, ExcepcionCriptografica, ServiceException, RemoteException
	{
		VerificarCertificado miVerificacion = null;
		
		if ( log.isDebugEnabled() )
		{
			log.debug( "************ La firma a validar es :  ************" );
			log.debug( _firma );
			log.debug( "***************************************************" );
		}
			
		try
		{			
			// The Base64 text is decoded and parsed, and the raw string is kept in miFirma only
			// after parsing succeeds.
			this.signedData = new CMSSignedData( oDecoder.decodeBuffer(_firma));
			this.miFirma = _firma;
		
			// Certificates carried inside the CMS structure itself; signer certificates are looked
			// up here.
			CertStore certStore = signedData.getCertificatesAndCRLs( "Collection", "BC" );			
			SignerInformationStore  signers = signedData.getSignerInfos();			
			Collection <SignerInformation> c = signers.getSigners();
			Iterator <SignerInformation> it = c.iterator();
			
			ArrayList<X509Certificate> misCertificados = new ArrayList<X509Certificate> ();		
			verifCerts = new ArrayList <VerificarCertificado>();
		
			while (it.hasNext())
			{
				SignerInformation signer = it.next();
				
				X509CertSelector oCertSelector = new X509CertSelector();		
				// Matches on serial number alone and takes the first certificate found; if none
				// matches, next() throws NoSuchElementException.
				oCertSelector.setSerialNumber( signer.getSID().getSerialNumber() );
				
				Collection <? extends Certificate> certCollection = certStore.getCertificates(oCertSelector);			
				Iterator <? extends Certificate>certifs = certCollection.iterator();
	
				X509Certificate cert = (X509Certificate) certifs.next();				
				misCertificados.add( cert  );
									
				// Recuperar el objeto VerificarCertificado de la cache de certificados

				BigInteger biSerial = cert.getSerialNumber();
				// A cache hit reuses the stored verifier; a miss builds a new one and stores it
				// with its user data, so later signatures from the same certificate skip
				// construction.
				VerificarCertificado miVerificarCacheado = CacheManager.getVerificarCertificado( biSerial );

				if ( miVerificarCacheado != null )
				{
					if (log.isInfoEnabled())
						log.info("Recuperando certificado con nº de serie".concat(String.valueOf(biSerial)).concat(" de la caché de certificados."));
					
					verifCerts.add( miVerificarCacheado );
				}
				else
				{
					/** Selección implementación Afirma o firmador propio.*/
	        		if (Firmador.implementacion_afirma.equals(getImplementacionFirma()))
	        			miVerificacion = new VerificarCertificadoAfirmawssImpl(cert);
	        		else
		        		if (Firmador.implementacion_fnmt.equals(getImplementacionFirma()))
	        				miVerificacion = new VerificarCertificadoImpl(cert);
	        			else
	        				throw new ExcepcionCriptografica("Implementación '" + getImplementacionFirma() + "' NO IMPLEMENTADA TOTALMENTE.");

					verifCerts.add( miVerificacion );
										
					// When the verifier carries no user data, it is derived from the certificate
					// with DatosUsuario.getInstance before caching.
					if ( miVerificacion.getDatosUsuario() == null )
					{
						DatosUsuario miDatosUsuario = DatosUsuario.getInstance( cert, getImplementacionFirma());
						CacheManager.cachear( biSerial, miVerificacion, miDatosUsuario );
					}
					else
						CacheManager.cachear( biSerial, miVerificacion, miVerificacion.getDatosUsuario() );
				}
			}

				// certs is assigned only after every signer has been resolved; if an exception is
				// thrown earlier, it keeps its previous value while verifCerts has already been
				// replaced.
				certs = misCertificados.toArray( new X509Certificate[misCertificados.size()] );
		}
		catch ( CMSException cme)
		{
			throw new ExcepcionCriptografica(cme);
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new ExcepcionCriptografica(e);
		}
		catch ( NoSuchProviderException e )
		{
			throw new ExcepcionCriptografica(e);
		}
		catch ( CertStoreException e )
		{
			throw new ExcepcionCriptografica(e);
		}
		
	}

	public X509Certificate[] getCerts()
	{
		return certs;
	}

	/**
	 * Copies verifCerts into an array typed for the configured implementation, or returns null
	 * when it matches neither Firmador constant.
	 */
	public VerificarCertificado[] getVerifCerts()
	{
    	/** Selección implementación Afirma o firmador propio.*/
 		if (Firmador.implementacion_afirma.equals(getImplementacionFirma()))
 			return verifCerts.toArray(new VerificarCertificadoAfirmawssImpl[verifCerts.size()]);
 		else
     		if (Firmador.implementacion_fnmt.equals(getImplementacionFirma()))
 				return verifCerts.toArray(new VerificarCertificadoImpl[verifCerts.size()]);
 			else
 				return null;
	}
}
