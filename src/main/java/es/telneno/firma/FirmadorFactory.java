package es.telneno.firma;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificadoImpl;
import es.telneno.firma.formatos.Formatos;

import iaik.asn1.CodingException;
import iaik.pkcs.PKCSException;
import iaik.security.provider.IAIK;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;
import org.sydaza.afirmawss.pki.AfirmaImpl;
import org.sydaza.afirmawss.pki.certificados.VerificarCertificadoAfirmawssImpl;
import org.sydaza.agencia.recursos.logging.LoggerFactory;
import org.sydaza.dgtic.carfirma.adaptadores.CarFirmaAdaptadorFirma;
import org.sydaza.dgtic.carfirma.util.CarFirmaUtil;
import org.sydaza.dgtic.movil.firma.ViafirmaUtil;
import org.sydaza.tsa.impl.TSAAfirmaImpl;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Fabrica de objetos Firmador
 *
 */
    public class FirmadorFactory {
    /**
    * Objeto base 64 para decodificar en formato Base64
    */
    private BASE64Decoder base64Decoder = new BASE64Decoder();

    /**
    * Objeto base 64 para codificar en formato Base64
    */
    private BASE64Encoder base64Encoder = new BASE64Encoder();
    /**
     * Logger para almacenar el error
     */
    private static Logger oLog=null;

    static {
        // Runs once at class load. The properties path is resolved through TSAAfirmaImpl's class
        // loader. On failure the trace is only printed and oLog stays null.
        try {
            LoggerFactory.configura("es/telneno/firma/properties/log4j.properties", TSAAfirmaImpl.class.getClassLoader());
            oLog =  LoggerFactory.getLogger("MODULOFIRMA");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Constructor de la clase,para que no se pueda instanciar
     */
    private FirmadorFactory() {

        // Comprueba si el provider necesario ya ha sido insertado.
        Class claseProveedor = IAIK.class;

        // Only the exact IAIK class counts as found; a subclass would not match.
        Provider[] providers = Security.getProviders();
        boolean proveedorEncontrado = false;

        for (int i = 0, l = providers.length; i < l; i++) {
            Class clazz = providers[i].getClass();
            if (claseProveedor.equals(clazz)) {
                proveedorEncontrado = true;
            }
        }

        if (!proveedorEncontrado) {
            //Si no lo encontró lo inserta
            try {
                // Position 2 is 1-based, so IAIK becomes the second provider by preference. Any
                // failure while instantiating or inserting it is ignored.
                Security.insertProviderAt( (Provider) claseProveedor.
                                           newInstance(), 2);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Genera y devuelve la cadena reducida a firmar
     *
     * @return String con la cadena a firmar
     * @throws IOException Problemas con los streams
     */
    public static String getCadenaAFirmar(ElementoFirmable elemento
                                          ) throws IOException {
        return elemento.getDatosAFirmar();
    }

    /**
     * Devuelve un objeto Firmador con la firma establecida
     *
     * @param firma Datos a verificar
     *
     * @return Objeto Firmador
     */
    public static Firmador getInstance(String firma) throws IOException,
                                                            PKCSException,
                                                            CodingException,
                                                            ExcepcionCriptografica {
        // An empty implementation means the class configured in Init, and 0 is the format.
        return getInstance(firma,"",0);
    }

    /**
     * Devuelve un objeto Firmador con la firma establecida
     *
     * @param firma Datos a verificar
     * @param implementacion Implementación del firmador
     *
     * @return Objeto Firmador
     */
    public static Firmador getInstance(String firma, String implementacion) throws IOException,
                                                            PKCSException,
                                                            CodingException,
                                                            ExcepcionCriptografica {
        return getInstance(firma,implementacion,0);
    }
    
    
    /**
     * Devuelve un objeto Firmador con la firma establecida, según el formato
     *
     * @param firma Datos a verificar
     * @param _tipo_fichero Formato de firma
     *
     * @return Objeto Firmador
     */
    public static Firmador getInstance(String firma, int _tipo_fichero) throws IOException, PKCSException, CodingException,
            ExcepcionCriptografica {
    	return getInstance(firma,"",_tipo_fichero);
    }
    
	/**
     * Devuelve un objeto Firmador con la firma establecida, según la
     * implementación y el formato
     *
     * @param firma Datos a verificar
     * @param implementacion Implementación del firmador
     * @param _tipo_fichero Formato de firma
     *
     * @return Objeto Firmador
     */
    public static Firmador getInstance(String firma, String implementacion, int _tipo_fichero) throws IOException, PKCSException, CodingException,
            ExcepcionCriptografica {

    	// Los formatos 40 y 41 se tratan como el formato 11
    	if ((_tipo_fichero == Formatos.DOS_PASOS_PDF)||(_tipo_fichero == Formatos.DOS_PASOS_PDF_PIE)){
        	  _tipo_fichero = Formatos.PDF;
          }
    	
        // Wrapped strings recognised by CarFirmaUtil or ViafirmaUtil are replaced by their
        // getDocumentoFirmadoString result before verification.
        if (CarFirmaUtil.isCarFirmaString(firma)) {
        	firma =  CarFirmaAdaptadorFirma.getDocumentoFirmadoString(firma);
        }else if (ViafirmaUtil.isViaFirmaString(firma)) 	{
        	
        		firma = ViafirmaUtil.getDocumentoFirmadoString(firma);

         }
        
        
        // Fails before any implementation is built if there is nothing to verify.
        if (firma == null){
        	throw new ExcepcionCriptografica("Error en la recuperación del elemento firmado");
        }
        
        
   
        Firmador firmador = null;
        
        //Si se pasa como vacío se coge la implementación configurada
        if (implementacion==null || implementacion.equals("")) {
        	implementacion = Init.getClaseFirmadora();
        }
        
        // Selection is by exact string equality with the Firmador constants.
        if (Firmador.implementacion_afirma.equals(implementacion)) {
        	//implementacion usando @firma
            firmador = new AfirmaImpl(_tipo_fichero);
        }else if (Firmador.implementacion_fnmt.equals(implementacion)) {
        	//implementacion local
            firmador = new FirmadorImpl(_tipo_fichero);
        } else {
            throw new ExcepcionCriptografica("Implementación de firma no válida: " + implementacion);
        }
       
    	
    	// The format is also passed to the constructor.
    	firmador.setFormatoFirma(_tipo_fichero);
        try {
            // ExcepcionCriptografica is rethrown wrapped. PKCSException and CodingException fail
            // with no retry. IOException and any other exception retry once with FirmadorImpl,
            // even when FirmadorImpl was the first attempt.
            firmador.estableceFirma(firma);
        } catch (ExcepcionCriptografica e) {
            oLog.info("Lanzando excepción criptográfica");
            // Wrapping as the nested exception keeps the original message visible through
            // getMessage.
            throw new ExcepcionCriptografica(e);
        } catch (IOException e1) {
            oLog.error("Lanzando OI exception yendo por secundario");
            // This is a fresh instance. The format reaches it only through the constructor;
            // setFormatoFirma is not called on it.
            firmador = new FirmadorImpl(_tipo_fichero);
            try {
                firmador.estableceFirma(firma);
            } catch (Exception ex) {
                oLog.fatal(ex);
                throw new ExcepcionCriptografica(
                        "Error al instanciar el firmador de respaldo: " + ex.getMessage());
            }
        } catch (PKCSException pkex) {
            oLog.info("Error PKCSException");
            oLog.fatal(pkex);
            throw new ExcepcionCriptografica(
                    "Error al instanciar el firmador " + pkex.getMessage());
        } catch (CodingException codex) {
            oLog.info("Error CodingException");
            oLog.fatal(codex);
            throw new ExcepcionCriptografica(
                    "Error al instanciar el firmador " + codex.getMessage());
        }
        catch (Exception e) {
            // This catch takes ServiceException and runtime exceptions, and must stay after the
            // specific catches above.
            oLog.fatal("Excepción general");
            oLog.fatal(e);
            oLog.fatal("Buscando en servidor secundario");
            firmador = new FirmadorImpl(_tipo_fichero);
            try {
                firmador.estableceFirma(firma);
                oLog.error("Se ha establecido la firma por el servidor secundario");
            } catch (Exception ex) {
                oLog.fatal(ex);
                throw new ExcepcionCriptografica(
                        "Error al instanciar el firmador de respaldo: " + ex.getMessage());
            }
        }

        return firmador;
    }

	/**
     * Codifica el array de bytes a datos base 64.
     *
     * @param datos Array de bytes a codificar
     * @return Datos codificados en base 64
     * @throws IOException Problemas con los streams
     */
    protected String codificaBASE64(byte[] datos) throws IOException {
        // sun.misc.BASE64Encoder breaks its output into lines of 76 characters.
        return base64Encoder.encode(datos);
    }

    /**
     * Decodifica la cadena de datos en base 64 a array de bytes
     * @return Array de bytes decodificados
     * @throws IOException Problemas con los streams
     */
    protected byte[] decodificaBASE64(String datos) throws IOException {
        // decodeBuffer accepts the line breaks the encoder inserts.
        return base64Decoder.decodeBuffer(datos);
    }
    
    /**
     * The match is exact and case-sensitive. null and "" return false, although getInstance treats
     * "" as the configured implementation.
     */
    public static boolean isImplementacionValida(String _implementacion) {
    	ArrayList<String> aImplementaciones = new ArrayList<String>();
    	aImplementaciones.add(Firmador.implementacion_fnmt);
    	aImplementaciones.add(Firmador.implementacion_afirma);
    	
    	return aImplementaciones.contains(_implementacion);
    }

    /**
     * Devuelve los datos del usuario a la vista del certificado
     * @param _certificado X509Certificate
     * @return DatosUsuario
     */
    public static DatosUsuario obtenerDatosUsuario(X509Certificate _certificado) throws ExcepcionCriptografica{
    	// The branch follows the configured implementation, not the caller's choice.
    	String implementacion = Init.getClaseFirmadora();
    	
        if (Firmador.implementacion_afirma.equals(implementacion)) {
        	try {
        		// Remote failures become ExcepcionCriptografica and the original exception is not
        		// kept.
        		return AfirmaImpl.obtenerDatosUsuario(_certificado);
        	} catch (RemoteException rmt) {
        		throw new ExcepcionCriptografica("Error al llamar a los servicios de validación de @firma.");
        	} catch (ServiceException serv) {
        		throw new ExcepcionCriptografica("Error al llamar a los servicios de validación de @firma.");
        	}
        }else if (Firmador.implementacion_fnmt.equals(implementacion)) {
        	VerificarCertificadoImpl oVerificacion = new VerificarCertificadoImpl(_certificado);
	        // The revocation reason and date are embedded in the message.
	        if (oVerificacion.esCertificadoRevocado()) {
	            throw new ExcepcionCriptografica("Certificado revocado por '" +
	                    oVerificacion.getMotivoRevocacion() + "'. Fecha de revocación: '" +
	                    oVerificacion.getFechaRevocacion() + "'");
	        }
	        // Si no se obtienen los datos del usuario se construyen a partir del certificado
	        if (oVerificacion.getDatosUsuario()==null) {
	            return (DatosUsuario.getInstance(_certificado,Firmador.implementacion_fnmt));
	        }
	        return (oVerificacion.getDatosUsuario()); 
        }
        
        
    	// Reached by any configured value other than the two constants.
    	throw new ExcepcionCriptografica ("Implementación de firma no válida o error al parsear el certificado.");
    }
    
	public static DatosUsuario validarCertificado(X509Certificate _publica)
	throws ExcepcionCertificadoCaducado, ExcepcionCertificadoRevocado, ExcepcionCriptografica {

		String implementacion = Init.getClaseFirmadora();
		
		// Expiry is checked before revocation, so a certificate that is both expired and revoked
		// is reported as expired.
		if (Firmador.implementacion_afirma.equals(implementacion)) {
			try {
				VerificarCertificadoAfirmawssImpl d = new VerificarCertificadoAfirmawssImpl(_publica);
				if (d.esCertificadoCaducado()) 
					throw new ExcepcionCertificadoCaducado("Certificado caducado");

				if (d.esCertificadoRevocado()) {
                    String cMensajeRevocado = AfirmaImpl.procesarTextoMotivoRevocacion(d.getInfoVerificacion());
					throw new ExcepcionCertificadoRevocado(cMensajeRevocado);
				}

			return (d.getDatosUsuario());
				
			} catch (ExcepcionCertificadoCaducado cad) {
				throw cad;
			} catch (ExcepcionCertificadoRevocado rev) {
				throw rev;
			} catch (RemoteException rmt) {
				// Trato de validar con el sistema secundario
				System.err.println("Error al validar clave pública voy al secundario: " + rmt.getMessage());
				
				VerificarCertificadoImpl oVerificacion = new VerificarCertificadoImpl(_publica);
				if (oVerificacion.esCertificadoCaducado()) 
					throw new ExcepcionCertificadoCaducado("Certificado caducado");

				if (oVerificacion.esCertificadoRevocado()) 
					throw new ExcepcionCertificadoRevocado("Certificado revocado");

				return (oVerificacion.getDatosUsuario() != null ? oVerificacion.getDatosUsuario()
						: DatosUsuario.getInstance(_publica, Firmador.implementacion_fnmt));
				
			} catch (ServiceException serv) {
				System.err.println("Error al validar clave pública voy al secundario: " + serv.getMessage());
				
				VerificarCertificadoImpl oVerificacion = new VerificarCertificadoImpl(_publica);
				if (oVerificacion.esCertificadoCaducado()) 
					throw new ExcepcionCertificadoCaducado("Certificado caducado");

				if (oVerificacion.esCertificadoRevocado()) 
					throw new ExcepcionCertificadoRevocado("Certificado revocado");

				return (oVerificacion.getDatosUsuario() != null ? oVerificacion.getDatosUsuario()
						: DatosUsuario.getInstance(_publica, Firmador.implementacion_fnmt));
			} 
			catch (Exception serv) {
				System.err.println("Error al validar clave pública voy al secundario: " + serv.getMessage());
				
				VerificarCertificadoImpl oVerificacion = new VerificarCertificadoImpl(_publica);
				if (oVerificacion.esCertificadoCaducado()) 
					throw new ExcepcionCertificadoCaducado("Certificado caducado");

				if (oVerificacion.esCertificadoRevocado()) 
					throw new ExcepcionCertificadoRevocado("Certificado revocado");

				return (oVerificacion.getDatosUsuario() != null ? oVerificacion.getDatosUsuario()
						: DatosUsuario.getInstance(_publica, Firmador.implementacion_fnmt));
			}
			
		}else if (Firmador.implementacion_fnmt.equals(implementacion)) {
			
			VerificarCertificadoImpl oVerificacion = new VerificarCertificadoImpl(_publica);
			if (oVerificacion.esCertificadoCaducado()) 
				throw new ExcepcionCertificadoCaducado("Certificado caducado");

			if (oVerificacion.esCertificadoRevocado()) 
				throw new ExcepcionCertificadoRevocado("Certificado revocado");
			// Si no se obtienen los datos del usuario se construyen a partir del certificado
			if (oVerificacion.getDatosUsuario()==null) {
				// The result is built from the certificate itself and tagged with
				// implementacion_fnmt.
				return (DatosUsuario.getInstance(_publica,Firmador.implementacion_fnmt)); 
			}
			return (oVerificacion.getDatosUsuario());
		}

		throw new ExcepcionCriptografica ("Implementación de firma no válida o error al parsear el certificado.");

		
	}

}
