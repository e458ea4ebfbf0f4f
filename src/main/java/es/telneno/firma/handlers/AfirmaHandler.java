/*
 * Signs outgoing SOAP requests with WS-Security inside an Axis handler chain. invoke turns the
 * current envelope into a DOM document. createBinarySecurityToken adds a Security header and an
 * XML signature, carrying the certificate as a directly referenced binary security token. The
 * signed envelope then replaces the request envelope. Keystore settings come from
 * webservices.properties on the classpath and are copied into miProperties under the Merlin key
 * names, which both the crypto factory and the signer read.
 */
package es.telneno.firma.handlers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.SOAPPart;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.soap.MessageFactoryImpl;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sun.security.provider.Sun;

public class AfirmaHandler extends BasicHandler{
	
	
	
	/**
	 * Shared between calls: initializateCryptoProperties fills it, and createBinarySecurityToken
	 * then reads the signing alias and its password from it.
	 */
	Properties miProperties = new Properties();

	
	/**
	 * Any failure, from conversion through signing to replacement, is printed and rethrown wrapped
	 * in an AxisFault instead of letting the unsigned envelope continue.
	 */
	public void invoke(MessageContext msgContext) throws AxisFault {
		Document doc = null;
		SOAPMessage secMsg= null;
		try {
			SOAPMessage msg = msgContext.getCurrentMessage();
			
			doc = ((SOAPEnvelope)msg.getSOAPPart().getEnvelope())
	        .getAsDocument();
			
			 secMsg = createBinarySecurityToken(doc);
			
			 // Se sustituye el sobre del mensaje de la petición
			 // por el sobre firmado.
			 ((SOAPPart)msgContext.getRequestMessage().getSOAPPart()).setCurrentMessage(secMsg.getSOAPPart().getEnvelope(),SOAPPart.FORM_SOAPENVELOPE);
		} catch (Exception e) {
			e.printStackTrace();
			throw AxisFault.makeFault(e);
		}
	}

	



	private SOAPMessage createBinarySecurityToken(Document soapEnvelopeRequest) throws TransformerConfigurationException, TransformerException, TransformerFactoryConfigurationError, IOException, SOAPException, KeyStoreException, CredentialException, NoSuchAlgorithmException, CertificateException {
		Crypto crypto = null;
		WSSecHeader wsSecHeader = null;
		WSSecSignature wsSecSignature = null;
		
		try {
			// Se registra el proveedor de criptografía Sun
			Security.addProvider(new Sun());
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    
	    // Null actor and mustUnderstand false: the Security header targets the default recipient
	    // without requiring it to process the header.
	    wsSecHeader = new WSSecHeader(null, false);

	    wsSecSignature = new WSSecSignature();
	    
	    
	    // This call also fills miProperties, which setUserInfo reads two lines below, so
	    // setUserInfo must stay after it or it gets null alias and password.
	    crypto = CryptoFactory.getInstance("org.apache.ws.security.components.crypto.Merlin",initializateCryptoProperties());
	    // The signing certificate goes into a BinarySecurityToken, and the signature's KeyInfo
	    // points to it by direct reference.
	    wsSecSignature.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);
	    wsSecSignature.setUserInfo(miProperties.getProperty("org.apache.ws.security.crypto.merlin.keystore.alias"), miProperties.getProperty("org.apache.ws.security.crypto.merlin.alias.password"));
	    
	    wsSecHeader.insertSecurityHeader(soapEnvelopeRequest);
		
        // The header must already be inserted, and prepare must precede build, which completes the
        // prepared signature.
        wsSecSignature.prepare(soapEnvelopeRequest, crypto, wsSecHeader);
        
        Document secSOAPReqDoc = wsSecSignature.build(soapEnvelopeRequest, crypto,
        		wsSecHeader);
 
        Element element = secSOAPReqDoc.getDocumentElement();
        
        DOMSource source = new DOMSource(element);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamResult streamResult = new StreamResult(baos);
        // An identity transform writes the signed root element as UTF-8 bytes. These are decoded,
        // re-encoded and parsed by Axis' MessageFactoryImpl into a new message with no MIME
        // headers.
        TransformerFactory.newInstance()
                          .newTransformer()
                          .transform(source, streamResult);
 
        String secSOAPReq = new String(baos.toByteArray(), "UTF-8");
 
        MessageFactory mf = new MessageFactoryImpl();
        SOAPMessage res = mf.createMessage(null,
                                           new ByteArrayInputStream(secSOAPReq.getBytes("UTF-8")));
		return res;
	}




	/**
	 * Only IOException is caught here. Properties rejects null values, so any of the five
	 * webservices.authorization entries missing from the file throws a NullPointerException, which
	 * reaches invoke as an AxisFault.
	 */
	private Properties initializateCryptoProperties() {
		Properties res = new Properties();
		InputStream oIN =null;
		try {
			oIN = AfirmaHandler.class.getClassLoader().getResourceAsStream("webservices.properties");
			res.load(oIN);
			oIN.close();
		} catch (IOException ex) {
			
			ex.printStackTrace();
		}
		
		 miProperties.setProperty("org.apache.ws.security.crypto.provider","org.apache.ws.security.components.crypto.Merlin");
		 miProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.type",res.getProperty("webservices.authorization.ks.pki.type"));
		 miProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.password",res.getProperty("webservices.authorization.ks.pki.password"));
		 miProperties.setProperty("org.apache.ws.security.crypto.merlin.keystore.alias",res.getProperty("webservices.authorization.ks.pki.cert.alias"));
		 miProperties.setProperty("org.apache.ws.security.crypto.merlin.alias.password",res.getProperty("webservices.authorization.ks.pki.cert.password"));
		 miProperties.setProperty("org.apache.ws.security.crypto.merlin.file",res.getProperty("webservices.authorization.ks.pki.path"));
		 
		 // Returns the field rather than res, so the crypto factory and setUserInfo see the same
		 // settings.
		 return miProperties;
	}

}
