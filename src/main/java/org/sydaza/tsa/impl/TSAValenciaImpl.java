package org.sydaza.tsa.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.sydaza.tsa.Configuracion;
import org.sydaza.tsa.DatosTSA;
import org.sydaza.tsa.excepciones.TSAGenerationException;
import org.sydaza.tsa.util.TSAUtil;

/**
 * Implementación de la interfaz TSA para la Generación de Selladores de Tiempo 
 * sobre la Autoridad de Certificación.
 *
 */
public class TSAValenciaImpl    extends TSAImpl
{

	private DatosTSA miTSA = new DatosTSA();
	protected int tokSzEstimate = 6704;
	private TimeStampToken miTimeStampToken;
	private int time_out = 60 * 1000;

	public TSAValenciaImpl()
	{
		try
		{
			Security.addProvider(new BouncyCastleProvider());
		} catch (Exception ex) 
		{
			//no hace nada
		}
	}

	/**
	 * Genera un token de sellado de tiempo sobre unos datos concretos.
	 * 
	 * @param _datosASellar
	 * @return DatosTSA
	 * @throws TSAGenerationException
	 */
	@Override
	public DatosTSA generarSelladoTiempo(byte[] _datosASellar)           throws TSAGenerationException 
	{

		TimeStampResponse resp = null;
		TimeStampRequest request = null;

		try 
		{

			// SE GENERA UNA PETICIÓN
			TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
			
			//se pide a la TSA que incluya su certificado X.509 en la respuesta
			reqGen.setCertReq(true);
			BigInteger nonce = BigInteger
					.valueOf(System.currentTimeMillis());

			//los datos recibidos se envian tal cual como huella SHA-1
			request = reqGen.generate(X509ObjectIdentifiers.id_SHA1.getId(),
					_datosASellar, nonce);
			byte[] enc_req = request.getEncoded();

			// SE OBTIENE EL SELLADO DESDE LA AUTORIDAD DE CERTIFICACIÓN
			URL url = new URL(Configuracion.getTsa_url_accv());
			URLConnection urlConn = url.openConnection();
			urlConn.setConnectTimeout(time_out);
			urlConn.setReadTimeout(time_out);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type",
					"application/timestamp-query");
			urlConn.setRequestProperty("Content-Transfer-Encoding", "binary");
			OutputStream printout = urlConn.getOutputStream();
			printout.write(enc_req);
			printout.flush();
			printout.close();

			InputStream in = (InputStream) urlConn.getInputStream();

			resp = new TimeStampResponse(in);
			try
			{
				resp.validate(request);
			}
			catch (TSPException tespex)
			{
				throw new TSAGenerationException("Respuesta no v\u00e1lida del servidor "
						+ Configuracion.getTsa_url_accv() + ": " + tespex.getMessage());
			}
			miTimeStampToken = resp.getTimeStampToken();
			miTSA = TSAUtil.timeStampTokenToDatosTSA(miTimeStampToken);

		} catch (SocketTimeoutException sTo) 
		{
			throw new TSAGenerationException("Time-out en la conexión con el servidor "
					+ Configuracion.getTsa_url_accv() + ": "
					+ sTo.getMessage());
		} 
		catch (TSAGenerationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			//en caso de excepciones se informa del error
			throw new TSAGenerationException("Error en la conexi\u00f3n con el servidor "
					+ Configuracion.getTsa_url_accv() + ": " + e.getMessage());
		}

		return miTSA;

	}

	/**
	 * Establece el time-out de conexión al servidor.
	 * 
	 * @param _milisegundos
	 *            Time-out en milisegundos.
	 */
	@Override
	public void setTimeOut(int _milisegundos) {
		time_out = _milisegundos;
	}

	/**
	 * Devuelve el nombre de la clase de la implementación de la factoría cuando
	 * la implementación es válida para el token.
	 * 
	 * @param _tokenAValidar
	 *            Token a validar.
	 * @return String
	 * @throws Exception
	 */
	public static String esEstaImplementacionTSAValenciaImpl(
			TimeStampToken _tokenAValidar) throws Exception {

		// CREO UNA FACTORIA DE CERTIFICADOS
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		//INICIO EL FLUJO DE MEMORIA PARA LEER EL CERTIFICADO EN MEMORIA
		ByteArrayInputStream oB = new ByteArrayInputStream(
				Configuracion.pubTSA.get(Configuracion.TSAVALENCIA));
		//LEO LOS CERTIFICADOS DE LA COLECCION
		Collection c = cf.generateCertificates(oB);
		//CONVIERTO LOS CERTIFICADOS LEIDOS A UN ARRAY
		Object[] miArray = c.toArray();
		//RECORRO LOS CERTIFICADOS DEL PADRE Y LES ENFRENTO EL DEL TOKEN
		for (int u = 0; u < miArray.length; u++) {
			if (miArray[u] instanceof Certificate) {
				//OBTENGO UN CERTIFICADO Y SU CLAVE PUBLICA
				Certificate mmi = (Certificate) miArray[u];
				//CLAVE PUBLICA DEL CERTIFICADO EN EL ARRAY
				PublicKey ROOT_PUBLIC = mmi.getPublicKey();
				//OBTENGO LOS CERTIFICADOS DEL TOKEN
				CertStore certs = _tokenAValidar.getCertificatesAndCRLs(
						"Collection", "BC");
				//FIRMANTE
				X509Certificate TSA = (X509Certificate) certs.getCertificates(
						null).iterator().next();

				try {
					//PROBAMOS A VERIFICAR EL PADRE CON LA CADENA ACTUAL 
					TSA.verify(ROOT_PUBLIC); //AQUI SE LANZA LA EXCEPCION

					return "org.sydaza.tsa.impl.TSAValenciaImpl";

				} catch (Exception e) {
				}

			} //FIN - SI ES CERTIFICADO
		} //FIN PARA CADA UNO DE LOS CERTIFICADOS

		return null;
	}

}
