package org.sydaza.afirmawss.pki;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificado;
import es.telneno.certificados.VerificarCertificadoImpl;
import es.telneno.firma.ElementoFirmable;
import es.telneno.firma.ExcepcionCertificadoNoValido;
import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Firmador;
import es.telneno.firma.FirmadorFactory;
import es.telneno.firma.formatos.Formatos;
import es.telneno.firma.formatos.impl.FormatoCADESImpl;
import es.telneno.firma.formatos.impl.FormatoPDFImpl;
import es.telneno.firma.formatos.impl.FormatoPDF_PKCS7Impl;
import es.telneno.firma.formatos.impl.FormatoPKCS7Impl;
import es.telneno.firma.formatos.impl.FormatoXMLImpl;

import iaik.asn1.CodingException;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.SignedDataStream;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.rpc.ServiceException;

import org.sydaza.afirmawss.pki.certificados.Configuracion;
import org.sydaza.afirmawss.pki.validarcertificado.ClienteValidarCertificado;
import org.sydaza.afirmawss.pki.validarcertificado.xml.ExcepcionCertificado;
import org.sydaza.afirmawss.pki.validarcertificado.xml.InfoMetodoVerificacion;
import org.sydaza.afirmawss.pki.validarcertificado.xml.RespuestaCertificadoXML;
import org.sydaza.afirmawss.pki.xml.PeticionXML;
import org.sydaza.afirmawss.pki.xml.ProcesarXML;
import org.xml.sax.SAXException;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class AfirmaImpl implements Firmador {

	private static final long serialVersionUID = -6569564313945522673L;

	protected SignedDataStream signed_data;
	/**
	 * Charset used to turn the content into bytes before verification.
	 */
	protected String data_encoding = "ISO8859_1";
	X509Certificate[] certs;
	VerificarCertificado[] verifCerts;
	/**
	 * One signing date per signer, in the same order as verifCerts. Only format 11 fills it.
	 */
	Date[] aFechasFirma;

	/**
	 * Set only through setFirma, since firma never fills it.
	 */
	protected byte[] dato_firmado = null;

	//Declaramos los diferentes formatos de firma que va a poder tener el Firmador
	int nFormato = 0;
	FormatoPKCS7Impl formatoPKCS7 = null;
	FormatoPDFImpl formatoPDF = null;
	FormatoPDF_PKCS7Impl formatoPDF_PKCS7 = null;
	FormatoXMLImpl formatoXML = null;
	FormatoCADESImpl formatoCADES = null;

	private BASE64Decoder base64Decoder = new BASE64Decoder();
	private BASE64Encoder base64Encoder = new BASE64Encoder();
	
	/**
	 * Leaves nFormato at 0 without building any format object.
	 */
	public AfirmaImpl() {}
	
	/**
	 * Implementación de Firmador basada en el servicio de @firma.
	 */
	public AfirmaImpl(int _formato)
	{
		nFormato=_formato;
		// Codes 20 to 25 build the XML format, 11 PDF, 0 and 1 PKCS7, 12 PDF with PKCS7, and 30
		// CAdES. Any other code builds nothing, and verifica and estableceFirma then throw
		// ExcepcionCriptografica.
		switch (nFormato) 
		{
			case Formatos.XMLDSIG:
			case Formatos.XADES_BES:
			case Formatos.XADES_T:
			case Formatos.XADES_C:
			case Formatos.XADES_XL:
			case Formatos.XADES_A:
				formatoXML = new FormatoXMLImpl();
				formatoXML.setImplementacionFirma(Firmador.implementacion_afirma);
				break;
				
			case Formatos.PDF:
				formatoPDF = new FormatoPDFImpl();
				formatoPDF.setImplementacionFirma(Firmador.implementacion_afirma);
				break;

			case Formatos.PKCS7:
			case Formatos.CMS:
				formatoPKCS7 = new FormatoPKCS7Impl();
				formatoPKCS7.setImplementacionFirma(Firmador.implementacion_afirma);
				break;
				
			case Formatos.PDF_PKCS7:
				formatoPDF = new FormatoPDFImpl();
				formatoPDF.setImplementacionFirma(Firmador.implementacion_afirma);
				formatoPKCS7 = new FormatoPKCS7Impl();
				formatoPKCS7.setImplementacionFirma(Firmador.implementacion_afirma);
				// The combined format wraps these two instances, so estableceFirma reads its
				// results back from formatoPKCS7.
				formatoPDF_PKCS7 = new FormatoPDF_PKCS7Impl(formatoPKCS7, formatoPDF);
				formatoPDF_PKCS7.setImplementacionFirma(Firmador.implementacion_afirma);
				break;
				
			case Formatos.CADES_BES:
				formatoCADES = new FormatoCADESImpl();
				formatoCADES.setImplementacionFirma(Firmador.implementacion_afirma);
				break;
		}
		
		// Todos los formatos se crean con una implementacion de AFIRMAWSS por defecto
	}	
	
	/**
	 * Devuelve los datos del titular de un certificado
	 */
	public DatosUsuario[] getDatosFirmantes () throws ExcepcionCriptografica, ExcepcionCertificadoNoValido,IOException
	{
		// Requires estableceFirma to have run first, because verifCerts is null before that.
		DatosUsuario[] datos = new DatosUsuario[verifCerts.length];
		for (int i=0; i<verifCerts.length; i++) { 
			datos[i] = verifCerts[i].getDatosUsuario();
		}
		
		return datos;
	}
	
	/**
	 * numeroFirmante is a zero-based index into the signers. An index out of range throws
	 * ArrayIndexOutOfBoundsException, here and in the other per-signer methods.
	 */
	public Date getFechaRevocacion(int numeroFirmante) 
	{
		return verifCerts[numeroFirmante].getFechaRevocacion();
	}

	public Certificate[] getFirmantes() throws IOException {
		return certs;
	}

	public String getMotivoRevocacion(int numeroFirmante)
	{
		return verifCerts[numeroFirmante].getMotivoRevocacion();
	}


	public int getNumeroFirmantes() {
		return certs.length;
	}


	/**
	 * True if any signer's certificate has expired at fecha. False when there are no signers.
	 */
	public boolean esCertificadoCaducado(Date fecha) {
		int j = verifCerts.length;
		
		for (int i = 0; i < j; i++) { 
			if (verifCerts[i].esCertificadoCaducado(fecha))
				return true;
		}
		
		return false;
	}


	/**
	 * For PDF formats each certificate is checked at its own signing date. Other formats use the
	 * check without a date.
	 */
	public boolean esCertificadoCaducado() 
	{
		// Si es firma PDF, tenemos la fecha de la firma del PDF.
		if(nFormato == Formatos.PDF || nFormato == Formatos.PDF_CVD)
		{
			int j = verifCerts.length;
			for (int i = 0; i < j; i++) { 
				if (verifCerts[i].esCertificadoCaducado(aFechasFirma[i]))
					return true;
			}
		}else{
			int j = verifCerts.length;
			for (int i = 0; i < j; i++) { 
				if (verifCerts[i].esCertificadoCaducado())
					return true;
			}
		}
		return false;
	}


	public boolean esCertificadoCaducado(int numeroFirmante, Date fecha) {
		return verifCerts[numeroFirmante].esCertificadoCaducado(fecha);
	}


	public boolean esCertificadoCaducado(int numeroFirmante) {
		return verifCerts[numeroFirmante].esCertificadoCaducado();
	}


	/**
	 * True only if every signer is FNMT. With no signers it returns true.
	 */
	public boolean esCertificadoFNMT() {
		int j = verifCerts.length;
		
		for (int i = 0; i < j; i++) { 
			if (!verifCerts[i].esCertificadoFNMT())
				return false;
		}
		
		return true;
	}


	public boolean esCertificadoFNMT(int numeroFirmante) {
		return verifCerts[numeroFirmante].esCertificadoFNMT();
	}

	/**
	 * Always returns false, whatever the signers are.
	 */
	public boolean esCertificadoACA() 
	{
		
		// La logica de esta funcion hay que repensarla si hay mas de una firma.
		
		return false;
	}
	
	public boolean esCertificadoACA(int numeroFirmante) 
	{
		return verifCerts[numeroFirmante].esCertificadoACA();
	}

	
	/**
	 * For PDF formats a revoked certificate is not counted if its signature came before the
	 * revocation date. A signature on or after that date counts as revoked. Other formats count
	 * any revocation, and no signers gives false.
	 */
	public boolean esCertificadoRevocado() throws ExcepcionCriptografica 
	{
		// Suponemos que no es revocado 
		boolean esCertificadoRevocado=false;
		boolean esCertificadoActualRevocado = false;

		//En el caso de firma PDF hay que considerar la fecha de la firma
		if( nFormato == Formatos.PDF || nFormato == Formatos.PDF_CVD)
		{
			int j = verifCerts.length;
			
			for (int i = 0; i < j; i++) 
			{ 
				esCertificadoActualRevocado=verifCerts[i].esCertificadoRevocado();
				
				if(esCertificadoActualRevocado)
				{
					if(aFechasFirma[i].compareTo(verifCerts[i].getFechaRevocacion())<0)
					{
						esCertificadoActualRevocado=false;
					}
				}
				esCertificadoRevocado=esCertificadoRevocado || esCertificadoActualRevocado;
			}	
		}
		else
		{
		
			int j = verifCerts.length;
			
			for (int i = 0; i < j; i++) { 
				esCertificadoRevocado=esCertificadoRevocado || verifCerts[i].esCertificadoRevocado();
			}
		
		}
		
		return esCertificadoRevocado;

	}


	public boolean esCertificadoRevocado(int numeroFirmante)
		throws ExcepcionCriptografica {
		return verifCerts[numeroFirmante].esCertificadoRevocado();
	}


	public boolean esCertificadoRevocado(Date fecha) throws ExcepcionCriptografica {
		// Suponemos que no es revocado 
		boolean esCertificadoRevocado=false;
		
		int j = verifCerts.length;
		
		for (int i = 0; i < j; i++) { 
			esCertificadoRevocado=esCertificadoRevocado || verifCerts[i].esCertificadoRevocado(fecha);
		}
		
		return esCertificadoRevocado;

	}


	public boolean esCertificadoRevocado(int numeroFirmante, Date fecha) 	throws ExcepcionCriptografica {
		return verifCerts[numeroFirmante].esCertificadoRevocado(fecha);
	}


	/**
	 * Expiry and revocation are both checked at fecha.
	 */
	public boolean esCertificadoValido(Date fecha) throws ExcepcionCriptografica {
		if(esCertificadoCaducado(fecha) || esCertificadoRevocado(fecha))
		{
			return false;
		} else {
			return true;
		}
	}


	public boolean esCertificadoValido() throws ExcepcionCriptografica {
		if(esCertificadoCaducado() || esCertificadoRevocado())
		{
			return false;
		} else {
			return true;
		}
	}

	/**
	 * For a single signer, both expiry and revocation are checked at fecha.
	 */
	public boolean esCertificadoValido(int numeroFirmante, Date fecha) 	throws ExcepcionCriptografica 
	{
		if(verifCerts[numeroFirmante].esCertificadoCaducado(fecha) || verifCerts[numeroFirmante].esCertificadoRevocado(fecha) )
		{
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Firma no implementada en esta clase: devuelve siempre null.
	 *
	 * @param privateKey Clave privada usada para firmar.
	 * @param certChain Cadena de certificados.
	 * @param elemento Elemento a firmar
	 * @return byte[] null
	 * @throws ExcepcionCriptografica
	 * @throws ExcepcionCertificadoNoValido
	 */
	public byte[] firma(PrivateKey privateKey, Certificate[] certChain, ElementoFirmable elemento )    	throws ExcepcionCriptografica, ExcepcionCertificadoNoValido
	{
		
		return null;
	}

		
	/**
	 * Verifica la firma de este objeto.
	 * 
	 * @param elemento
	 * @throws ExcepcionCriptografica
	 * @throws ExcepcionCertificadoNoValido
	 */
	public void verifica(ElementoFirmable elemento) throws ExcepcionCriptografica, ExcepcionCertificadoNoValido
	{
		// The content comes from FirmadorFactory and is encoded with data_encoding before
		// verification. Format 11 verifies nothing here. Any IOException, including an unknown
		// encoding, becomes ExcepcionCriptografica.
		try {
			switch (nFormato) {
			    case Formatos.PKCS7:
			    case Formatos.CMS:
					formatoPKCS7.verificaPKCS7(FirmadorFactory.getCadenaAFirmar(elemento).getBytes(data_encoding));		
					break;
			    case Formatos.PDF:
					break;
			    case Formatos.PDF_PKCS7:
					formatoPKCS7.verificaPKCS7(FirmadorFactory.getCadenaAFirmar(elemento).getBytes(data_encoding));
					break;
			    case Formatos.XMLDSIG:
			    case Formatos.XADES_BES:
			    case Formatos.XADES_T:
			    case Formatos.XADES_C:
			    case Formatos.XADES_XL:
			    case Formatos.XADES_A:
					formatoXML.verficaXML(FirmadorFactory.getCadenaAFirmar(elemento).getBytes(data_encoding), nFormato);		
					break;
			    case Formatos.CADES_BES:
			    	formatoCADES.verificaCADES(FirmadorFactory.getCadenaAFirmar(elemento).getBytes(data_encoding));
			    	break;
			    default:
			    	throw new ExcepcionCriptografica("Formato de firma '"+nFormato+"' no implementado.");
			}
		}
		catch (IOException ioe) {
			throw new ExcepcionCriptografica(ioe);
		}
	}
		
	
	/**
	 * Establecer una firma para este objeto.
	 * 
	 * @param _firma
	 * @throws ExcepcionCriptografica
	 * @throws ServiceException 
	 * @throws IOException 
	 * @throws CodingException 
	 * @throws PKCSException 
	 * 
	 */
	public void estableceFirma(String _firma) throws IOException, PKCSException, CodingException, ExcepcionCriptografica, ServiceException
	{
		// Loads the signature and copies the signers from the format object, and all the signer
		// queries read these fields. Only format 11 sets aFechasFirma.
		switch (nFormato) {
		    case Formatos.PKCS7:
		    case Formatos.CMS:
				formatoPKCS7.estableceFirmaPKCS7(_firma);
				certs = formatoPKCS7.getCerts();
				verifCerts = formatoPKCS7.getVerifCerts();
				break;
		    case Formatos.PDF:
		    	
		    	formatoPDF.estableceFirmaPDF(_firma);
				certs = formatoPDF.getCerts();
				verifCerts = formatoPDF.getVerifCerts();
				aFechasFirma = formatoPDF.getSignatureDates();
				break;
		    case Formatos.PDF_PKCS7:
		    	formatoPDF_PKCS7.estableceFirmaPDF_PKCS7(_firma);
		    	certs = formatoPKCS7.getCerts();
				verifCerts = formatoPKCS7.getVerifCerts();
				break;		    	
		    case Formatos.XMLDSIG:
		    case Formatos.XADES_BES:
		    case Formatos.XADES_T:
		    case Formatos.XADES_C:
		    case Formatos.XADES_XL:
		    case Formatos.XADES_A:
		    	formatoXML.estableceFirmaXML(_firma);
		    	certs = formatoXML.getCerts();
				verifCerts = formatoXML.getVerifCerts();
				break;
		    case Formatos.CADES_BES:
		    	formatoCADES.estableceFirmaCADES(_firma);
		    	certs = formatoCADES.getCerts();
				verifCerts = formatoCADES.getVerifCerts();
				break;		    	
		    default:
		    	throw new ExcepcionCriptografica("Formato de firma '"+nFormato+"' no implementado.");
		}
	}
	
	/**
	 * Valida el certificado usando el servicio de validaciones y devuelve los datos del usuario.
	 * 
	 * @param oClientCert
	 * @return DatosUsuario
	 * @throws ExcepcionCriptografica
	 * @throws ServiceException
	 * @throws RemoteException 
	 */
	public static DatosUsuario obtenerDatosUsuario(X509Certificate oClientCert) 
		throws ExcepcionCriptografica, ServiceException, RemoteException 
	{
	    DatosUsuario datosUsuario = null;
	    // Validaciones XML de vuelta
	    ExcepcionCertificado excepcion=null;
	    InfoMetodoVerificacion infoVerifica=null;
	    String cRespuestaXML;
	    ClienteValidarCertificado oCli;
	    
		// Each call builds a new client with the configured URL and timeout.
		oCli = new ClienteValidarCertificado(Configuracion.getURLValidarCertificado());
		oCli.setTimeOut(Configuracion.getTimeOut());
		
		try {		
		    // Any failure while building or sending the request is wrapped in
		    // ExcepcionCriptografica.
		    cRespuestaXML = oCli.validarCertificado(PeticionXML.getPeticionValidarCertificado(oClientCert.getEncoded()));
		} catch (CertificateEncodingException e) {
			throw new ExcepcionCriptografica(e);
		} catch (RemoteException e) {
			// @firma no responde: quien llama decide si usa el verificador local
			throw e;
		} catch (Exception e) {
			throw new ExcepcionCriptografica(e);
		} 

		// These instances are replaced by the ones taken from the parsed response.
		datosUsuario   = new DatosUsuario();
		excepcion    = new ExcepcionCertificado();
		infoVerifica = new InfoMetodoVerificacion();
		// Prepara el objeto donde almacenar la respuesta analizada
		RespuestaCertificadoXML  respuesta = new RespuestaCertificadoXML();
		//Analizar la respuesta XML
		try {
			// parsear el XML
			ProcesarXML.analizarXML(cRespuestaXML,respuesta,false, false);
		} catch (SAXException e) {
			throw new ExcepcionCriptografica(e);
		}
		
		boolean esCorrecto = false;
		
		datosUsuario = respuesta.getDatosUsuario();
		excepcion    = respuesta.getExcepcionCertificado();
		infoVerifica = respuesta.getInfoMetodoVerificacion();
	
		//Si viene error del servicio web.
		if(excepcion.getCODIGOERROR()!=null && !excepcion.getCODIGOERROR().equals("")){

			// A non-empty error code from the service is checked before the revocation state.
			throw new ExcepcionCriptografica("Error en el certificado: " + excepcion.getCODIGOERROR() + " - " + excepcion.getDESCRIPCION());	
		}
		
		/* Si no esta revocado y no hay error cogemos los datos del usuario */
		if(infoVerifica.getESTADO().equals("1"))
		{
			// ESTADO "1" is handled as revoked, and the reason and date become the exception
			// message.
			throw new ExcepcionCriptografica(procesarTextoMotivoRevocacion(infoVerifica));
		}
		return datosUsuario;
	}
	
	public static String procesarTextoMotivoRevocacion(InfoMetodoVerificacion _infoVerifica) throws ExcepcionCriptografica
	{
		// MOTIVO must be an integer. Otherwise Integer.parseInt throws NumberFormatException,
		// which is not wrapped.
		String codigoRevocado = _infoVerifica.getMOTIVO();
        String motivoRevocado = VerificarCertificadoImpl.decodificarMotivoRevocacion(Integer.parseInt(codigoRevocado));
        // The day name and zone in the pattern are read in English, as @firma writes them, and the
        // parsed date is then rewritten with Date.toString.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd E HH:mm:ss z", Locale.ENGLISH);
        String fechaRevocacion = "";
        try
        {
         fechaRevocacion = df.parse(_infoVerifica.getFECHAREVOCACION()).toString();
        }catch(ParseException e)
		{
			throw new ExcepcionCriptografica("Error al parsear la fecha de revocación del certificado.");
		}
        return "Certificado revocado por '"+motivoRevocado+"'. Fecha de revocación: '"+fechaRevocacion+"'";
	}

	public byte[] getFirma() 
	{
		return dato_firmado;
	}

	public void setFirma(byte[] _dato_firmado) 
	{
		dato_firmado=_dato_firmado;
	}

	// Dada una traza en bytes la convierte a String con codificacion Base64.
	protected String codificaBASE64(byte[] datos) throws IOException 
	{ 
		String base64;
		base64 = base64Encoder.encode(datos);
		
		return base64;		
	}
	
	// Dada una traza en byte[] la decodifica desde String con codificacion Base64.
	protected byte[] decodificaBASE64(String datos) throws IOException 
	{ 
		byte[] base64;
		base64 = base64Decoder.decodeBuffer(datos);
		
		return base64;		
	}

	// Set para asignar el formato de firma al firmador
	public void setFormatoFirma(int _nFormato) {
		// Un formato distinto del construido necesita sus propias referencias de formato
		if (_nFormato != nFormato || (formatoPKCS7 == null && formatoPDF == null && formatoXML == null && formatoCADES == null)) {
			AfirmaImpl formatos = new AfirmaImpl(_nFormato);
			formatoPKCS7 = formatos.formatoPKCS7;
			formatoPDF = formatos.formatoPDF;
			formatoPDF_PKCS7 = formatos.formatoPDF_PKCS7;
			formatoXML = formatos.formatoXML;
			formatoCADES = formatos.formatoCADES;
		}
		nFormato=_nFormato;
		
	}

	
}
