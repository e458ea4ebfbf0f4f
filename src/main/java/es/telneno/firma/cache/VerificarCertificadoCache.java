package es.telneno.firma.cache;

import es.telneno.certificados.DatosUsuario;
import es.telneno.certificados.VerificarCertificado;

/**
 * Clase que almacena en cache los datos de un certificado, concretamente la
 * clase VerificarCertificado con todos los datos del mismo y los datos del
 * usuario extraidos
 */
public class VerificarCertificadoCache {
	/**
	 * Los datos del certificado
	 */
	private VerificarCertificado verificarCert = null;

	/**
	 * Los datos del usuario
	 */
	private DatosUsuario datosUsuario = null;

	/**
	 * Hora en la cual se ha cargado el certificado
	 */
	private long horaCarga;

	/**
	 * Numero de veces que se pide el certificado desde la hashtable Se
	 * inicializa en 0
	 */
	private int nPeticiones = 0;

	/**
	 * Constructor que inicializa la hora de carga y los datos del certificado
	 * 
	 * @param _verificarCert VerificarCertificado
	 */
	public VerificarCertificadoCache(VerificarCertificado _verificarCert) {
		this.setHoraCarga(System.currentTimeMillis());
		this.verificarCert = _verificarCert;
	}

	/**
	 * Constructor que inicializa la hora de carga y los datos del certificado a
	 * null
	 * 
	 */
	public VerificarCertificadoCache() {
		this.setHoraCarga(System.currentTimeMillis());
	}

	/**
	 * Getter de los datos del certificado
	 * 
	 * @return VerificarCertificado
	 */
	public VerificarCertificado getVerificarCertificado() {
		return verificarCert;
	}

	/**
	 * Setter de los datos del certificado
	 * 
	 * @param _verificarCert
	 *            VerificarCertificado
	 */
	public void setVerificarCert(VerificarCertificado _verificarCert) {
		this.verificarCert = _verificarCert;
	}

	/**
	 * Setter de la hora de carga
	 * 
	 * @param _horaCarga
	 *            long
	 */
	public void setHoraCarga(long _horaCarga) {
		this.horaCarga = _horaCarga;
	}

	/**
	 * Incrementa en uno el numero de peticiones del certificado
	 */
	public void setNumPeticiones() {
		this.nPeticiones++;
	}

	/**
	 * Getter del numero de peticiones desde la hashtable para coger los datos
	 * del certificado
	 * 
	 * @return int
	 */
	public int getNumPeticiones() {
		return this.nPeticiones;
	}

	/**
	 * Getter de la hora de carga
	 * 
	 * @return long
	 */
	public long getHoraCarga() {
		return this.horaCarga;
	}

	/**
	 * Getter de los datos del usuario
	 * 
	 * @return DatosUsuario
	 */
	public DatosUsuario getDatosUsuario() {
		return this.datosUsuario;
	}

	/**
	 * Setter de los datos del usuario
	 * 
	 * @param _datosUsuario
	 *            DatosUsuario
	 */
	public void setDatosUsuario(DatosUsuario _datosUsuario) {
		this.datosUsuario = _datosUsuario;
	}
}
