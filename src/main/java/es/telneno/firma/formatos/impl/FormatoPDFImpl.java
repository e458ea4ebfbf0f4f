/*
 * Reads a Base64-encoded PDF with iText, verifies every signature field in it and can also build
 * certificate verifiers for the signers. estableceFirmaPDF always fills signatureDates, but fills
 * certs and verifCerts only when signers are requested; the getters return whatever the last call
 * left. Verifiers come from CacheManager by serial number or are created for the implementation
 * set through setImplementacionFirma.
 */
package es.telneno.firma.formatos.impl;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificado;
import es.telneno.certificados.VerificarCertificadoImpl;
import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Firmador;
import es.telneno.firma.cache.CacheManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.sydaza.afirmawss.pki.certificados.VerificarCertificadoAfirmawssImpl;
import org.sydaza.agencia.recursos.logging.LoggerFactory;

import sun.misc.BASE64Decoder;

public class FormatoPDFImpl extends FormatoFirma
{
	
	X509Certificate[] certs;	
	public ArrayList<VerificarCertificado> verifCerts;	
	public VerificarCertificado miVerificar;
	Date[] signatureDates;
	Logger log;
	
	public FormatoPDFImpl( VerificarCertificado _miVerificar)
	{
        log = LoggerFactory.getLogger("MODULOFIRMA");
	}
	
	public FormatoPDFImpl()
	{
        log = LoggerFactory.getLogger("MODULOFIRMA");
	}
	
	/**
	 * Verifies the PDF and also resolves its signers.
	 */
	public void estableceFirmaPDF( String _firma ) throws ExcepcionCriptografica, IOException, ServiceException
	{
		estableceFirmaPDF(_firma, true);
	}

	/**
	 * With bObtenerFirmantes false, only the signature checks run, and certs and verifCerts keep
	 * their previous values. An invalid signature, or a final signature that leaves content
	 * uncovered, stops processing with ExcepcionCriptografica before any signer is resolved.
	 */
	public void estableceFirmaPDF( String _firma, boolean bObtenerFirmantes ) throws ExcepcionCriptografica, IOException, ServiceException
	{
		PdfReader oReader = new PdfReader( new BASE64Decoder().decodeBuffer(_firma) );
		
		AcroFields af = oReader.getAcroFields();
		
		ArrayList<String> names = af.getSignatureNames();
		
		ArrayList<X509Certificate> aCerts = new ArrayList<X509Certificate>();
		
        // Indexed like names, so signatureDates[k] is the signing time of the k-th name.
        signatureDates = new Date[names.size()];
		
		Security.addProvider( new BouncyCastleProvider() );
		
		for (int k = 0; k < names.size(); ++k)
        {
            String name = names.get(k);            
         
            // verifySignature parses the field's signature into a PdfPKCS7 that recomputes the
            // digest of the signed byte ranges; verify() then checks it against the signed value.
            PdfPKCS7 pk = af.verifySignature(name);
            
			signatureDates[k]=pk.getSignDate().getTime();
									
			boolean valido = false;
						
			// A failure or a false result from pk.verify ends the method. After that, with for
			// example three signature names, the signature at revision 3 must also cover the whole
			// file, while revisions 1 and 2 may be followed by later updates.
			try
			{
				valido = pk.verify();
			}
			catch (SignatureException e)
			{
				throw new ExcepcionCriptografica("Error al verificar la integridad del documento PDF: " + e.getMessage());
			}
			catch (GeneralSecurityException e)
			{
				throw new ExcepcionCriptografica("Error al verificar la integridad del documento PDF: " + e.getMessage());
			}
			
			// Sólo se admiten firmas íntegras
			if (!valido)
				throw new ExcepcionCriptografica("Error al verificar la integridad del documento PDF: la firma '" + name + "' no es válida.");

			// La última firma debe cubrir el documento entero: nada se ha añadido tras ella
			if (af.getRevision(name) == names.size() && !af.signatureCoversWholeDocument(name))
				throw new ExcepcionCriptografica("Error al verificar la integridad del documento PDF: el documento se ha modificado tras la firma '" + name + "'.");

			// Signing certificates are collected in the same order as names, and certs is later
			// built from them.
			aCerts.add(pk.getSigningCertificate());
        }
		
		if ( bObtenerFirmantes )
		{
			verifCerts = new ArrayList<VerificarCertificado> ();
			
			// certs is rebuilt from this call's signatures, replacing any earlier array.
			certs = aCerts.toArray( new X509Certificate[ aCerts.size() ] );
			
			VerificarCertificado miVerificacion = null;
			
			for ( int j=0; j < certs.length; j++ )
			{				
				// Recuperar el objeto VerificarCertificado de la cache de certificados

				BigInteger biSerial = certs[j].getSerialNumber();
				// A cache hit reuses the stored verifier; otherwise one is created for the
				// configured implementation, added, and cached with user data taken from it or
				// derived from the certificate.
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
	        			miVerificacion = new VerificarCertificadoAfirmawssImpl(certs[j]);
	        		else
		        		if (Firmador.implementacion_fnmt.equals(getImplementacionFirma()))
	        				miVerificacion = new VerificarCertificadoImpl(certs[j]);
	        			else
	        				throw new ExcepcionCriptografica("Implementación '" + getImplementacionFirma() + "' NO IMPLEMENTADA TOTALMENTE.");

					verifCerts.add( miVerificacion );
					
					if ( miVerificacion.getDatosUsuario() == null )
					{
						DatosUsuario miDatosUsuario = DatosUsuario.getInstance( certs[j], getImplementacionFirma());
						CacheManager.cachear( biSerial, miVerificacion, miDatosUsuario );
					}
					else
						CacheManager.cachear( biSerial, miVerificacion, miVerificacion.getDatosUsuario() );
				}
				
			}
		}
	}

	public Date[] getSignatureDates()
	{
		return signatureDates;
	}

	public X509Certificate[] getCerts()
	{
		return certs;
	}

	/**
	 * Copies verifCerts into an array typed for the configured implementation, or returns null for
	 * any other value; verifCerts is only set by a call with bObtenerFirmantes true.
	 */
	public VerificarCertificadoImpl[] getVerifCerts()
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
