package es.telneno.certificados;

import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Firmador;
import es.telneno.firma.Init;
import es.telneno.firma.cache.CacheManager;
import es.telneno.util.StringUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1String;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;

import java.io.Serializable;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.rpc.ServiceException;

import org.sydaza.afirmawss.pki.AfirmaImpl;

/**
 * Esta clase encapsula los datos personales del propietario del certificado.<br>
 * Esquema de los OID para los datos personales de los usuarios:<br>
 * Tarjetas antiguas:<br><br>
 * 1.3.6.1.4.1.5734.1.1= Nombre<br>
 * 1.3.6.1.4.1.5734.1.2= Primer Apellido<br>
 * 1.3.6.1.4.1.5734.1.3= Segundo Apellido<br>
 * 1.3.6.1.4.1.5734.1.4= NIF<br>
 * 1.3.6.1.4.1.5734.1.6= Entidad<br>
 * 1.3.6.1.4.1.5734.1.7= CIF de la entidad<br><br>
 * Tarjetas nuevas:<br><br>
 * 2.16.724.1.3.5.3.2.1 Tipo de certificado de empleado público.<br>
 * 2.16.724.1.3.5.3.2.2 Organización a la que pertenece el Firmante-Suscriptor del certificado.<br>
 * 2.16.724.1.3.5.3.2.3 CIF de la entidad pública donde el Firmante-Suscriptor desarrolla su actividad.<br>
 * 2.16.724.1.3.5.3.2.4 NIF del Firmante-Suscriptor.<br>
 * 2.16.724.1.3.5.3.2.6 Nombre del Firmante-Suscriptor del certificado.<br>
 * 2.16.724.1.3.5.3.2.7 Primer Apellido del Firmante-Suscriptor del certificado.<br>
 * 2.16.724.1.3.5.3.2.8 Segundo apellido del Firmante-Suscriptor del certificado.<br>
 * 2.16.724.1.3.5.3.2.10 Unidad organizativa en la que se adscribe el Firmante-Suscriptor.<br><br>
 * 2.16.724.1.3.5.2.2.1 Tipo de certificado.<br>
 * 2.16.724.1.3.5.2.2.2 Nombre descriptivo del suscriptor del certificado.<br>
 * 2.16.724.1.3.5.2.2.3 CIF de la entidad propietaria del certificado.<br><br>
*/

public class DatosUsuario implements Serializable{

	private static final long serialVersionUID = 5201660426471872540L;
	
	protected String nombre;
	protected String nombreSolo;
	protected String apellido1;
	protected String apellido2;
	protected String nif;
	protected String cif;
	protected String email;
	protected String entidad;
	protected int tipo;
	protected String organizacionEmisora;
	/**
	 * Constante que identifica un tipo de usuario como Persona Fisica
	 */
	public static final int TIPO_PERSONA_FISICA = 0;
	/**
	 * Constante que identifica un tipo de usuario como Persona Juridica
	 */
	public static final int TIPO_PERSONA_JURIDICA = 1;
	/**
	 * Constante que identifica un tipo de usuario como Componentes
	 */
	public static final int TIPO_COMPONENTES = 2;
	/**
	 * Constante que identifica un tipo de usuario como Sede
	 */
	public static final int TIPO_SEDE = 3;
	/**
	 * Constante que identifica un tipo de usuario como Sello
	 */
	public static final int TIPO_SELLO = 4;
	/**
	 * Constante que identifica un tipo de usuario como Empleado Publico
	 */
	public static final int TIPO_EMPLEADO_PUBLICO = 5;

	/**
	 * Devuelve el CIF del usuario transformado a mayusculas.
	 * @return CIF en mayusculas del usuario.
	 */
	public String getCif(){
		return cif == null?null:cif.toUpperCase();
	}

	/**
	 * Establece el CIF del usuario.
	 * @param cif CIF del usuario.
	 */
	public void setCif(String cif){
		this.cif = cif.toUpperCase();
	}

	/**
	 * Devuelve la entidad del usuario transformada a mayusculas.
	 * @return Entidad en mayusculas del usuario.
	 */
	public String getEntidad(){
		return entidad == null?null:entidad.toUpperCase();
	}

	/**
	 * Establece la entidad del usuario, eliminando la cadena 'ENTIDAD ' si es que la contiene al principio.
	 * @param entidad Entidad del usuario.
	 */
	public void setEntidad(String entidad){
		if(entidad != null && !entidad.equals("") && entidad.startsWith("ENTIDAD "))
			this.entidad = entidad.substring(8);
		else
			this.entidad = entidad.toUpperCase();
	}

	/**
	 * Devuelve el NIF del usuario en mayusculas.
	 * @return NIF en mayusculas del usuario.
	 */
	public String getNif(){
		return nif == null?null:nif.toUpperCase();
	}

	/**
	 * Establece el NIF del usuario.
	 * @param nif NIF del usuario.
	 */
	public void setNif(String nif){
		this.nif = nif.toUpperCase();
	}

	/**
	 * Devuelve el nombre del usuario en mayusculas, incluyendo su nombre, primer apellido y segundo apellido.
	 * @return Nombre del usuario.
	 */
	public String getNombre(){
		return nombre == null?null:nombre.toUpperCase();
	}

	/**
	 * Establece el nombre del usuario.
	 * @param nombre Nombre del usuario.
	 */
	public void setNombre(String nombre){
		this.nombre = nombre.toUpperCase();
	}

	/**
	 * Devuelve el nombre del usuario en mayusculas, solo con el nombre, sin apellidos.
	 * @return Nombre del usuario.
	 */
	public String getNombreSolo(){
		return nombreSolo == null?null:nombreSolo.toUpperCase();
	}

	/**
	 * Establece el nombre del usuario, sin apellidos.
	 * @param nombreSolo Nombre del usuario.
	 */
	public void setNombreSolo(String nombreSolo){
		this.nombreSolo = nombreSolo.toUpperCase();
	}

	/**
	 * Devuelve el primer apellido del usuario en mayusculas.
	 * @return Primer apellido del usuario.
	 */
	public String getApellido1(){
		return apellido1 == null?null:apellido1.toUpperCase();
	}

	/**
	 * Establece el primer apellido del usuario.
	 * @param apellido1 Primer apellido del usuario.
	 */
	public void setApellido1(String apellido1){
		this.apellido1 = apellido1.toUpperCase();
	}

	/**
	 * Devuelve el segundo apellido del usuario en mayusculas.
	 * @return Segundo apellido del usuario.
	 */
	public String getApellido2(){
		return apellido2 == null?null:apellido2.toUpperCase();
	}

	/**
	 * Establece el segundo apellido del usuario.
	 * @param apellido2 Segundo apellido del usuario.
	 */
	public void setApellido2(String apellido2){
		this.apellido2 = apellido2.toUpperCase();
	}

	/**
	 * Devuelve el tipo de usuario que puede ser: Persona Fisica, Persona Juridica, Componentes, Sede, Sello o Empleado Publico.
	 * @return Tipo de usuario.
	 */
	public int getTipo() {
		return tipo;
	}

	/**
	 * Establece el tipo de usuario.
	 * @param _tipo Tipo de usuario que puede ser: Persona Fisica, Persona Juridica, Componentes, Sede, Sello o Empleado Publico.
	 */
	public void setTipo(int _tipo) {
		tipo = _tipo;
	}

	/**
	 * Devuelve el e-mail del usuario indicado en el certificado.
	 * @return E-mail del usuario. 
	 */
	public String getEmail(){
		return email == null?null:email;
	}

	/**
	 * Establece el e-mail del usuario.
	 * @param email E-mail del usuario.
	 */
	public void setEmail(String email){
		this.email = email;
	}

	/**
	 * Devuelve la organización que expide el certificado.
	 * @return Organización emisora del certificado del usuario.
	 */
	public String getOrganizacionEmisora(){
		return organizacionEmisora == null?null:organizacionEmisora;
	}

	/**
	 * Establece la organización emisora del certificado.
	 * @param _organizacionEmisora Nombre de la organización emisora del certificado.
	 */
	public void setOrganizacionEmisora(String _organizacionEmisora) {
		organizacionEmisora = _organizacionEmisora;
	}

	/**
	 * Devuelve los datos personales del usuario usando la clase firmadora configurada.
	 * @param certificado Certificado de usuario.
	 * @return DatosUsuario con los datos del propietario del certificado.
	*/
	public static DatosUsuario getInstance(Certificate certificado) throws
			ExcepcionCriptografica{
		return getInstance(certificado,Init.getClaseFirmadora());
	}

	/**
	 * Devuelve los datos personales del usuario, teniendo en cuenta que clase firmadora usar.
	 * @param certificado Certificado de usuario.
	 * @param _implementacion Nombre de la clase firmadora a usar.
	 * @return DatosUsuario con los datos del propietario del certificado.
	 * */

	public static DatosUsuario getInstance(Certificate certificado,String _implementacion) throws
			ExcepcionCriptografica{
		if(certificado instanceof X509Certificate) {

			X509Certificate oClientCert = (X509Certificate)certificado;
			if(oClientCert == null)
				return null;
			else {
				java.math.BigInteger biSerial = oClientCert.getSerialNumber();
				// Comprobamos si los datos del usuario está en cache, solo para certificados
				// cuya firma se verifica con alguna de las CA configuradas:
				DatosUsuario miDatosUsuarioCacheado = firmadoPorCAConfigurada(oClientCert) ?
						CacheManager.getDatosUsuario(biSerial) : null;
				if(miDatosUsuarioCacheado != null){
					return miDatosUsuarioCacheado;
				}
				// Si no están en cache, empezamos a procesarlos.
				DatosUsuario datosUsuario = new DatosUsuario();
				if(_implementacion.equals(Firmador.implementacion_fnmt)){
					datosUsuario = procesarDatosUsuarioFnmt(oClientCert);
				} else if(_implementacion.equals(Firmador.implementacion_afirma)) {
					try{
						datosUsuario = AfirmaImpl.obtenerDatosUsuario(oClientCert);
					}catch(RemoteException e){
						// Fallback
						datosUsuario = procesarDatosUsuarioFnmt(oClientCert);
					}catch (ServiceException e){
						// Fallback
						datosUsuario = procesarDatosUsuarioFnmt(oClientCert);
					}catch (ExcepcionCriptografica ec) {
						throw ec;
					}catch (Exception f){
						// Fallback
						datosUsuario = procesarDatosUsuarioFnmt(oClientCert);
					}
				}

				return datosUsuario;
			}
		}else
			return null;
	}

	private static boolean firmadoPorCAConfigurada(X509Certificate oClientCert) {
		try {
			getOrganizacionEmisora(oClientCert);
			return true;
		} catch (ExcepcionCriptografica e) {
			return false;
		}
	}

	private static DatosUsuario procesarDatosUsuarioFnmt(X509Certificate oClientCert) throws ExcepcionCriptografica {

		DatosUsuario datosUsuario = null;

		String cOrganizacionEmisora = getOrganizacionEmisora(oClientCert);
		if(cOrganizacionEmisora.startsWith("FNMT")){ // Si es una FNMT, distingo el tipo de certificado.
			datosUsuario = procesarFNMT(oClientCert);
		}else if (cOrganizacionEmisora.equalsIgnoreCase(Configuracion.ACA)){
			try{
				datosUsuario = procesarACA(oClientCert);
			}catch(CertificateEncodingException e){
				throw new ExcepcionCriptografica("Error en la codificación del certificado: "+e.getMessage());
			}catch(CodingException e){
				throw new ExcepcionCriptografica("Error en la codificación del certificado: "+e.getMessage());
			}
		}else if (cOrganizacionEmisora.equalsIgnoreCase(Configuracion.D0011) || cOrganizacionEmisora.equalsIgnoreCase(Configuracion.D0012) || cOrganizacionEmisora.equalsIgnoreCase(Configuracion.D0021) || cOrganizacionEmisora.equalsIgnoreCase(Configuracion.D0022) ||
				  cOrganizacionEmisora.equalsIgnoreCase(Configuracion.D0031) || cOrganizacionEmisora.equalsIgnoreCase(Configuracion.D0032)) {
			X509Certificate oCer = (X509Certificate) Configuracion.pubCA.get(cOrganizacionEmisora);
			datosUsuario = procesarDNIE(oClientCert, oCer);
		}else if (cOrganizacionEmisora.equalsIgnoreCase(Configuracion.DRAIZ1) ||
				  cOrganizacionEmisora.equalsIgnoreCase(Configuracion.DRAIZ2)){
			X509Certificate oCer = (X509Certificate) Configuracion.pubCA.get(cOrganizacionEmisora);
			datosUsuario = procesarDNIE(oClientCert, oCer);
		}
		return datosUsuario;

	}

	/**
	 * Recoge los datos de usuario de un certificado FNMT.
	 * @param oClientCert Certificado en X509
	 * @return DatosUsuario con los datos del propietario.
	*/
	public static DatosUsuario procesarFNMT(X509Certificate oClientCert){
		DatosUsuario datos = new DatosUsuario();
		//En principio el tipo de certificado debe de ser -1
		int nTipo = -1;
		String UNIDAD_ORGANIZATIVA = "";
		String ORGANIZACION = "";
		String ENTIDAD = "";
		try {
			datos.setOrganizacionEmisora(Configuracion.FNMT);
			byte[] oSubjectAlternative = oClientCert.getExtensionValue(
					SUBJECT_ALTERNATIVE_NAME);
			// El elemento recogido lo paso a un tipo OCTET STRING.
			OCTET_STRING extnValue = (OCTET_STRING)DerCoder.decode(oSubjectAlternative);
			// lo decodifico con DerCoder y obtengo el valor del identificador de objeto
			// que me lo dan en el formato array de byte que lo paso directamente a un
			// objecto Sequence para poder recuperar la lista de componentes anidados.
			ASN1Object asn1Extension = DerCoder.decode((byte[])extnValue.getValue());
			//recorro los contenidos que me devuelve la secuencia
			for (int k = 0; k < asn1Extension.countComponents(); k++) {
				//obtengo cada uno de los valores que me dice la empresa de tarjetas
				CON_SPEC oElemento = (CON_SPEC) asn1Extension.getComponentAt(k);
				//compruebo si este valor es de tipo array de byte y si es asi es el correo electronico
				if (oElemento.getValue() instanceof byte[]) {
					String cDato = new String((byte[]) oElemento.getValue());
					datos.email = cDato;
					//si no es de tipo array de byte
					//compruebo si es un objeto de tipo sequence que es el que contiene
					//los datos relevantes del certificado
				} else if (oElemento.getValue() instanceof SEQUENCE) {
					//si es de tipo sequence debo de crear un objeto sequence
					SEQUENCE oSequenceDat = (SEQUENCE) oElemento.getValue();
					//recorro todos los registros de este objeto siguiendo el modelo
					//CN=APELLIDOS NOMBRE - NIF NNNNNNNNL,OU=...,O=...,C=ES
					//el modelo que debo de recuperar es: Primero un OID. Luego un valor
					//codificado con ASN1String.
					for (int m = 0; m < oSequenceDat.countComponents(); m++) {
						if (oSequenceDat.getComponentAt(m) instanceof SET) {
							//si es de tipo SET debo de seguir recorriendo los registros
							SET oSet = (SET) oSequenceDat.getComponentAt(m);
							//compruebo que sea de tipo sequence
							for (int g = 0; g < oSet.countComponents(); g++) {
								if (oSet.getComponentAt(g) instanceof SEQUENCE) {
									//creo un nuevo sequence para seguir navegando
									SEQUENCE auxSeq = (SEQUENCE) oSet.getComponentAt(g);
									//compruebo que el conjunto tenga al menos 2 elementos
									//un OID y un valor
									if (auxSeq.countComponents() >= 2) {
										//tomo el OID
										ObjectID OID = (ObjectID) auxSeq.getComponentAt(0);
										//compruebo que el valor sea codificado en ASN1String y no en otra cosa
										if (auxSeq.getComponentAt(1) instanceof ASN1String) {
											//lo guardo en un objeto de tipo ASN1String
											ASN1String VALUE = (ASN1String) auxSeq.getComponentAt(1);
											//ahora compruebo a que corresponde OID y que valor le asigno
											if (OID.getID().equals(OID_NOMBRE)||
												OID.getID().equals(OID_fnmtrcmEMPLEADO_NOMBRE)) {
												datos.nombreSolo = VALUE.getValue() + "";
												
											} else if (OID.getID().equals(OID_APELLIDO1) ||
													OID.getID().equals(OID_fnmtrcmEMPLEADO_APELLIDO1)) {
												datos.apellido1 = VALUE.getValue() + "";
											} else if (OID.getID().equals(OID_APELLIDO2) ||
													OID.getID().equals(OID_fnmtrcmEMPLEADO_APELLIDO2)) {
												datos.apellido2 = VALUE.getValue() + "";
											} else if (OID.getID().equals(OID_fnmtrcmENTIDAD)) {
												datos.nombre = VALUE.getValue() + "";
											} else if (OID.getID().equals(OID_CIF)) {
												datos.cif = VALUE.getValue() + "";
											}else if (OID.getID().equals(OID_NIF) ||
													OID.getID().equals(OID_fnmtrcmEMPLEADO_NIF)) {
												datos.nif = VALUE.getValue() + "";
											} else if (OID.getID().equals(OID_ENTIDAD)) {
												datos.entidad = VALUE.getValue() + "";
											}else if (OID.getID().equals(OID_ENTIDAD_COMPONENTE)){
												datos.entidad = VALUE.getValue() + "";
											} else if (OID.getID().equals(OID_CIF_COMPONENTE) ||
													OID.getID().equals(OID_fnmtrcmCIF)) {
												datos.cif = VALUE.getValue() + "";
											} else if (OID.getID().equals(OID_fnmtrcmTIPO)) {
												String cTipoCert = String.valueOf(VALUE.getValue()).toUpperCase();
												//compruebo si el tipo de certificado es de tipo sello
												//esto lo hago porque los sellos no tienen apellidos en los certificados.
												if (cTipoCert.indexOf("SELLO") != -1) {
													datos.setTipo(DatosUsuario.TIPO_SELLO);
													nTipo = DatosUsuario.TIPO_SELLO;
												}
												//con este OID la organizacion emisora pasa a ser FNMT_RCM
												datos.setOrganizacionEmisora(Configuracion.FNMT_RCM);
											} else if (OID.getID().equals(OID_fnmtrcmCIF)){
												datos.cif = VALUE.getValue() + "";
											} else if (OID.getID().equals(OID_fnmtrcmEMPLEADO_OU)){
												UNIDAD_ORGANIZATIVA = VALUE.getValue() + "";
											} else if (OID.getID().equals(OID_fnmtrcmEMPLEADO_O)){
												ORGANIZACION = VALUE.getValue() + "";
											} else if(OID.getID().equals(OID_fnmtrcmTipoEmpleado)){
												datos.setTipo(DatosUsuario.TIPO_EMPLEADO_PUBLICO);
												nTipo = DatosUsuario.TIPO_EMPLEADO_PUBLICO;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Si no se ha particularizado el tipo de certificado.
			if(nTipo==-1){
				if(datos.cif != null && !datos.cif.equals(""))
					datos.setTipo(DatosUsuario.TIPO_PERSONA_JURIDICA);
				else
					datos.setTipo(DatosUsuario.TIPO_PERSONA_FISICA);
			}

			// Dependiendo del valor, se monta la entidad.
			if(!"".equals(ORGANIZACION)){ 				
				datos.setEntidad(ORGANIZACION);
				if(!"".equals(UNIDAD_ORGANIZATIVA)){  
					datos.setEntidad(datos.getEntidad() + " - " + UNIDAD_ORGANIZATIVA);
				}
			}else if(!"".equals(UNIDAD_ORGANIZATIVA)) {
				datos.setEntidad(UNIDAD_ORGANIZATIVA);
			}

			// Si hay nombre, se compone el nombre completo con los apellidos.
			if ((datos.nombreSolo != null) && (!(datos.nombreSolo.equals("")))) 
				datos.nombre = (datos.nombreSolo + " " +
						(datos.apellido1==null?"":datos.apellido1) + " " +
						(datos.apellido2==null?"":datos.apellido2)).trim();

		} catch (Exception ex) {
			return null;
		}
		return datos;
	}

	/**
	 * Recoge los datos de usuario de un certificado ACA.
	 * @param oCer Certificado en X509
	 * @return DatosUsuario con los datos del propietario.
	*/
	private static DatosUsuario procesarACA(X509Certificate oCer) throws CertificateEncodingException, CodingException{

		DatosUsuario _datos = new DatosUsuario();
		_datos.setOrganizacionEmisora(Configuracion.ACA);

		ASN1Object asn1Extension = DerCoder.decode(oCer.getEncoded());
		//se crea un sequence para obtener mis datos recuperados
		SEQUENCE oElemento = (SEQUENCE) asn1Extension;
		//Aqui empiezo a recuperar mis datos relevantes. Al principio tengo un nuevo Sequence
		if (oElemento.getComponentAt(0) instanceof SEQUENCE) {
			//lo almaceno en un nuevo objeto de tipo Sequence
			SEQUENCE oSeq = (SEQUENCE) oElemento.getComponentAt(0);
			//Compruebo que la posicion 5 sea un nuevo SEQUENCE con 11 elementos asignados
			if ((oSeq.getComponentAt(5) instanceof SEQUENCE) &&
				(((SEQUENCE) oSeq.getComponentAt(5)).countComponents() == 11)) {
				//si cumple con las condiciones anteriores, lo almaceno en un nuevo objeto Sequence
				SEQUENCE oSeqDat = (SEQUENCE) oSeq.getComponentAt(5);
				//recorro todos los componentes del Sequence
				for (int i = 0; i < oSeqDat.countComponents(); i++) {
					//compruebo que sea de tipo SET
					if (oSeqDat.getComponentAt(i) instanceof SET) {
						//lo traspaso a un nuevo Set
						SET oSet = (SET) oSeqDat.getComponentAt(i);
						if (oSet.getComponentAt(0) instanceof SEQUENCE) {
							//hago otro Sequence para recuperar mis valores
							SEQUENCE oSeqFinal = (SEQUENCE) oSet.getComponentAt(0);
							//Sequence debe de tener el Object ID del dato y luego el dato que quiero
							if (oSeqFinal.getComponentAt(0) instanceof ObjectID) {
								ObjectID OID = (ObjectID) oSeqFinal.getComponentAt(0);
								if (oSeqFinal.getComponentAt(1) instanceof ASN1String) {
									ASN1String VALUE = (ASN1String) oSeqFinal.getComponentAt(1);
									if (OID.getID().equalsIgnoreCase(OIDProp.acaNOMBRE)) {
										_datos.nombreSolo = VALUE.getValue() + "";
									} else if (OID.getID().equalsIgnoreCase(OIDProp.acaAPELLIDO1)) {
										_datos.apellido1 = VALUE.getValue() + "";
									} else if (OID.getID().equalsIgnoreCase(OIDProp.acaAPELLIDO2)) {
										_datos.apellido2 = VALUE.getValue() + "";
									} else if (OID.getID().equalsIgnoreCase(OIDProp.acaEMAIL)) {
										_datos.email = VALUE.getValue() + "";
									} else if (OID.getID().equalsIgnoreCase(OIDProp.acaNIF)) {
										_datos.nif = VALUE.getValue() + "";
									}

								}
							}

						}
					}

				}
				// Si hay nombre, se compone el nombre completo con los apellidos.
				if ((_datos.nombreSolo != null) && (!(_datos.nombreSolo.equals(""))))
					_datos.nombre = _datos.nombreSolo + " " +
							(_datos.apellido1==null?"":_datos.apellido1+" ") +
							(_datos.apellido2==null?"":_datos.apellido2);
			} else {
				String e;
				String dn;
				int ini = 0;
				int fin = 0;
				dn = (oCer.getSubjectDN()).getName();
				ini = dn.indexOf("EMAIL=");
				fin = dn.indexOf(",");
				if (fin == -1) {
					e = dn.substring(ini + 6).trim();
				} else {
					e = dn.substring(ini + 6, fin).trim();
				}
				_datos.setEmail(e);
				dn = dn.substring(fin + 1);
				fin = dn.indexOf(",");
				dn = dn.substring(3, fin);
				if (dn.indexOf("CIF") != -1 || dn.indexOf("NIF") != -1) {

				} else {
					_datos.nombre = dn;
				}

				//averiguo en que posición se encuentra la palabra NOMBRE
				ini = dn.indexOf("NOMBRE");
				if (ini == -1) {
					_datos.nombre = dn;
				} else {
					//cojo el valor de la posicion relativa a el nombre
					fin = dn.indexOf("-", ini + 6);
					if (fin == -1) {
						_datos.nombre = dn.substring(ini + 6).trim();
					} else {
						_datos.nombre = dn.substring(ini + 6, fin).trim();
					}
				}
				//averiguo en que posición se encuentra la palabra NIF
				ini = dn.indexOf("NIF");
				fin = dn.indexOf("-", ini + 3);
				if (fin == -1) {
					_datos.nif = dn.substring(ini + 3).trim();
				} else {
					_datos.nif = dn.substring(ini + 3, fin).trim();
				}

			}
		}

		if(_datos.cif != null && !_datos.cif.equals(""))
			_datos.setTipo(DatosUsuario.TIPO_PERSONA_JURIDICA);
		else
			_datos.setTipo(DatosUsuario.TIPO_PERSONA_FISICA);

		return _datos;
	}

	/**
	 * Recoge los datos de usuario de un certificado DNIe.
	 * @param certificadoX509 Certificado de usuario.
	 * @param certificadoX509Emisor Certificado de la CA emisora del certificado
	 * @return DatosUsuario con los datos del propietario.
	 */
	private static DatosUsuario procesarDNIE(X509Certificate certificadoX509, X509Certificate certificadoX509Emisor) {
        DatosUsuario _datos = new DatosUsuario();
        String COMMONNAME = "CN=";
        String VACIO = " ";
        String NOMBRE = "GIVENNAME=";
        String APELLIDO = "SN=";
        String NIF = "SERIALNUMBER=";
        String PAIS = "C=";

        String cDatosDni = certificadoX509.getSubjectX500Principal().toString().toUpperCase();
        cDatosDni = StringUtil.sustiTexto(cDatosDni, "\"", "");
        cDatosDni = StringUtil.sustiTexto(cDatosDni, "SURNAME", "SN");
        // Separo por comas
        StringTokenizer dato = new StringTokenizer(cDatosDni, ",");
        String cDato;
        ArrayList aTemp = new ArrayList();
        while (dato.hasMoreElements()) {
            cDato = dato.nextElement() + "";
            // A cada dato le quito el espacio en blanco, si es que lo tiene, al principio.
            if (cDato.startsWith(" "))
                cDato = cDato.substring(1);
            aTemp.add(cDato);
        }
        // Lo meto a un array de String.
        String[] aPartes = new String[aTemp.size()];
        for (int i = 0; i < aTemp.size(); i++) {
            aPartes[i] = aTemp.get(i) + "";
        }

        String cKeyWord;
        String[] keyWords = {COMMONNAME, VACIO, NOMBRE, APELLIDO, NIF, PAIS};
        Hashtable hDatos = new Hashtable();
        for (int i = 0; i < aPartes.length; i++) {
            cKeyWord = keyWords[i];
            if (aPartes[i].indexOf(cKeyWord) != -1) {
                String cCad = aPartes[i].substring(aPartes[i].indexOf(cKeyWord) + cKeyWord.length()).trim();
                hDatos.put(cKeyWord, cCad);

            }
        }

        if(((String)hDatos.get(VACIO)).indexOf("FIRMA") != -1)
        	_datos.setOrganizacionEmisora(Configuracion.D0011);
        else
        	_datos.setOrganizacionEmisora(Configuracion.D0031);

        _datos.setNombreSolo(hDatos.get(NOMBRE) + "");
        _datos.setApellido1(hDatos.get(APELLIDO) + "");
        _datos.setNif(hDatos.get(NIF) + "");
        String cApellido1 = hDatos.get(APELLIDO) + "";
        String cApellidos = hDatos.get(COMMONNAME) + "";
        // Sin segundo apellido (p. ej. un extranjero) no hay nada tras el primero
        String cApellido2 =  cApellidos.length() > cApellido1.length() ? cApellidos.substring((cApellido1.length()+1)) : "";
        _datos.setApellido2(cApellido2);
        _datos.setNombre((_datos.getNombreSolo() + " " + cApellido1 + " " + cApellido2).trim());
        _datos.setTipo(TIPO_PERSONA_FISICA);
        return _datos;
    }

	/**
	 * Devuelve la organización emisora del certificado.
	 * @param _cliente Certificado en X509
	 * @return Organización emisora del certificado.
	 */
	public static String getOrganizacionEmisora(X509Certificate _cliente) throws
			ExcepcionCriptografica{
		Hashtable oH = Configuracion.pubCA;
		Enumeration oClaves = oH.keys();
		String cOrganizacion = "";
		while(oClaves.hasMoreElements()){
			String cClave = oClaves.nextElement()+"";
			try{
				Object oCert = oH.get(cClave);
				PublicKey oClavePubCA = ((java.security.cert.Certificate) oCert).
						getPublicKey();
				_cliente.verify(oClavePubCA);
				cOrganizacion = cClave;
				break;
			}catch(Exception e){
				// No lo ha firmado esta CA: se prueba con la siguiente.
			}
		}
		if(cOrganizacion.equals(""))
			throw new ExcepcionCriptografica("Tipo de certificado no reconocido");
		return cOrganizacion;
	}

  private static final String SUBJECT_ALTERNATIVE_NAME = "2.5.29.17";
  private static final String OID_NOMBRE = "1.3.6.1.4.1.5734.1.1";
  private final static String OID_APELLIDO1 = "1.3.6.1.4.1.5734.1.2";
  private final static String OID_APELLIDO2 = "1.3.6.1.4.1.5734.1.3";
  private final static String OID_NIF = "1.3.6.1.4.1.5734.1.4";
  private final static String OID_ENTIDAD = "1.3.6.1.4.1.5734.1.6";
  private final static String OID_CIF = "1.3.6.1.4.1.5734.1.7";
  private final static String OID_ENTIDAD_COMPONENTE = "1.3.6.1.4.1.5734.1.14";
  private final static String OID_CIF_COMPONENTE = "1.3.6.1.4.1.5734.1.15";

  /******************************* OID de certificados FNMT-RCM de sede y sello ***************************************************/
  public static final String OID_fnmtrcmTIPO = "2.16.724.1.3.5.2.2.1";
  public static final String OID_fnmtrcmENTIDAD = "2.16.724.1.3.5.2.2.2";
  public static final String OID_fnmtrcmCIF = "2.16.724.1.3.5.2.2.3";
  /******************************** OID de empleado publico ************************************************************************/
  public static final String OID_fnmtrcmTipoEmpleado="2.16.724.1.3.5.3.2.1";
  public static final String OID_fnmtrcmEMPLEADO_APELLIDO1="2.16.724.1.3.5.3.2.7";
  public static final String OID_fnmtrcmEMPLEADO_APELLIDO2="2.16.724.1.3.5.3.2.8";
  public static final String OID_fnmtrcmEMPLEADO_NOMBRE="2.16.724.1.3.5.3.2.6";
  public static final String OID_fnmtrcmEMPLEADO_NIF="2.16.724.1.3.5.3.2.4";
  public static final String OID_fnmtrcmEMPLEADO_OU="2.16.724.1.3.5.3.2.10";
  public static final String OID_fnmtrcmEMPLEADO_O="2.16.724.1.3.5.3.2.2";
  public static final String OID_fnmtrcmEMPLEADO_CIF="2.16.724.1.3.5.3.2.3";
}
