package es.telneno.firma;

import es.telneno.certificados.DatosUsuario;

import iaik.asn1.CodingException;
import iaik.pkcs.PKCSException;

import java.io.IOException;
import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

import javax.xml.rpc.ServiceException;

/**
 * Objeto que contiene los mecanismos de firma y validación de firmas
 *
 */
public interface Firmador
    extends Serializable {

	/**
	 * Cadenas para indicar qué implementación se quiere establecer
	 */
    String implementacion_afirma="org.sydaza.afirmawss.pki.AfirmaImpl";
    /**
     * Interface fields are implicitly public static final. FirmadorFactory compares the configured
     * class name against these exact strings with equals: implementacion_afirma builds AfirmaImpl
     * and implementacion_fnmt builds FirmadorImpl. isImplementacionValida accepts only these two
     * values. Renaming either class means updating its string here.
     */
    String implementacion_fnmt="es.telneno.firma.FirmadorImpl";
    
    /**
     * Verifica la firma de los datos suministrados
     *
     * @param datosAFirmar Datos originales
     * @throws ExcepcionCriptografica Excepción si ocurre algún error en la
     *  operación criptográfica
     */
    public void verifica(ElementoFirmable datosAFirmar)
        throws IOException, ExcepcionCriptografica, ExcepcionCertificadoNoValido;

    /**
     * Devuelve los certificados de los firmantes
     *
     * @return Array de certificados
     */
    public Certificate[] getFirmantes()
        throws IOException, ExcepcionCriptografica, ExcepcionCertificadoNoValido;

    /**
     * Devuelve los datos de usuario por cada uno de los firmantes
     *
     * @return Array de datos de usuario
     */
    public DatosUsuario[] getDatosFirmantes()
        throws IOException, ExcepcionCriptografica, ExcepcionCertificadoNoValido;

    
    /**
     * Devuelve true si el certificado proporcionado es expedido por FNMT-RCM.
     *
     * @return Booleano con el resultado
     */
    public boolean esCertificadoFNMT();

    /**
     * Devuelve true si el certificado proporcionado es expedido por la ACA.
     *
     * @return Booleano con el resultado
     */
    public boolean esCertificadoACA();

    /**
     * Devuelve true si el certificado proporcionado ha caducado a la fecha de
     * consulta especificada
     *
     * @param fecha Fecha bajo la que se quiere verificar el certificado
     *
     * @return Booleano con el resultado
     *
     */
    public boolean esCertificadoCaducado(Date fecha);

    /**
     * Devuelve true si el certificado proporcionado ha caducado a la fecha
     * actual
     *
     * @return Booleano con el resultado
     */
    public boolean esCertificadoCaducado();

    /**
     * Devuelve true si el certificado ha sido revocado
     *
     * @return Booleano con el resultado
     * @throws ExcepcionCriptografica Excepción en la consulta
     */
    public boolean esCertificadoRevocado() throws ExcepcionCriptografica;

    /**
     * Devuelve true si el certificado ha sido revocado en la fecha
     * que se indica por parámetro
     *
     * @param fecha Fecha en la que se quiere consultar la revocación del
     * certificado
     * @return Booleano con el resultado
     * @throws ExcepcionCriptografica Excepción en la consulta
     */
    public boolean esCertificadoRevocado(Date fecha)
        throws ExcepcionCriptografica;

    /**
     * Devuelve si el certificado proporcionado pasó todos los filtros de
     * validación (caducado, revocado) a la fecha de consulta
     * especificada
     *
     * @param fecha Fecha bajo la que se quiere verificar el certificado
     * @return Booleano con el resultado
     * @throws ExcepcionCriptografica Excepción en la consulta
     */
    public boolean esCertificadoValido(Date fecha)
        throws ExcepcionCriptografica;

    /**
     * Devuelve si el certificado proporcionado pasó todos los filtros de
     * validación (caducado, revocado) a la fecha actual
     *
     * @return Booleano con el resultado
     * @throws ExcepcionCriptografica Excepción en la consulta
     */
    public boolean esCertificadoValido()
        throws ExcepcionCriptografica;

    /**
     * Devuelve el número de firmantes contenidos en el objeto
     *
     * @return Número entero con el resultado
     */
    public int getNumeroFirmantes();

    /**
     * Devuelve true si el certificado proporcionado es expedido por FNMT-RCM.
     * @param ind índice del firmante
     *
     * @return Booleano con el resultado
     */
    public boolean esCertificadoFNMT(int ind);

    /**
     * Devuelve true si el certificado proporcionado es expedido por la ACA.
     * @param ind índice del firmante
     *
     * @return Booleano con el resultado
     */
    public boolean esCertificadoACA(int ind);

    /**
     * Devuelve true si el certificado proporcionado ha caducado a la fecha de
     * consulta especificada
     * @param ind índice del firmante
     * @param fecha Fecha bajo la que se quiere verificar el certificado
     *
     * @return Booleano con el resultado
     *
     */
    public boolean esCertificadoCaducado(int ind, Date fecha);

    /**
     * Devuelve true si el certificado proporcionado ha caducado a la fecha
     * actual
     * @param ind índice del firmante
     *
     * @return Booleano con el resultado
     */
    public boolean esCertificadoCaducado(int ind);

    /**
     * Devuelve true si el certificado ha sido revocado
     * @param ind índice del firmante
     *
     * @return Booleano con el resultado
     * @throws ExcepcionCriptografica Excepción en la consulta
     */
    public boolean esCertificadoRevocado(int ind)
        throws ExcepcionCriptografica;

    /**
     * Devuelve true si el certificado ha sido revocado en la fecha
     * que se indica por parámetro
     * @param ind índice del firmante
     *
     * @param fecha Fecha en la que se quiere consultar la revocación del
     * certificado
     * @return Booleano con el resultado
     * @throws ExcepcionCriptografica Excepción en la consulta
     */
    public boolean esCertificadoRevocado(int ind, Date fecha)
        throws ExcepcionCriptografica;

    /**
     * Devuelve si el certificado proporcionado pasó todos los filtros de
     * validación (caducado, revocado) a la fecha de consulta
     * especificada
     * @param ind índice del firmante
     *
     * @param fecha Fecha bajo la que se quiere verificar el certificado
     * @return Booleano con el resultado
     * @throws ExcepcionCriptografica Excepción en la consulta
     */
    public boolean esCertificadoValido(int ind, Date fecha)
        throws ExcepcionCriptografica;

    /**
     * Devuelve el motivo de la revocación del certificado
     * @param ind índice del firmante
     *
     * @return Cadena con el motivo
     */
    public String getMotivoRevocacion(int ind);

  /**
   * Devuelve la fecha de la revocación del certificado
   * @param ind índice del firmante
   *
   * @return Fecha de revocación
   */
    public Date getFechaRevocacion(int ind);

    /**
     * Establece la firma a verificar
     * @param datos Los datos de la firma en base64
     * @throws ExcepcionCriptografica Excepción en la verificación
     */
   public void estableceFirma(String datos)
               throws IOException, PKCSException, CodingException, ExcepcionCriptografica, ServiceException;

   /**
    * Establece qué formato de firma se va a devolver
    * @param formato int
    */
   public void setFormatoFirma(int formato);
  
}
