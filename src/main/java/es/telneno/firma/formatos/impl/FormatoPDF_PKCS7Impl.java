/*
 * Verifies a combined string of the form "<Base64 PDF>|<PKCS7>", taking signers from the PKCS7
 * part and running only the integrity checks on the PDF part.
 */
package es.telneno.firma.formatos.impl;

import es.telneno.certificados.VerificarCertificado;
import es.telneno.firma.ExcepcionCriptografica;

import iaik.asn1.CodingException;
import iaik.pkcs.PKCSException;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.xml.rpc.ServiceException;

public class FormatoPDF_PKCS7Impl extends FormatoFirma
{

	FormatoPKCS7Impl formatoPKCS7;	
	FormatoPDFImpl formatoPDF;
	
	X509Certificate[] certs;
	VerificarCertificado[] verifCerts;
	
	
	public FormatoPDF_PKCS7Impl( FormatoPKCS7Impl _formatoPKCS7, FormatoPDFImpl _formatoPDF )
	{
		this.formatoPKCS7 = _formatoPKCS7;		
        this.formatoPDF = _formatoPDF;
	}

	public void estableceFirmaPDF_PKCS7( String _firma ) throws ExcepcionCriptografica, IOException, PKCSException, CodingException, ServiceException
	{
		//Primero los últimos bytes que son los de la firma.
		String pk = _firma.substring( _firma.indexOf("|")+1 ); 
		formatoPKCS7.estableceFirmaPKCS7(pk);
        certs = this.formatoPKCS7.getCerts();        
        verifCerts = this.formatoPKCS7.getVerifCerts();
        
        // Y ahora los de la firma PDF.
        String pd = _firma.substring( 0, _firma.indexOf("|") );
        // The PDF part is checked with bObtenerFirmantes false, so certs and verifCerts come from
        // the PKCS7 part alone. Without a '|', the substring end of -1 throws
        // StringIndexOutOfBoundsException after the PKCS7 step has already run.
        formatoPDF.estableceFirmaPDF(pd,false);
	}
}
