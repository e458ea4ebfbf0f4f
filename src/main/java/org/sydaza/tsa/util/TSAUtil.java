package org.sydaza.tsa.util;

import es.telneno.util.StreamUtil;
import es.telneno.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPUtil;
import org.bouncycastle.tsp.TimeStampToken;
import org.sydaza.agencia.tipos.Fecha;
import org.sydaza.agencia.tipos.FechaFactoria;
import org.sydaza.tsa.Configuracion;
import org.sydaza.tsa.DatosTSA;
import org.sydaza.tsa.excepciones.TSAGenerationException;
import org.sydaza.tsa.excepciones.TSAValidationException;

import sun.misc.BASE64Decoder;

/**
 * Clase de utilidades para el TimeStamp
 */
public class TSAUtil {
	
	public static BASE64Decoder oDecoderBase64 = new BASE64Decoder();
			
	
	 /**
     *
     * Vector con la implementación de las distintas TSAs
     */
    public static String[ ]IMPLEMENTACIONES ={
        "org.sydaza.tsa.impl.TSAAfirmaImpl",
        "org.sydaza.tsa.impl.TSAValenciaImpl",
        "org.sydaza.tsa.impl.TSACatcertImpl",
        "org.sydaza.tsa.impl.TSAAfirmaWSImpl"
        };
    
    /**
     * Transforma la cadena Base64 recibida en un TimeStampToken de Bcc
     * @param _tokenBase64 Cadena Base64 que contiene un TimeStampToken
     * @return Un objeto TimeStampToken de la librería BCC
     */
    public static TimeStampToken tokenBase64ToTimeStampToken(String _tokenBase64)
        throws TSAGenerationException{
        	try{
	            CMSSignedData oCMS = new CMSSignedData(oDecoderBase64.decodeBuffer(_tokenBase64));
	            return new TimeStampToken(oCMS);
        	} catch (CMSException cex){
        		 throw new TSAGenerationException("");
        	}catch (TSPException tsex){
       		 throw new TSAGenerationException("");
        	}catch (IOException iex){
       		 throw new TSAGenerationException("");
        	}
        }
    
    public static byte[] getSHA1(byte[] _datosOriginales){
    	 SHA1Digest digest = new SHA1Digest();
         digest.update(_datosOriginales, 0, _datosOriginales.length);
         byte[] digestValue = new byte[digest.getDigestSize()];
         digest.doFinal(digestValue, 0);
         return digestValue;	
    }
    
    
   /**
    * Retorna la información contenida en el objeto TimeStamp. 
    * 
    * @param _token Objeto TimeStampToken
    * @return DatosTSA que contiene el objeto convertido.
    * 
    * @throws IOException
    */
   public static DatosTSA timeStampTokenToDatosTSA(TimeStampToken _token)
            throws IOException {
        DatosTSA oDatos = new DatosTSA();        
        oDatos.setTimeStampToken(_token);
        oDatos.setTokenBase64(StreamUtil.codifica64(_token.getEncoded()).toString());
        oDatos.setFecha(getFechaTimeStampToken(_token));
        return oDatos;
    }
    
   /**
    * Comprueba que el token recibido coincide con el dato original
    *
    * @param _tokenAValidar Token a validar
    * @param _datosOriginales Datos originales a validar
    * @return Resultado de la validación del token  
    *
    * @see SHA1Digest
    */
    public static boolean esTokenIntegro(TimeStampToken _tokenAValidar, byte[]_datosOriginales)
            {			            
            byte[] bytesToken = _tokenAValidar.getTimeStampInfo().getMessageImprintDigest();
            // Si las longitudes coinciden se comparan los resúmenes de ambos
            if(bytesToken.length != _datosOriginales.length){
            	 return Arrays.equals(bytesToken, getSHA1(_datosOriginales));
            }   
            return Arrays.equals(getSHA1(bytesToken), getSHA1(_datosOriginales));
    }
   
   public static boolean esTokenIntegro(String _tokenBase64,byte[]_datosOriginales)
    	throws TSAGenerationException {
  
    	return esTokenIntegro(tokenBase64ToTimeStampToken(_tokenBase64),_datosOriginales);
   }
          
 
   
   
   /**
    * Método que devuelve un objeto Fecha (MLIB) con la fecha y hora de exp del TimeStampToken proporcionado
    * @param _token TimestampToken de entrada
    * @return Fecha con la fecha y hora de generación del TimeStampToken en formato dd-MM-aaaa HH:mm:ss
    */
   public static Fecha getFechaTimeStampToken(TimeStampToken _token){
	   Fecha oFecha = FechaFactoria.getInstance();	
       oFecha.setValue(_token.getTimeStampInfo().getGenTime());
       oFecha.setFormatoDefecto("dd-MM-yyyy HH:mm:ss");
       return oFecha;
   }
   
   /**
    * Método que devuelve un objeto Fecha (MLIB) con la fecha y hora de exp del XML proporcionado
    * @param _timeStampXML XML de entrada con los datos del TimeStamp
    * @return Fecha con la fecha y hora de generación del XML en formato dd-MM-aaaa HH:mm:ss
    * @throws TSAGenerationException 
    */
   public static Fecha getFechaTimeStampXML(String _timeStampXML) throws TSAGenerationException{
	   Fecha oFecha =  FechaFactoria.getInstance();
	   try{
			oFecha.setFormatoDefecto("dd-MM-yyyy HH:mm:ss");
		 	String fXMLgregorian =XMLUtil.getNodoFromXMLString(_timeStampXML,"dss:CreationTime");
		 	if ("".equals(fXMLgregorian)) {
		 		throw new TSAGenerationException("No se ha podido localizar el nodo timestamp.");
		 	}
		 	XMLGregorianCalendar ogXML = DatatypeFactory.newInstance().newXMLGregorianCalendar(fXMLgregorian);
			oFecha.setValue(ogXML.toGregorianCalendar().getTime());
	   }catch (DatatypeConfigurationException dat){
		   throw new TSAGenerationException("Error en el parseo del TIMESTAMP XML: ".concat(dat.getMessage()));  
	   }
		return oFecha;
   }
   
   public static DatosTSA validarSelladoTiempoRFC3161(String _tokenBase64, byte[] _bytesOriginales) throws TSAValidationException {
	   try{
		   DatosTSA miTSA=null;
		   // Transformamos en timeStampToken
		   TimeStampToken tokenAValidar = tokenBase64ToTimeStampToken(_tokenBase64) ;
		   BouncyCastleProvider provider = new BouncyCastleProvider();
		   Security.addProvider(provider); 

		   CertStore certs = tokenAValidar.getCertificatesAndCRLs ("Collection", "BC");
		   X509Certificate TSA = (X509Certificate) certs.getCertificates(null).iterator().next(); 
		   TSPUtil.validateCertificate(TSA);

		   CertificateFactory cf = CertificateFactory.getInstance ("X.509");
		   if(TSA != null){		
			   tokenAValidar.validate(TSA,"BC");
			   if (!esTokenIntegro(tokenAValidar, _bytesOriginales))
			         throw new TSAValidationException("ERROR en la validación de la integridad de los datos del TimeStampToken");
			   String[] TSA_CA_NAMES = Configuracion.getCA_TIPOS();
			   Collection c ;
			   for (int j =0;j<TSA_CA_NAMES.length;j++){
				   ByteArrayInputStream oB = new ByteArrayInputStream (Configuracion.pubTSA.get(TSA_CA_NAMES[j]));
				   c = cf.generateCertificates(oB);
				   Object[] miArray = c.toArray();			
				   for (int u=0;u<miArray.length;u++){
					   if (miArray[u] instanceof Certificate){
						   Certificate mmi = (Certificate)miArray[u];
						   PublicKey ROOT_PUBLIC = mmi.getPublicKey();
						   try {
							   TSA.verify(ROOT_PUBLIC);  
							   miTSA = timeStampTokenToDatosTSA(tokenAValidar);
							   return miTSA;
	                       } catch (Exception e) {
	                    	   // No es el certificado no se hace nada
	                       }
					   }
				   }
			   }
			   throw new TSAValidationException("ERROR al VALIDAR EL SELLO DE TIEMPO: NO se ha podido verificar la clave pública");
		   }else{
			   throw new TSAValidationException("ERROR en la verificacación del certificado");
		   }
	   } catch (TSAGenerationException tsa){
		   throw new TSAValidationException("ERROR al el TSA: "+tsa.getMessage());
	   } catch (TSPException tspEx) {
		   throw new TSAValidationException("ERROR al generar la llamada para la validación del TSA: "+tspEx.getMessage());
	   }catch (CMSException cmsEx) {
		   throw new TSAValidationException("ERROR al generar la llamada para la validación del TSA: "+cmsEx.getMessage());	   
	   }catch (CertStoreException cmsEx) {
		   throw new TSAValidationException("ERROR al generar la llamada para la validación del TSA: "+cmsEx.getMessage());	   
	   }catch (CertificateException cmsEx) {
		   throw new TSAValidationException("ERROR al generar la llamada para la validación del TSA: "+cmsEx.getMessage());	   
	   }catch(NoSuchAlgorithmException algEx){
		   throw new TSAValidationException("Algoritmo SHA1 no soportado. Error al generar el resumen de la información: "+algEx.getMessage());	   
	   }catch(NoSuchProviderException providerEx){
		   throw new TSAValidationException("ERROR en la validación del TimeStampToken. Proveedor de seguridad no encontrado "+providerEx.getMessage());	   
	   }
	    
   }
   
   public static DatosTSA validarSelladoTiempoXML(String _tokenBase64, byte[]_datosOriginales) throws TSAValidationException{
	  TimeStampWS oT = new TimeStampWS();
	  oT.getVerifyTimeStampXML(_datosOriginales,_tokenBase64);	   
	  DatosTSA nuevoTSA = new DatosTSA(); 
	  nuevoTSA.setTokenBase64(_tokenBase64);
	  try{
		  nuevoTSA.setFecha(getFechaTimeStampXML(_tokenBase64));
		  return nuevoTSA;
	  }catch (TSAGenerationException e){
		  throw new TSAValidationException("No se ha podido extraer la fecha del TimeStampToken: ".concat(e.getMessage()));  
	  }
   }
   
}
