package es.telneno.firma.cache;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificado;
import es.telneno.firma.properties.Prop;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.sydaza.agencia.recursos.cache.GestorCaches;
import org.sydaza.agencia.recursos.logging.LoggerFactory;
import org.sydaza.agencia.tipos.Fecha;
import org.sydaza.agencia.tipos.FechaFactoria;

/**
 * CacheManager: Maneja una hashtable con certificados ya verificados y
 * autenticados con los datos que extrae de ellos
 */
public class CacheManager {
    /**
     * El nombre asociado a esta caché
     */
    private static final String nombreCache = CacheManager.class.getName();

    /**
     * Tiempo maximo almacenado en cache
     */
    private static int intervaloCache;

    /**
     * Las propiedades leidas del fichero especifico
     */
    private static Properties oCacheProperties = new Properties();

    /**
     * Cadena con los tipos de certificados que se desea cachear
     */
    private static String tipos;

    /**
     * Especifica si se usa el EHCache o la manera propia de cachear los
     * certificados
     */
    private static boolean usarEhCache = false;

    /**
     * Vector con los numeros de serie de los certificados para los que se desea
     * cachear
     */
    private static Vector<String> certificadosConcretos = new Vector<String>();

    /**
     * Cache donde se cachean los datos. Se usara si no se desea usar EHCache
     */
    private static Hashtable<BigInteger, VerificarCertificadoCache> cacheCertificados = null;

    /**
     * Logger para las trazas
     */
    private static Logger log = LoggerFactory.getLogger("MODULOFIRMA");

    /**
     * Inicializa los Properties leidos desde el archivo cache.properties y
     * crea la hashtable si no se usa el EHCache o la cache de EHCache
     */
    static {
        try {
            oCacheProperties.load(Prop.class.getResourceAsStream("cache.properties"));
            tipos = oCacheProperties.getProperty("cache.tipo");
            String cConcretos = oCacheProperties.getProperty("cache.concretos");
            if (cConcretos != null) {
                StringTokenizer oToken = new StringTokenizer(cConcretos, "|");
                while (oToken.hasMoreTokens()) {
                    certificadosConcretos.add(oToken.nextToken());
                }
            }
            usarEhCache = Boolean.parseBoolean(oCacheProperties.getProperty("cache.ehcache"));

            // si se va a usar EHCache
            if (usarEhCache) {
                GestorCaches.addCache(nombreCache, "cache.properties", Prop.class.getClassLoader());
            } else {
                intervaloCache = Integer.parseInt(oCacheProperties.getProperty("cache.timer")) *
                                 60000; //lo pasamos a milisegundos
                cacheCertificados = new Hashtable<BigInteger, VerificarCertificadoCache>();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public CacheManager() {
    }

    /**
     * Método para guardar los datos de un certificado en cache
     *
     * @param _serial
     * @param _verificarCertificado
     * @param _datosUsuario
     */
    public static synchronized void cachear(BigInteger _serial,
                                            VerificarCertificado _verificarCertificado, DatosUsuario _datosUsuario) {
        //si no existen o no se permite cachear, salimos del metodo
        if (_datosUsuario != null && isCacheable(_datosUsuario.getTipo(), _serial)) {
            VerificarCertificadoCache oVerificarCertificado =
                    new VerificarCertificadoCache(_verificarCertificado);
            oVerificarCertificado.setDatosUsuario(_datosUsuario);
            oVerificarCertificado.setNumPeticiones();
            if (usarEhCache) {
                GestorCaches.put(_serial, oVerificarCertificado, nombreCache);
            } else {
                //lo añadimos en la hashtable
                cacheCertificados.put(_serial, oVerificarCertificado);
            }

            if (log.isInfoEnabled()) {
                Fecha oFech = FechaFactoria.getInstance();
                oFech.setValue();
                log.info("----");
                log.info(" - Cacheando validaci\u00f3n y datos del certificado con n\u00ba de serie " +
                         String.valueOf(_serial) + " [" +
                         oFech.toString("dd-MM-yyyy HH:mm:ss") + "]");
                log.info("----");
            }
        }
    }

    /**
     * Método para borrar los datos de un certificado de la cache
     *
     * @param _serial String
     */
    public static synchronized void borrarCertificado(String _serial) {
        BigInteger miSerial = new BigInteger(_serial);
        if (usarEhCache) {
            GestorCaches.remove(miSerial, nombreCache);
        } else {
            cacheCertificados.remove(miSerial);
        }
    }

    /**
     * Método para obtener los datos de un certificado de la hashtable
     *
     * @param _serial BigInteger
     * @return VerificarCertificado
     */
    public static synchronized VerificarCertificado getVerificarCertificado(BigInteger _serial) {
        VerificarCertificado oResul = null;
        VerificarCertificadoCache oVerificarCertificado =
                (usarEhCache ? (VerificarCertificadoCache) GestorCaches.get(_serial, nombreCache) :
                        cacheCertificados.get(_serial));
        //si no hemos usado EHCache y existe el objeto
        if (oVerificarCertificado != null && !usarEhCache &&
            System.currentTimeMillis() - oVerificarCertificado.getHoraCarga() >
            intervaloCache) {
            //si ha caducado, ya no se devolvera el objeto
            oVerificarCertificado = null;
        }
        if (oVerificarCertificado != null) {
            //incrementamos en uno las peticiones
            oVerificarCertificado.setNumPeticiones();
            oResul = oVerificarCertificado.getVerificarCertificado();
        }
        return oResul;
    }

    /**
     * Método para obtener los datos del usuario de un certificado de la hashtable
     *
     * @param _serial BigInteger
     * @return DatosUsuario
     */
    public static synchronized DatosUsuario getDatosUsuario(BigInteger _serial) {
        DatosUsuario oResul = null;
        VerificarCertificadoCache oVerificarCertificado =
                (usarEhCache ? (VerificarCertificadoCache) GestorCaches.get(_serial, nombreCache) :
                        cacheCertificados.get(_serial));
        //si no hemos usado EHCache y existe el objeto
        if (oVerificarCertificado != null && !usarEhCache &&
            System.currentTimeMillis() - oVerificarCertificado.getHoraCarga() >
            intervaloCache) {
            //si ha caducado, ya no se devolvera el objeto
            oVerificarCertificado = null;
        }
        if (oVerificarCertificado != null) {
            oResul = oVerificarCertificado.getDatosUsuario();
        }
        return oResul;
    }

    /**
     * Setter del intervalo entre refrezcos de la hashtable en minutos
     *
     * @param _intervaloCache int
     */
    public static void setIntervaloCache(int _intervaloCache) {
        if (usarEhCache) {
            //lo modificamos a segundos
            GestorCaches.getConfiguracion(CacheManager.nombreCache)
                        .setTimeToLiveSeconds(_intervaloCache * 60);
        } else {
            intervaloCache = _intervaloCache * 60000;
        }
    }

    /**
     * Getter del intervalo entre refrezcos de la hashtable en minutos
     *
     * @return int
     */
    public static int getIntervaloCache() {
        return (usarEhCache ? (int) GestorCaches.getConfiguracion(CacheManager.nombreCache).
                         getTimeToLiveSeconds() / 60 :
                intervaloCache / 60000);
    }

    /**
     * Método para obtener la hashtable con todos certificados almacenados en cache
     *
     * @return Hashtable
     */
    public static Hashtable<BigInteger, VerificarCertificadoCache> getCache() {
        Hashtable<BigInteger, VerificarCertificadoCache> oResul = new Hashtable<BigInteger, VerificarCertificadoCache>();
        //obtenemos los certificados del cache
        if (usarEhCache) {
            for (Object serial : GestorCaches.getCache(nombreCache)
                                                              .getKeysWithExpiryCheck()) {
                oResul.put((BigInteger) serial,
                        (VerificarCertificadoCache) GestorCaches.get(serial, nombreCache));
            }
            return oResul;
        } else {
            for (BigInteger serial : cacheCertificados.keySet()) {
                VerificarCertificadoCache oVerificarCertificado = cacheCertificados.get(serial);
                if (System.currentTimeMillis() - oVerificarCertificado.getHoraCarga() <=
                    intervaloCache) {
                    oResul.put(serial, oVerificarCertificado);
                }
            }
        }
        return oResul;
    }

    /**
     * Getter de la cadena con los tipos de certificados que se desea cachear
     *
     * @return String
     */
    public static String getTiposCacheados() {
        return tipos;
    }

    /**
     * Setter de la cadena con los tipos de certificados que se desea cachear
     *
     * @param _tipos String
     */
    public static void setTiposCacheados(String _tipos) {
        tipos = _tipos;
    }

    /**
     * Getter del vector con los numeros de serie de los certificados para los
     * que se desea cachear
     *
     * @return Vector
     */
    public static Vector<String> getSerialsCacheados() {
        return certificadosConcretos;
    }

    /**
     * Método para añadir el numero de serie de un certificado al vector de los
     * certificados para los que se puede cachear los datos, de modo que un
     * certificado que pertenezca a un tipo de certificado no permitido pueda
     * cachearse.
     *
     * @param _serial String
     */
    public static void addSerialToCache(String _serial) {
        certificadosConcretos.add(_serial);
    }

    /**
     * Método para borrar el numero de serie de un certificado al vector de los
     * certificados para los que se puede cachear los datos.
     *
     * @param _serial BigInteger
     */
    public static void borrarSerialToCache(BigInteger _serial) {
        certificadosConcretos.remove(_serial != null ? _serial.toString() : null);
    }

    /**
     * Método para averiguar si se permite el cacheo de los datos de un
     * certificado tanto según su tipo como según su número de serie
     *
     * @param _tipo   int
     * @param _serial BigInteger
     * @return boolean
     */
    public static boolean isCacheable(int _tipo, BigInteger _serial) {
        if (tipos.indexOf(String.valueOf(_tipo)) == -1 &&
            !isCacheableSerial(_serial)) {
            return false;
        }
        return true;
    }

    /**
     * Método para averiguar si se permite el cacheo de los datos de un
     * certificado concreto
     *
     * @param _serial BigInteger
     * @return boolean
     */
    public static boolean isCacheableSerial(BigInteger _serial) {
        return certificadosConcretos.contains(_serial.toString());
    }
}
