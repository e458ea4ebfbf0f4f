/*
 * Builds JAX-WS service clients for a timestamp web service. Class loading first registers an SSL
 * provider and resolves the WSDL from the classpath. Instances then bind that WSDL to a service
 * chosen by name, such as CREAR_TIMESTAMP or VERIFICAR_TIMESTAMP.
 */
package org.sydaza.tsa.util;

import com.sun.net.ssl.internal.ssl.Provider;

import java.net.URL;
import java.security.Security;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.sydaza.tsa.Configuracion;

public class CrearServicioWebTS
    extends Service
{
    /**
     * Resolved once, at class load, from the configured WSDL name; it is null if the classpath has
     * no such resource.
     */
    public final static URL CREATETIMESTAMPWS_WSDL_LOCATION;
    /**
     * Identificador del servicio que ofrece el Timestamp
     */
    public final static String CREAR_TIMESTAMP = "CreateTimeStampWS";
    /**
     * Identificador del servicio que verifica un Timestamp
     */
    public final static String VERIFICAR_TIMESTAMP= "VerifyTimeStampWS";
    

    static {
        Security.addProvider(new Provider());
        CREATETIMESTAMPWS_WSDL_LOCATION = CrearServicioWebTS.class.getResource(Configuracion.getNombre_wsdl());
    }

    public CrearServicioWebTS(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public CrearServicioWebTS(String _serviceName) {
        // The caller's name becomes the QName local part in a fixed namespace; for example,
        // VERIFICAR_TIMESTAMP selects "VerifyTimeStampWS".
        super(CREATETIMESTAMPWS_WSDL_LOCATION,new QName("http://www.map.es/TSA/V1/TSA.wsdl",_serviceName));        
    }
}
