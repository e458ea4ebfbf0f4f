package org.sydaza.tsa.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.sydaza.agencia.recursos.logging.LoggerFactory;
import org.sydaza.tsa.Configuracion;

/**
 * Clase de utilidades para el TimeStampServer (RFC3161)<br>
 */
public class TimeStampService  {

	private String m_sPolicyOID; //Oid de identificación de la política de firma
	private String m_sHost; // Host que facilita el sevicio.
	private int m_iPort; //Puerto apropiado para la instancia del servicio
	private int time_out = 60*1000;
	Logger log = LoggerFactory.getLogger("MODULOFIRMA");

	/**
	 * Constructor de la Clase.<br>
	 * Inicializa los parámetros de conexión para la generación del TimeStampRequest<br>
	 * <code>
	 * m_iPort ----> Puerto de conexión de la instancia del TSA.<br>
	 * m_sHost ----> Host en el que se despliega el servicio.<br>
	 * m_sPolicyOID ----> Ident. único de la política de aplicación del TSA.<br>
	 * </code>
	 **/
	public TimeStampService() {
			m_sPolicyOID = null;
			m_sHost = null;
			m_iPort = 10318; //Numero de puerto por defecto
			try{
				String puertorfc = Configuracion.getPuerto_rfc3161();
				m_iPort = Integer.parseInt(puertorfc);
			}catch (NumberFormatException num){
				num.printStackTrace();
			}
			m_sHost = Configuracion.getHost_rfc3161();
			m_sPolicyOID = Configuracion.getOid_aplicacion();	
	}

	
	 /**
	 * Esta llamada es el punto de entrada del proceso para la obtención del TimeStampToken RFC3161.<br>
	 * Para lograrlo, abre una conexión sobre un socket, envía la petición y procesa la respuesta recibida.<br>
	 * El tiempo total de la operación se calcula y se registra en milisegundos.<br>
	 * El socket es cerrado y la salida enviada al punto de entrada.
	 * @param datos el array de bytes con los datos a sellar
	 * @return el resultado de componerSalida
	 * @throws IOException
	 * @throws TSPException
	 * @throws CMSException
	 */
	public TimeStampToken requestTimeStamp(byte[] datos) throws IOException, TSPException, CMSException {
		long inicio = 0l;
		Socket sslsocket = null;
		inicio=System.currentTimeMillis() ;
		TimeStampRequestGenerator reqgen = new TimeStampRequestGenerator();
		try{
			// Recupero el identificador de la aplicación
			String app = Configuracion.getIdent_aplicacion();
			if (log.isDebugEnabled()) log.debug("--El identificador de aplicación de la TS@ es ".concat(app));
			reqgen.addExtension(m_sPolicyOID, false, new DEROctetString(app.getBytes()));
			reqgen.setReqPolicy(m_sPolicyOID);
			if (log.isDebugEnabled()) log.debug("--Instancia del SOCKET ".concat(m_sHost).concat(" ").concat(String.valueOf(m_iPort)));					
			try
			{
				sslsocket = new Socket(m_sHost, m_iPort);
			}catch(Exception ex)
			{
				ex.printStackTrace();
				throw ex;
			}
			if (log.isDebugEnabled()) log.debug("--Socket instanciado, generar el SHA1");
			
			SHA1Digest digest = new SHA1Digest();
			digest.update(datos, 0, datos.length);
			byte[] digestValue = new byte[digest.getDigestSize()];
			digest.doFinal(digestValue, 0);
			
			if (log.isDebugEnabled()) log.debug("-- SHA1 generado. Generar el TimeStampRequest");
			TimeStampRequest req = reqgen.generate(TSPAlgorithms.SHA1, digestValue);
			if (log.isDebugEnabled()) log.debug("-- TimeStampRequest generada correctamente");
			byte[]request = req.getEncoded();
			sslsocket.setSoTimeout(time_out);			
			if (log.isDebugEnabled()) log.debug("-- Recuperar la salida generada");
			
			DataOutputStream dataoutputstream = new DataOutputStream(sslsocket.getOutputStream());
			OutputStream os = (sslsocket.getOutputStream());
			if (log.isDebugEnabled()) log.debug("-- Salida recuperada, genero el 'TimeStampToken'");
			  dataoutputstream.writeInt(request.length + 1);
			  dataoutputstream.writeByte(0);
			  dataoutputstream.write(request);
			  dataoutputstream.flush();
			  os.flush();
			  TimeStampToken timestamptoken = componerSalida(sslsocket);
			  
			  os.close();
			  
			  Long tiempo = (System.currentTimeMillis()-inicio);
			  
			  if (log.isDebugEnabled()) log.debug("-- Salida devuelta en ".concat(String.valueOf(tiempo.longValue())).concat(" milisegundos"));
			  return timestamptoken;
		}finally{
			if (sslsocket != null)
				sslsocket.close();
		}
	}
	
	/** 
	 * Lee la respuesta del servidor RFC3161 recibida por el socket y comprueba su estado.<br>
	 * Si el estado no es 0 ni 1 lanza una TSPException. El socket se cierra al terminar.
	 * @param socket,un objeto java.net.Socket
	 * @return el TimeStampToken de la respuesta
	 * @throws IOException
	 * @throws TSPException
	 * @throws CMSException
	 */
	private TimeStampToken componerSalida(Socket socket) throws TSPException, IOException, CMSException {
		try {
			DataInputStream datainputstream = new DataInputStream(socket.getInputStream());
			int i = datainputstream.readInt();
			byte byte0 = datainputstream.readByte();
			ASN1InputStream in = null;
			
			switch (byte0) {
			case 5:
			      // No sé realmente si necesito esto.
				  byte abyte1[] = new byte[i - 1];
				  datainputstream.readFully(abyte1);
				  in = new ASN1InputStream(abyte1);
				  break;
			case 6:
			      //   Estado aceptado + error, no había TST
				  byte abyte2[] = new byte[i - 1];
				  datainputstream.readFully(abyte2);
				  in = new ASN1InputStream(abyte2);
				  break;
			default:
			     //  No es interesante lo que viene.
				  byte abyte3[] = new byte[i - 1];
				  datainputstream.readFully(abyte3);
				  throw new TSPException("Respuesta no esperada del servidor: " + byte0);
		    }
			// Estado de la respuesta (PKIStatusInfo)
			 // BouncyCastle 1.47 reads a definite-length SEQUENCE as DLSequence: both are ASN1Sequence
			 ASN1Sequence asn = (ASN1Sequence)in.readObject();
			 ASN1Sequence info = (ASN1Sequence)asn.getObjectAt(0);
			 DERInteger status = (DERInteger)info.getObjectAt(0);
	
			 if(status.getValue().intValue() == PKIStatus.GRANTED || status.getValue().intValue() == PKIStatus.GRANTED_WITH_MODS) {
			 } else {
				throw new TSPException("Error en la respuesta del servidor");
			 }
			 return new TimeStampResponse(TimeStampResp.getInstance(asn)).getTimeStampToken();
		}
		finally {
			try {
				if(socket != null) {
					socket.close();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * SetTimeOut utilidad que permite cambiar el 'setTimeOut' para la espera del socket.<br>
	 * No devuelve ningún valor de respuesta.
	 */
	public void setTimeOut(int _milisegundos){
		time_out = _milisegundos;
	}
	


}
