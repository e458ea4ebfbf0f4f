package es.telneno.firma;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificado;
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
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.rpc.ServiceException;

public class FirmadorImpl implements Firmador {
	/* Id del Serializable */
	private static final long serialVersionUID = -6244336645494299384L;

	private static final char SEPARADOR = '#';
	
	protected SignedDataStream signed_data;

	protected String data_encoding = "ISO8859_1";

	public X509Certificate certs[];

	public VerificarCertificado verifCerts[];
	
	Date aFechasFirma[];

	/* constante que define el formato de la firma que se usará */
	public int nFormato = 0;
	
	/*	referencia a la clase que implementa el formato PKCS7 */
	FormatoPKCS7Impl formatoPKCS7 = null;
	
	/*	referencia a la clase que implementa el formato PDF */
	FormatoPDFImpl formatoPDF = null;
	
	/*	referencia a la clase que implementa el formato PDF_PKCS7 */
	FormatoPDF_PKCS7Impl formatoPDF_PKCS7 = null;
	
	/*	referencia a la clase que implementa el formato XML */
	FormatoXMLImpl formatoXML = null;
	
	/*	referencia a la clase que implementa el formato CADES */
	FormatoCADESImpl formatoCADES = null;
	

	/**
	 *	Constructor que no inicializa ningún formato de firma
	 *
	 *@param  instancia_vacia  no se utiliza
	 */
	public FirmadorImpl( String instancia_vacia ) {
	}


	/**
	 *	Constructor que recibe como parámetro el formato que se aplicará
	 *	en las diferentes operaciones de firma
	 *
	 *@param  formato  formato de firma
	 */
	public FirmadorImpl( int formato ) {
		nFormato = formato;
		switch( nFormato ) {
			case Formatos.PKCS7:
			case Formatos.CMS:
				//se crea la referencia al formato PKCS7 y se le pasa
				//el nombre de  esta Clase
				formatoPKCS7 = new FormatoPKCS7Impl();
				formatoPKCS7.setImplementacionFirma(Firmador.implementacion_fnmt);
				break;
			case Formatos.PDF:
				//se crea la referencia al formato PDF y se le pasa
				//el nombre de  esta Clase
				formatoPDF = new FormatoPDFImpl();
				formatoPDF.setImplementacionFirma(Firmador.implementacion_fnmt);
				break;
			case Formatos.PDF_PKCS7:
				//se crea la referencia al formato PDF que utilizará el formato PDF_PKCS7
				formatoPDF = new FormatoPDFImpl();
				//se crea la referencia al formato PKCS7 que utilizará el formato PDF_PKCS7
				formatoPKCS7 = new FormatoPKCS7Impl();
				//se crea la referencia al formato PDF_PKCS7 a partir de las referencias anteriores
				formatoPDF_PKCS7 = new FormatoPDF_PKCS7Impl(formatoPKCS7, formatoPDF);
				formatoPDF.setImplementacionFirma(Firmador.implementacion_fnmt);				
				formatoPKCS7.setImplementacionFirma(Firmador.implementacion_fnmt);				
				formatoPDF_PKCS7.setImplementacionFirma(Firmador.implementacion_fnmt);				
				break;
			case Formatos.XMLDSIG:
			case Formatos.XADES_BES:
			case Formatos.XADES_T:
			case Formatos.XADES_C:
			case Formatos.XADES_XL:
			case Formatos.XADES_A:
				//se crea la referencia al formato XML y se le pasa
				//el nombre de  esta Clase
				formatoXML = new FormatoXMLImpl();
				formatoXML.setImplementacionFirma(Firmador.implementacion_fnmt);
				break;
			case Formatos.CADES_BES:
				//se crea la referencia al formato CADES y se le pasa
				//el nombre de  esta Clase
				formatoCADES = new FormatoCADESImpl();
				formatoCADES.setImplementacionFirma(Firmador.implementacion_fnmt);
				break;
		}		
	}


	/**
	 *	Obtiene los datos de los firmantes
	 *
	 *@return                                datos de los Firmantes
	 */
	@Override
	public DatosUsuario[] getDatosFirmantes() throws ExcepcionCriptografica, ExcepcionCertificadoNoValido, IOException {

		Certificate[] certs = getFirmantes();
		int cantidad = certs.length;
		DatosUsuario[] datos = new DatosUsuario[cantidad];
		for (int i = 0; i < cantidad; i++) {
		  datos[i] = DatosUsuario.getInstance((X509Certificate) certs[i], Firmador.implementacion_fnmt);
		}
		return datos;
	}


	@Override
	public Date getFechaRevocacion(int numeroFirmante) {
		return verifCerts[numeroFirmante].getFechaRevocacion();
	}


	@Override
	public Certificate[] getFirmantes() throws IOException {
		return certs;
	}


	@Override
	public String getMotivoRevocacion(int numeroFirmante) {
		return verifCerts[numeroFirmante].getMotivoRevocacion();
	}


	@Override
	public int getNumeroFirmantes() {
		return certs.length;
	}


	@Override
	public boolean esCertificadoCaducado(Date fecha) {
		int j = verifCerts.length;
		for (int i = 0; i < j; i++) {
			if (verifCerts[i].esCertificadoCaducado(fecha))
				return true;
		}
		return false;
	}
	
	
	/**
	 *	Comprueba si el certificado está o estaba caducado en la fecha de generación de la firma
	 *
	 *@return         		<code>true</code> Certificado caducado
	 *						<code>false</code> Certificado vigente
	 */
	@Override
	public boolean esCertificadoCaducado() {		
		if(nFormato == Formatos.PDF || nFormato == Formatos.PDF_CVD){
			int j = verifCerts.length;
			for (int i = 0; i < j; i++) {			
				if (verifCerts[i].esCertificadoCaducado(aFechasFirma[i]))
					return true;
			}
		}
		else {
			int j = verifCerts.length;
			for (int i = 0; i < j; i++) {			
				if (verifCerts[i].esCertificadoCaducado())
					return true;
			}
		}
		return false;
	}


	@Override
	public boolean esCertificadoCaducado(int numeroFirmante, Date fecha) {
		return verifCerts[numeroFirmante].esCertificadoCaducado(fecha);
	}


	/**
	 *	Comprueba si un certificado está caducado
	 *
	 * @param numeroFirmante	número del firmante (lugar en la cadena que ocupa al firmar)
	 * @return         			<code>true</code> Certificado caducado
	 *							<code>false</code> Certificado vigente
	 */
	@Override
	public boolean esCertificadoCaducado(int numeroFirmante) {
		return verifCerts[numeroFirmante].esCertificadoCaducado();
	}


	/**
	 *	Comprueba si todos los certificados son de FNMT
	 *
	 * @return         			<code>true</code> La firma está autenticada por la FNMT
	 *							<code>false</code> Al menos uno de los certificados no es de la FNMT
	 */
	@Override
	public boolean esCertificadoFNMT() {
		int j = verifCerts.length;
		for (int i = 0; i < j; i++) {
			if (!verifCerts[i].esCertificadoFNMT())
				return false;
		}
		return true;
	}
	
	
	/**
	 *	Comprueba si todos los certificados son de FNMT-RCM
	 *
	 * @return         			<code>true</code> La firma está autenticada por la FNMT-RCM
	 *							<code>false</code> Al menos uno de los certificados no es de la FNMT-RCM
	 */
	public boolean esCertificadoFNMT_RCM() {
		int j = verifCerts.length;
		for (int i = 0; i < j; i++) {
			if (!verifCerts[i].esCertificadoFNMT_RCM())
				return false;
		}
		return true;
	}


	/**
	 *	Comprueba si un certificado es de la FNMT
	 *
	 * @param numeroFirmante	número del firmante (lugar en la cadena que ocupa al firmar)
	 * @return         <code>true</code> El certificado está autenticada por la FNMT
	 *                 <code>false</code> El certificado no es de la FNMT
	 */
	@Override
	public boolean esCertificadoFNMT(int numeroFirmante) {
		return verifCerts[numeroFirmante].esCertificadoFNMT();
	}


	/**
	 *	Comprueba si todos los certificados son de ACA
	 *
	 * @return         <code>true</code> La firma está autenticada por la ACA
	 *                 <code>false</code> Al menos uno de los certificados no es de la ACA
	 */
	@Override
	public boolean esCertificadoACA() {
		int j = verifCerts.length;
		for (int i = 0; i < j; i++) {
			if (!verifCerts[i].esCertificadoACA())
				return false;
		}
		return true;
	}


	/**
	 *	Comprueba si un certificado es de la ACA
	 *
	 * @param numeroFirmante	número del firmante (lugar en la cadena que ocupa al firmar)
	 * @return         <code>true</code> El certificado está autenticada por la ACA
	 *                 <code>false</code> El certificado no es de la ACA
	 */
	@Override
	public boolean esCertificadoACA(int numeroFirmante) {
		return verifCerts[numeroFirmante].esCertificadoACA();
	}


	/**
	 *	Comprueba si todos los certificados son de la Dirección General de la Policía
	 *
	 * @return         <code>true</code> La firma está autenticada por la DGP
	 *                 <code>false</code> Al menos uno de los certificados no es de la DGP
	 */
	
	public boolean esCertificadoDNIE() {
		int j = verifCerts.length;
		for (int i = 0; i < j; i++) {
			if (!verifCerts[i].esCertificadoDNIE())
				return false;
		}
		return true;
	}
	
	
	/**
	 *	Comprueba si un certificado es de la Dirección General de la Policía
	 *
	 * @param numeroFirmante	número del firmante (lugar en la cadena que ocupa al firmar)
	 * @return  <code>true</code> El certificado está autenticada por la Dirección General de la Policía
	 *          <code>false</code> El certificado no es de la Dirección General de la Policía
	 */
	public boolean esCertificadoDNIE(int numeroFirmante) {
		return verifCerts[numeroFirmante].esCertificadoDNIE();
	}


	/**
	 *	Comprueba si un certificado ha sido revocado
	 *
	 *@return  <code>true</code> Certificado revocado
	 *         <code>false</code> Certificado válido (no revocado)
	 */
	@Override
	public boolean esCertificadoRevocado() throws ExcepcionCriptografica {
		boolean esCertificadoRevocado = false;
		boolean esCertificadoActualRevocado = false;
		if(nFormato == Formatos.PDF || nFormato == Formatos.PDF_CVD){
			int j = verifCerts.length;
			for (int i = 0; i < j; i++) {
				esCertificadoActualRevocado = verifCerts[i].esCertificadoRevocado();
						
				if( esCertificadoActualRevocado && (aFechasFirma[i].compareTo(verifCerts[i].getFechaRevocacion()) < 0))// revocado con posterioridad a la fecha firma 
					esCertificadoActualRevocado = false;
				
				esCertificadoRevocado = esCertificadoRevocado || esCertificadoActualRevocado;
			}
		}
		else {
			int j = verifCerts.length;
			for (int i = 0; i < j; i++) {
				esCertificadoRevocado = esCertificadoRevocado || verifCerts[i].esCertificadoRevocado();
			}
		}
		return esCertificadoRevocado;
	}


	/**
	 *	Comprueba el estado de revocación de un certificado
	 *
	 * @param numeroFirmante	número del firmante (lugar en la cadena que ocupa al firmar)
	 * @return  <code>true</code> Certificado revocado
	 *          <code>false</code> Certificado válido (no revocado)
	 */
	@Override
	public boolean esCertificadoRevocado(int numeroFirmante) throws ExcepcionCriptografica {
		return verifCerts[numeroFirmante].esCertificadoRevocado();
	}


	@Override
	public boolean esCertificadoRevocado(Date fecha) throws ExcepcionCriptografica {
		boolean esCertificadoRevocado = false;
		int j = verifCerts.length;
		for (int i = 0; i < j; i++) {
			esCertificadoRevocado = esCertificadoRevocado || verifCerts[i].esCertificadoRevocado(fecha);
		}
		return esCertificadoRevocado;
	}


	@Override
	public boolean esCertificadoRevocado(int numeroFirmante, Date fecha) throws ExcepcionCriptografica {
		return verifCerts[numeroFirmante].esCertificadoRevocado(fecha);
	}


	/**
	 *	Lleva a cabo la validación del certificado e indica si se ha emitido por
	 *  la FNMT, ACA o la Dirección General de la Policía y si está vigente
	 *
	 * @return <code>true</code>	Cualquier certificado emitido por la FNMT, ACA o la DGP ha superado todas las validaciones
	 *         <code>false</code>   Algún certificado no ha superado alguna de las validaciones
	 */

	@Override
	public boolean esCertificadoValido( Date fecha) throws ExcepcionCriptografica {
		// debe estar emitido por FNMT...
		// ...y no debe haber sido revocado
		if ( esCertificadoFNMT() || esCertificadoACA() || esCertificadoDNIE() || esCertificadoFNMT_RCM()) {
			if (esCertificadoRevocado( fecha ) || esCertificadoCaducado( fecha ) )
				return false;
		} else
			return false;			
		return true;
	}


	/**
	 *	Lleva a cabo la validación del certificado e indica si se ha emitido por
     *  la FNMT, ACA o la Dirección General de la Policía, NO se tiene presente la fecha de firma
	 *
	 * @return <code>true</code>	Cualquier certificado emitido por la FNMT o la DGP, ACA ha superado todas las validaciones
	 *         <code>false</code>   Algún certificado no ha superado alguna de las validaciones
	 */
	@Override
	public boolean esCertificadoValido() throws ExcepcionCriptografica {
		// debe estar emitido por FNMT...
		// ...(o por Colegio de Abogados)...
		// ...(o por la Dirección General de la Policía)...
		// ...y no debe haber sido revocado
		if (!esCertificadoFNMT() && !esCertificadoACA() && !esCertificadoDNIE() && !esCertificadoFNMT_RCM())
			throw new ExcepcionCriptografica( "Certificado debe estar emitido por la FNMT o por el Colegio de Abogados o por la Dirección General de la Policía." );
		if (!esCertificadoRevocado() && !esCertificadoCaducado())
			return true;

		return false;
	}


	@Override
	public boolean esCertificadoValido( int numeroFirmante, Date fecha) throws ExcepcionCriptografica {
		// debe estar emitido por FNMT...
		// ...(o por Colegio de Abogados)...
		// ...(o por la Dirección General de la Policía)...
		// ...y no debe haber sido revocado
		if (!verifCerts[numeroFirmante].esCertificadoFNMT() && !verifCerts[numeroFirmante].esCertificadoACA() && !verifCerts[numeroFirmante].esCertificadoDNIE() && !verifCerts[numeroFirmante].esCertificadoFNMT_RCM())
			return false;
		if (verifCerts[numeroFirmante].esCertificadoRevocado(fecha) || verifCerts[numeroFirmante].esCertificadoCaducado(fecha))
			return false;
		return true;
	}


	/**
	 *  Firma no implementada en esta clase; devuelve siempre <code>null</code>.
	 *
	 * @param  privateKey              Clave privada del usuario
	 * @param  certChain               Cadena de certificados del usuario
	 * @param  elemento                Elemento a firmar
	 * @return                         <code>null</code>
	 */
	public byte[] firma( PrivateKey privateKey, Certificate[] certChain, ElementoFirmable elemento )
		throws ExcepcionCriptografica, ExcepcionCertificadoNoValido {
		return null;
	}


	/**
	 *  Verifica la firma establecida según el formato de firma configurado
	 *  contra los datos del elemento. <br>
	 *
	 * @param  elemento                    Elemento con los datos originales a verificar
	 * @exception  ExcepcionCriptografica Excepcion por inexistencia de claves, algoritmo u otra causa
	 */
	@Override
	public void verifica(ElementoFirmable elemento) throws ExcepcionCriptografica, ExcepcionCertificadoNoValido {
		try {
			switch (nFormato) {
				case Formatos.PKCS7:
				case Formatos.CMS:
					formatoPKCS7.verificaPKCS7(FirmadorFactory.getCadenaAFirmar( elemento ).getBytes( data_encoding ) );
					break;
				case Formatos.PDF:

					break;
				case Formatos.PDF_PKCS7:
					formatoPKCS7.verificaPKCS7(FirmadorFactory.getCadenaAFirmar( elemento ).getBytes( data_encoding ) );
					break;
				case Formatos.XMLDSIG:
				case Formatos.XADES_BES:
				case Formatos.XADES_T:
				case Formatos.XADES_C:
				case Formatos.XADES_XL:
				case Formatos.XADES_A:
					formatoXML.verficaXML(FirmadorFactory.getCadenaAFirmar( elemento ).getBytes( data_encoding ), nFormato);
					break;
				case Formatos.CADES_BES:
					formatoCADES.verificaCADES(FirmadorFactory.getCadenaAFirmar( elemento ).getBytes( data_encoding ));
					break;
				default:
					throw new ExcepcionCriptografica( "Formato de firma '" 
														+ nFormato 
														+ "' no implementado.");						
			}
		} catch( IOException ioe ) {
			throw new ExcepcionCriptografica( ioe );
		}
	}

	
	/**
	 *	Establece la firma según el formato configurado y obtiene
	 *  los certificados de los firmantes
	 *  <br>
	 *
	 * @param  _firma firma
	 * @exception  ExcepcionCriptografica Excepcion por inexistencia de claves, algoritmo u otra causa
	 */	
	@Override
	public void estableceFirma( String _firma	)
								throws IOException, PKCSException, CodingException, ExcepcionCriptografica, ServiceException
	{
		switch( nFormato ) {
			case Formatos.PKCS7:
			case Formatos.CMS:
				formatoPKCS7.estableceFirmaPKCS7( _firma );
				certs = formatoPKCS7.getCerts();
				verifCerts = formatoPKCS7.getVerifCerts();
				break;
			case Formatos.PDF:
				formatoPDF.estableceFirmaPDF( _firma );
				certs = formatoPDF.getCerts();
				verifCerts = formatoPDF.getVerifCerts();
				aFechasFirma = formatoPDF.getSignatureDates();
				break;
			case Formatos.PDF_PKCS7:
				formatoPDF_PKCS7.estableceFirmaPDF_PKCS7( _firma );
				certs = formatoPKCS7.getCerts();
				verifCerts = formatoPKCS7.getVerifCerts();
				break;
			case Formatos.XMLDSIG:
			case Formatos.XADES_BES:
			case Formatos.XADES_T:
			case Formatos.XADES_C:
			case Formatos.XADES_XL:
			case Formatos.XADES_A:
				formatoXML.estableceFirmaXML( _firma );
				certs = formatoXML.getCerts();
				verifCerts = formatoXML.getVerifCerts();
				break;
			case Formatos.CADES_BES:
				formatoCADES.estableceFirmaCADES( _firma );
				certs = formatoCADES.getCerts();
				verifCerts = formatoCADES.getVerifCerts();
				break;
			default:
				throw new ExcepcionCriptografica( "Formato de firma '" 
													+ nFormato 
													+ "' no implementado.");
		}
	}



	/**
	 *	Permite modificar el formato de firma
	 *
	 *@param  _nFormato  Integer que identifica el formato que se usará en la firma
	 */
	@Override
	public void setFormatoFirma(int _nFormato){
		// Un formato distinto del construido necesita sus propias referencias de formato
		if (_nFormato != nFormato || (formatoPKCS7 == null && formatoPDF == null && formatoXML == null && formatoCADES == null)) {
			FirmadorImpl formatos = new FirmadorImpl(_nFormato);
			formatoPKCS7 = formatos.formatoPKCS7;
			formatoPDF = formatos.formatoPDF;
			formatoPDF_PKCS7 = formatos.formatoPDF_PKCS7;
			formatoXML = formatos.formatoXML;
			formatoCADES = formatos.formatoCADES;
		}
		nFormato = _nFormato;
	}


}
