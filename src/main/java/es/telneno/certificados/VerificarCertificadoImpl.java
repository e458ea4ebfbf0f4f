/*
 * Decides whether one X.509 certificate was signed by one of several configured CA families, and
 * whether it has expired or been revoked. The issuer checks verify the certificate's signature
 * against CA certificates held in Configuracion.getPubCA() and record the matching family in
 * organizacionEmisora. esCertificadoRevocado works out the family through DatosUsuario. For the
 * DNIe family it queries OCSP; for the others it downloads a CRL over HTTP or LDAP from the
 * certificate's first CRL distribution point, either from the source or from a configured replica,
 * verifies the CRL and looks up the serial number. A revocation sets fechaRevocacion and
 * motivoRevocacion; otherwise they keep earlier values, and Init.getComprobarRevocacion() together
 * with the Configuracion singleton decides whether checking happens and which sources are
 * contacted.
 */
package es.telneno.certificados;

import es.telneno.firma.ExcepcionCriptografica;
import es.telneno.firma.Init;
import es.telneno.firma.OCSPValidator;
import es.telneno.util.DNSUtil;
import es.telneno.util.StreamUtil;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;
import org.sydaza.agencia.recursos.logging.LoggerFactory;
import org.sydaza.tsa.impl.TSAAfirmaImpl;

/**
 * Each instance wraps one certificate and keeps the outcome of its latest checks in mutable
 * instance fields rather than returning them.
 */
public class VerificarCertificadoImpl implements VerificarCertificado {

	/**
	 * Human-readable revocation reasons, chosen by reason code in asignarMotivoRevocacion and
	 * decodificarMotivoRevocacion.
	 */
	private static final String MOT_NO_ESP = "Motivo no especificado";
	private static final String CLAVE_COMP = "Clave comprometida";
	private static final String CA_COMP = "CA comprometida";
	private static final String CAMBIO_INF = "Cambios en la informacion del sujeto";
	private static final String CERTF_REMP = "Certificado reemplazado";
	private static final String PROP_INVAL = "Proposito original del certificado ya no valido";
	private static final String CERFT_SUSP = "Certificado suspendido temporalmente";
	private static final String CRL_PREV = "El certificado debe ser removido de una CRL anterior";
	private static final String PRIV_RET = "Un privilegio del certificaso ha sido retirado";
	private static final String AA_COMP = "AA comprometida";

	protected X509Certificate certificado;
	protected Date fechaRevocacion = null;
	protected String motivoRevocacion = null;
	/**
	 * Resolved from the singleton when the instance is created, so every instance shares the same
	 * CA keys, URLs and credentials.
	 */
	protected Configuracion configuracion = Configuracion.getInstance();
	public int tipo;
	public String organizacionEmisora = "";
	private static Logger oLog = null;

	static {

		// Runs once at class load; any exception is only printed, so oLog keeps its null initial
		// value in that case.
		try {
			// Creamos el logger
			LoggerFactory.configura("es/telneno/firma/properties/log4j.properties", TSAAfirmaImpl.class.getClassLoader());
			oLog = LoggerFactory.getLogger("MODULOFIRMA");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Leaves certificado null, so the checks below need an instance built with a certificate.
	 */
	public VerificarCertificadoImpl() {

	}

	// Constructor
	public VerificarCertificadoImpl(X509Certificate _certificado) throws ExcepcionCriptografica {

		// Any non-null argument passes this instanceof test and is stored as is; only a null
		// argument reaches the else branch, where any failure is rethrown as
		// ExcepcionCriptografica.
		if (_certificado instanceof X509Certificate)

			certificado = _certificado;
		else

			try {

				CertificateFactory cf;
				cf = CertificateFactory.getInstance("X.509");
				ByteArrayInputStream oBIN = new ByteArrayInputStream(certificado.getEncoded());
				certificado = (X509Certificate) cf.generateCertificate(oBIN);
			}

			catch (Exception e) {

				throw new ExcepcionCriptografica("Certificado no v\u00e1lido - no es instancia de iaik.x509.X509Certificate: " + e.getMessage());
			}
	}

	/**
	 * Returns true only when the signature verifies with the public key of the CA stored under
	 * Configuracion.FNMT. Any exception, including a missing map entry or a signature mismatch,
	 * yields false and leaves organizacionEmisora unchanged.
	 */
	public boolean esCertificadoFNMT() {

		try {

			// comprobamos si ha pasado por el filtro de la jerarquia de certificados de
			// la organizacion
		
			this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT)).getPublicKey());
			
		} catch (Exception e) {

			return false;
		}

		this.setOrganizacionEmisora(Configuracion.FNMT);
		
		return true;
	}
	
	/**
	 * Tries the CA keys stored under FNMT_APE, FNMT_RCM and FNMT_RCM_USUARIO, in that order, and
	 * stops at the first that verifies. Whichever one matches, organizacionEmisora is set to
	 * FNMT_RCM; only when all three fail does it return false.
	 */
	public boolean esCertificadoFNMT_RCM() {

		try {

			// comprobamos si ha pasado por el filtro de la jerarquia de certificados de
			// la organizacion
		
			this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT_APE)).getPublicKey());
			
		} catch (Exception e) {
			
			try {
				
				// comprobamos si ha pasado por el filtro de la jerarquia de certificados de
				// la organizacion
			
				this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT_RCM)).getPublicKey());
				
			} catch (Exception ex) {
				
				try {
					
					// comprobamos si ha pasado por el filtro de la jerarquia de certificados de
					// la organizacion
				
					this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT_RCM_USUARIO)).getPublicKey());
					
				} catch (Exception exx) {
					
					return false;
				}
			}
			

		}

		this.setOrganizacionEmisora(Configuracion.FNMT_RCM);
		
		return true;
	}

	/**
	 * Same pattern as esCertificadoFNMT, using the CA stored under Configuracion.ACA.
	 */
	public boolean esCertificadoACA() {

		try {

			// comprobamos si ha pasado por el filtro de la jerarquia de certificados de
			// la organizacion
			
			this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.ACA)).getPublicKey());
		} catch (Exception e) {

			return false;
		}

		this.setOrganizacionEmisora(Configuracion.ACA);
		
		return true;
	}

	/**
	 * Tries eight CA keys in turn: DRAIZ1, DRAIZ2, D0011, D0012, D0021, D0022, D0031 and D0032.
	 * Each one is tried only if every earlier one threw. Unlike the other issuer checks, a match
	 * here does not touch organizacionEmisora.
	 */
	public boolean esCertificadoDNIE() {

		try {

			// comprobamos si ha pasado por el filtro de la jerarquia de certificados del
			// DNIe
			
			this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.DRAIZ1)).getPublicKey());
			
		} catch (Exception e) {
			
			try {
				
				// comprobamos si ha pasado por el filtro de la jerarquia de certificados del
				// DNIe
				
				this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.DRAIZ2)).getPublicKey());
				
			} catch (Exception ex) {
				
				try {
					
					// comprobamos si ha pasado por el filtro de la jerarquia de certificados del
					// DNIe
					
					this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.D0011)).getPublicKey());
					
				} catch (Exception exx) {
					
					try {
						
						// comprobamos si ha pasado por el filtro de la jerarquia de certificados del
						// DNIe
						
						this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.D0012)).getPublicKey());
						
					} catch (Exception exxx) {
						
						try {
							
							// comprobamos si ha pasado por el filtro de la jerarquia de certificados del
							// DNIe
							
							this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.D0021)).getPublicKey());
							
						} catch (Exception exxxx) {
							
							try {
								
								// comprobamos si ha pasado por el filtro de la jerarquia de certificados del
								// DNIe
								
								this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.D0022)).getPublicKey());
								
							} catch (Exception exxxxx) {
								
								try {
									
									// comprobamos si ha pasado por el filtro de la jerarquia de certificados del
									// DNIe
									
									this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.D0031)).getPublicKey());
									
								} catch (Exception exxxxxx) {
									
									try {
										
										// comprobamos si ha pasado por el filtro de la jerarquia de certificados del
										// DNIe
										
										this.certificado.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.D0032)).getPublicKey());
										
									} catch (Exception exxxxxxx) {
										
										return false;
									}
								}
							}
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * checkValidity throws both when fecha is after the end of validity and when it is before the
	 * start, so a date before issuance also counts as expired here.
	 */
	public boolean esCertificadoCaducado(Date fecha) {

		try {

			this.certificado.checkValidity(fecha);

			return false;

		} catch (Exception e) {

			return true;
		}
	}

	/**
	 * Same test as the overload above, using the current time.
	 */
	public boolean esCertificadoCaducado() {

		try {

			this.certificado.checkValidity();

			return false;

		} catch (Exception e) {

			return true;
		}
	}

	/**
	 * First maps the issuer family to exactly one flag, then takes one of two paths: an OCSP query
	 * for the DNIe family, or a CRL lookup for the others. A family that matches no flag leaves
	 * crlBytes null, and parsing that CRL later fails with ExcepcionCriptografica.
	 */
	public boolean esCertificadoRevocado() throws ExcepcionCriptografica {

		boolean esFNMT = false;
		boolean esFNMT_RCM = false;
		boolean esFNMT_RCM_USUARIO = false;
		boolean esACA = false;
		boolean esDNIE = false;
		String cOrganizacion = "";

		try {

			// Any failure to read the issuing organization is reported as an unsupported
			// certificate, before any network access.
			cOrganizacion = DatosUsuario.getOrganizacionEmisora(this.certificado);

			if (cOrganizacion.equals(Configuracion.FNMT)) {

				esFNMT = true;

			} else if (cOrganizacion.equals(Configuracion.ACA)) {

				esACA = true;

			} else if (cOrganizacion.equals(Configuracion.D0011) ||
					   cOrganizacion.equals(Configuracion.D0012) ||
					   cOrganizacion.equals(Configuracion.D0021) ||
					   cOrganizacion.equals(Configuracion.D0022) ||
					   cOrganizacion.equals(Configuracion.D0031) ||
					   cOrganizacion.equals(Configuracion.D0032) ||
					   cOrganizacion.equals(Configuracion.DRAIZ1) ||
					   cOrganizacion.equals(Configuracion.DRAIZ2)) {

				esDNIE = true;
				
			} else if (cOrganizacion.equals(Configuracion.FNMT_RCM) || cOrganizacion.equals(Configuracion.FNMT_APE)) {

				esFNMT_RCM = true;
				
			} else if (cOrganizacion.equals(Configuracion.FNMT_RCM_USUARIO)) {

				esFNMT_RCM_USUARIO = true;
			}

		} catch (Exception ex) {

			throw new ExcepcionCriptografica("No se puede comprobar la CRL de un certificado no FNMT ni ACA ni DNI electr\u00f3nico");
		}

		// Only a starting value; the CRL lookup at the end overwrites it in every case.
		boolean revocado = true;
		String OcspURL = "";
		// For the DNIe family, returning false when Init.getComprobarRevocacion() is off means
		// "not revoked", not "unchecked".
		if (esDNIE) {

			// La URL OCSP del DNIe se toma de la configuracion

			if (oLog.isInfoEnabled()) {

				oLog.info("*****************************************************");
				oLog.info("Validaci\u00f3n de DNIE a trav\u00e9s de nuestra implementaci\u00f3n");
				oLog.info("Comprobaci\u00f3n de revocacion: " + Init.getComprobarRevocacion());
				oLog.info("*****************************************************");
			}

			// Comprobamos si debemos de hacer la verificación de revocación
			if (!Init.getComprobarRevocacion()) {

				return false;
			}

			try {

				OcspURL = this.configuracion.getOcspURLdnie();

				// The issuer certificate comes from the same CA map under the organization name
				// returned above, so that name must be a key of pubCA.
				X509Certificate certificadoEmisor = (X509Certificate) Configuracion.pubCA.get(cOrganizacion);
				OCSPValidator oValidator = new OCSPValidator(OcspURL, this.certificado, certificadoEmisor);
				org.bouncycastle.ocsp.SingleResp singleResp[] = oValidator.getRespuestas();

				// Only a response whose CertificateID equals one built from the issuer certificate
				// and this serial number, hashed with SHA-1, is considered. If no response
				// matches, control leaves the loop and continues to the CRL code below, which has
				// no DNIe branch, so it ends in ExcepcionCriptografica.
				for (int j = 0; j < singleResp.length; j++) {

					org.bouncycastle.ocsp.SingleResp resp = singleResp[j];
					org.bouncycastle.ocsp.CertificateID respCertID = resp.getCertID();
					org.bouncycastle.ocsp.CertificateID certID = new org.bouncycastle.ocsp.CertificateID(org.bouncycastle.ocsp.CertificateID.HASH_SHA1, certificadoEmisor,
							this.certificado.getSerialNumber());

					if (respCertID.equals(certID)) {

						Object status = resp.getCertStatus();

						if (status == org.bouncycastle.ocsp.CertificateStatus.GOOD) {

							// El certificado no está revocado
							return false;
						} else if (status instanceof org.bouncycastle.ocsp.RevokedStatus) {

							// El certificado está revocado
							org.bouncycastle.ocsp.RevokedStatus ore = (org.bouncycastle.ocsp.RevokedStatus) status;
							// When the response carries no reason, code 0 is used, so
							// motivoRevocacion becomes MOT_NO_ESP.
							asignarMotivoRevocacion(ore.hasRevocationReason() ? ore.getRevocationReason() : 0);
							this.fechaRevocacion = ore.getRevocationTime();

							return true;
						} else if (status instanceof org.bouncycastle.ocsp.UnknownStatus) {

							// These ExcepcionCriptografica throws are caught by the catch just
							// below and rethrown as a new ExcepcionCriptografica built from
							// toString().
							throw new ExcepcionCriptografica("Estado de revocaci\u00f3n desconocido");
						}

						throw new ExcepcionCriptografica("Respuesta OCSP desconocida para este certificado");

					}
				} // Fin for

			} catch (Exception ex) {

				throw new ExcepcionCriptografica(ex.toString());
			}
		}

		V3Extension extension = null;
		byte[] crlBytes = null;
		
		// The certificate is re-parsed with IAIK because the CRL distribution points extension is
		// read as an IAIK V3Extension and later cast to CRLDistributionPoints by each getCRL
		// method.
		iaik.x509.X509Certificate miCer = null;

		try {

			miCer = new iaik.x509.X509Certificate(this.certificado.getEncoded());

			extension = miCer.getExtension(ObjectID.getObjectID("2.5.29.31"));

		} catch (X509ExtensionException xee) {

			throw new ExcepcionCriptografica(xee);

		} catch (CertificateEncodingException cee) {

			throw new ExcepcionCriptografica(cee);

		} catch (CertificateException ce) {

			throw new ExcepcionCriptografica(ce);
		}

		try {

			// Each FNMT-family branch returns false, meaning not revoked, when no FNMT user is
			// configured or revocation checking is off, and it checks the user first. The ACA
			// branch has only the second test.
			if (esFNMT) {

				if (oLog.isInfoEnabled()) {

					oLog.info("*****************************************************");
					oLog.info("Validaci\u00f3n de FNMT a trav\u00e9s de nuestra implementaci\u00f3n");
					oLog.info("Comprobaci\u00f3n de revocacion: " + Init.getComprobarRevocacion());
					oLog.info("Uso de cacheo de la CAR: " + Init.getUsarCacheFNMT());
					oLog.info("*****************************************************");
				}

				// Sin usuario FNMT configurado no se comprueba la revocación
				if (this.configuracion.getUsuarioFNMT() == null || this.configuracion.getUsuarioFNMT().equals("")) {

					return false;
				}

				// Comprobamos si debemos de hacer la verificación de revocación
				if (!Init.getComprobarRevocacion()) {

					return false;
				}

				// Catches Throwable so that even errors from the direct fetch fall back to the CAR
				// replica. If the replica also fails, the outer catch logs the failure and
				// crlBytes stays null.
				try {

					if (this.configuracion.isUsarCacheFNMT()) {

						crlBytes = this.getCRLFNMTCAR(extension);

					} else {

						crlBytes = this.getCRLFNMT(extension);
					}

				} catch (java.lang.Throwable ex) {

					oLog.fatal("Ha fallado la llamada desde nuestras APIS. Intentar llamada a CACHE de FNTM. ", ex);

					crlBytes = this.getCRLFNMTCAR(extension);

				}

			} else if (esFNMT_RCM) {

				if (oLog.isInfoEnabled()) {

					oLog.info("*****************************************************");
					oLog.info("Validaci\u00f3n de FNMT_RCM a trav\u00e9s de nuestra implementaci\u00f3n");
					oLog.info("Comprobaci\u00f3n de revocacion: " + Init.getComprobarRevocacion());
					oLog.info("Uso de cacheo de la CAR: " + Init.getUsarCacheFNMT());
					oLog.info("*****************************************************");
				}

				// Sin usuario FNMT configurado no se comprueba la revocación
				if (this.configuracion.getUsuarioFNMT() == null || this.configuracion.getUsuarioFNMT().equals("")) {

					return false;
				}

				// Comprobamos si debemos de hacer la verificación de revocación
				if (!Init.getComprobarRevocacion()) {

					return false;
				}

				// Same fallback scheme as the plain FNMT branch, but with the HTTP download and
				// the file cache of the FNMT_RCM CRL.
				try {

					if (this.configuracion.isUsarCacheFNMT()) {

						if (oLog.isInfoEnabled()) {

							oLog.info("Es certificado FNMT_RCM voy por la CACHE de la CAR.");
						}

						crlBytes = this.getCRLFNMT_RCM_CACHE(extension);

					} else {

						if (oLog.isInfoEnabled()) {

							oLog.info("Es certificado FNMT_RCM voy a validar contra la FNMT.");
						}

						crlBytes = this.getCRLFNMT_RCM(extension);
					}

				} catch (java.lang.Throwable ex) {

					oLog.fatal("Ha fallado la llamada desde nuestras APIS. Intentar llamada a CACHE de FNTM_RCM. ", ex);

					crlBytes = this.getCRLFNMT_RCM_CACHE(extension);
					oLog.fatal("esFNMT_RCM: Se ha llamado con \u00e9xito al cacheo de la CAR para el certificado de FNMT_RCM");
				}

			} else if (esFNMT_RCM_USUARIO) {

				if (oLog.isInfoEnabled()) {

					oLog.info("*****************************************************");
					oLog.info("Validaci\u00f3n de FNMT_RCM_USUARIO a trav\u00e9s de nuestra implementaci\u00f3n");
					oLog.info("Comprobaci\u00f3n de revocacion: " + Init.getComprobarRevocacion());
					oLog.info("Uso de cacheo de la CAR: " + Init.getUsarCacheFNMT());
					oLog.info("*****************************************************");
				}

				// Sin usuario FNMT configurado no se comprueba la revocación
				if (this.configuracion.getUsuarioFNMT() == null || this.configuracion.getUsuarioFNMT().equals("")) {

					return false;
				}

				// Comprobamos si debemos de hacer la verificación de revocación
				if (!Init.getComprobarRevocacion()) {

					return false;
				}

				// The success message below is logged after either source, cache or direct.
				try {

					if (this.configuracion.isUsarCacheFNMT()) {

						if (oLog.isInfoEnabled()) {

							oLog.info("esFNMT_RCM_USUARIO voy por la CACHE de la CAR.");
						}

						crlBytes = this.getCRLFNMT_RCM_USUARIO_CACHE(extension);

					} else {

						if (oLog.isInfoEnabled()) {

							oLog.info("esFNMT_RCM_USUARIO voy directamente a la FNMT");
						}

						crlBytes = this.getCRLFNMT_RCM_USUARIO(extension);
					}

					if (oLog.isInfoEnabled()) {

						oLog.info("esFNMT_RCM_USUARIO Llamada al respaldo correcta");
					}

				} catch (java.lang.Throwable ex) {

					oLog.fatal("Ha fallado la llamada desde nuestras APIS. Intentar llamada a CACHE de USUARIOS FNTM_RCM_USUARIOS. ", ex);

					crlBytes = this.getCRLFNMT_RCM_USUARIO_CACHE(extension);
				}

			} else if (esACA) {

				if (oLog.isInfoEnabled()) {

					oLog.info("*****************************************************");
					oLog.info("Validaci\u00f3n de ACA a trav\u00e9s de nuestra implementaci\u00f3n");
					oLog.info("Comprobaci\u00f3n de revocacion: " + Init.getComprobarRevocacion());
					oLog.info("Uso de cacheo de la CAR: " + Init.getUsarCacheFNMT());
					oLog.info("*****************************************************");
				}

				// Comprobamos si debemos de hacer la verificación de revocación
				if (!Init.getComprobarRevocacion()) {

					return false;
				}

				// No fallback for ACA: a failure here is only logged by the catch below, leaving
				// crlBytes null.
				crlBytes = this.getCRLACA(extension);
			}

		} catch (Exception ex) {

			// The exception is swallowed here, so a failed download surfaces only in the next
			// block, as a failure to parse a null CRL.
			oLog.fatal("Error al comprobar la revocaci\u00f3n del cerficado: ", ex);

		}

		InputStream inStream = null;
		X509CRL crl = null;

		// Parsing and verification share one catch, so a corrupt CRL, a null crlBytes, a missing
		// CA key or a bad CRL signature all end as the same ExcepcionCriptografica.
		try {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			inStream = new ByteArrayInputStream(crlBytes);
			crl = (X509CRL) cf.generateCRL(inStream);
			inStream.close();

			if (esFNMT) {

				crl.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT)).getPublicKey());

			} else if (esACA) {

				crl.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.ACA)).getPublicKey());

			} else if (esFNMT_RCM) {

				// The FNMT_RCM CRL is accepted if it verifies with the FNMT_APE key, or failing
				// that with the FNMT_RCM key. Only the second failure propagates.
				try {

					crl.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT_APE)).getPublicKey());

				} catch (Exception e) {

					crl.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT_RCM)).getPublicKey());
				}

			} else if (esFNMT_RCM_USUARIO) {

				// Same two-key fallback: the FNMT_RCM_USUARIO key first, then the FNMT_RCM key.
				try {

					crl.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT_RCM_USUARIO)).getPublicKey());

				} catch (Exception e) {

					crl.verify(((X509Certificate) this.configuracion.getPubCA().get(Configuracion.FNMT_RCM)).getPublicKey());
				}
			}

		} catch (Exception e) {

			throw new ExcepcionCriptografica("Error al crear el objeto para la revocaci\u00f3n" + e.getMessage());
		}

		// Comprobar que el certificado está en la CRL
		X509CRLEntry badCert = crl.getRevokedCertificate(this.certificado.getSerialNumber());
		// The certificate counts as revoked only if its serial number appears in this CRL; the
		// revocation date comes from the CRL entry.
		if (badCert != null) {

			revocado = true;

			this.fechaRevocacion = badCert.getRevocationDate();

			// Comprobar el motivo de la revocacion
			Set nonCritSet = badCert.getNonCriticalExtensionOIDs();

			if (nonCritSet != null) {

				for (Iterator i = nonCritSet.iterator(); i.hasNext();) {
					String oid = (String) i.next();

					// The last byte of the encoded extension value is taken as the reason code.
					// For example, a value ending in byte 1 gives CLAVE_COMP. A byte of 128 or
					// more is negative as an int and matches no case.
					if (oid.equals("2.5.29.21")) {

						byte[] codRevocacion = badCert.getExtensionValue(oid);

						if (codRevocacion != null) {

							asignarMotivoRevocacion(codRevocacion[codRevocacion.length - 1]);
						}
					}
				}
			}
		} else {

			revocado = false;
		}

		return revocado;

	}

	/*
	 * Obtiene la CRL de la FNMT del usuario
	 */
	private byte[] getCRLFNMT_RCM_USUARIO(V3Extension extension) throws ExcepcionCriptografica, IOException {

		// Each getCRL method below looks only at the first distribution point and parses the
		// string form of its name. An empty list always raises ExcepcionCriptografica.
		CRLDistributionPoints distPoints = (CRLDistributionPoints) extension;
		DistributionPoint distPoint = null;
		String atributo;
		Enumeration oEnum = distPoints.getDistributionPoints();

		if (oEnum.hasMoreElements()) {

			// Obtenemos la URL del primer punto de distribución
			distPoint = (DistributionPoint) oEnum.nextElement();
			atributo = distPoint.getDistributionPointName().toString();
			int ldapPos = atributo.indexOf("ldap");
			int separadorPos = atributo.indexOf("?");
			String url = atributo.substring(ldapPos, separadorPos).trim();

			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, this.configuracion.getInitialContext());
			String cUrlNDS = DNSUtil.urlToDNSurl(url, oLog);

			if (oLog.isInfoEnabled()) {

				oLog.info("URL de la FNMT: " + cUrlNDS);
			}

			// The CRL is read over LDAP at the DNS-converted URL, using the configured FNMT user
			// and password.
			return this.getBytesCrlLDAP(cUrlNDS, this.configuracion.getUsuarioFNMT(), this.configuracion.getClaveFNMT());

		} else {

			throw new ExcepcionCriptografica("No hay distribution points en el certificado");
		}

	}

	/*
	 * Obtiene la CRL de la FNMT_RCM
	 */

	private byte[] getCRLFNMT_RCM(V3Extension extension) throws ExcepcionCriptografica, IOException {

		CRLDistributionPoints distPoints = (CRLDistributionPoints) extension;
		DistributionPoint distPoint = null;
		String atributo;
		Enumeration oEnum = distPoints.getDistributionPoints();
		int puntos;

		if (oEnum.hasMoreElements()) {

			// Obtenemos la URL del primer punto de distribución
			distPoint = (DistributionPoint) oEnum.nextElement();
			atributo = distPoint.getDistributionPointName().toString();
			puntos = atributo.lastIndexOf("http");
			String dn = atributo.substring(puntos).trim();
			return this.getBytesCrl(DNSUtil.urlToDNSurl(dn, oLog));

		} else {

			throw new ExcepcionCriptografica("No hay distribution points en el certificado");
		}

	}

	/*
	 * Obtiene la CRL de la FNMT_RCM desde la cache
	 */

	private byte[] getCRLFNMT_RCM_CACHE(V3Extension extension) throws ExcepcionCriptografica, IOException {

		if (oLog.isDebugEnabled())
			oLog.info("CACHEO EMPLEADO PUBLICO");

		CRLDistributionPoints distPoints = (CRLDistributionPoints) extension;
		DistributionPoint distPoint = null;
		String atributo;
		Enumeration oEnum = distPoints.getDistributionPoints();
		int puntos;

		if (oEnum.hasMoreElements()) {

			// Obtenemos la URL del primer punto de distribución
			distPoint = (DistributionPoint) oEnum.nextElement();
			atributo = distPoint.getDistributionPointName().toString();
			puntos = atributo.lastIndexOf("http");
			String dn = atributo.substring(puntos).trim();
			String crlName = dn.substring(dn.lastIndexOf("/") + 1);
			return this.getBytesCrl(this.configuracion.getRutaCacheCRLfnmtRCM() + crlName);

		} else {

			throw new ExcepcionCriptografica("No hay distribution points en el certificado");
		}

	}

	/*
	 * Obtiene la CRL de usuario FNMT_RCM desde la replica LDAP de la CAR
	 */

	private byte[] getCRLFNMT_RCM_USUARIO_CACHE(V3Extension extension) throws ExcepcionCriptografica, IOException {

		if (oLog.isDebugEnabled())
			oLog.debug("CACHEO USUARIO RCM");

		CRLDistributionPoints distPoints = (CRLDistributionPoints) extension;
		DistributionPoint distPoint = null;
		String atributo;
		Enumeration oEnum = distPoints.getDistributionPoints();

		if (oEnum.hasMoreElements()) {

			// Obtenemos la URL del primer punto de distribución
			distPoint = (DistributionPoint) oEnum.nextElement();
			atributo = distPoint.getDistributionPointName().toString();
			int ldapPos = atributo.indexOf("ldap");
			int separadorPos = atributo.indexOf("?");
			// Extracts the LDAP URL the same way as getCRLFNMT_RCM_USUARIO.
			String url = atributo.substring(ldapPos, separadorPos).trim();

			String crlName = "";

			int nSeparadorBarra = url.lastIndexOf("/");
			crlName = url.substring(nSeparadorBarra);

			return this.getBytesCrlLDAP(this.configuracion.getLdapCAR() + crlName, this.configuracion.getLdapCARUsuario(), this.configuracion.getLdapCARPwd());

		} else {

			throw new ExcepcionCriptografica("No hay distribution points en el certificado");
		}

	}

	/*
	 * Obtiene la CRL de la ACA
	 */
	private byte[] getCRLACA(V3Extension extension) throws ExcepcionCriptografica, IOException {

		CRLDistributionPoints distPoints = (CRLDistributionPoints) extension;
		DistributionPoint distPoint = null;
		String atributo;
		Enumeration oEnum = distPoints.getDistributionPoints();
		int puntos;

		if (oEnum.hasMoreElements()) {

			// Obtenemos la URL del primer punto de distribución
			distPoint = (DistributionPoint) oEnum.nextElement();
			atributo = distPoint.getDistributionPointName().toString();
			// Same extraction as getCRLFNMT_RCM, but the URL is used without DNS conversion.
			puntos = atributo.lastIndexOf("http");
			String dn = atributo.substring(puntos).trim();
			return this.getBytesCrl(dn);
		}

		throw new ExcepcionCriptografica("No hay distribution points en el certificado");
	}

	/*
	 * Obtiene la CRL del DNIe
	 */
	private byte[] getCRLDNIe(String crlURL) throws ExcepcionCriptografica, IOException {

		// Downloads the given URL as is, with no parsing of the certificate.
		String dn = crlURL;
		return this.getBytesCrl(dn);

	}
	
	/*
	 * Obtiene la CRL de la FNMT - CAR
	 */
	
	private byte[] getCRLFNMTCAR(V3Extension extension) throws ExcepcionCriptografica {
		
		if (oLog.isInfoEnabled())
			oLog.info("LLAMADA A LA REPLICA DE LA CAR");
		
		CRLDistributionPoints distPoints = (CRLDistributionPoints) extension;
		DistributionPoint distPoint = null;
		String atributo;
		Enumeration oEnum = distPoints.getDistributionPoints();

		int puntos;

		if (oEnum.hasMoreElements()) {

			// Obtenemos la URL del primer punto de distribución
			distPoint = (DistributionPoint) oEnum.nextElement();
			atributo = distPoint.getDistributionPointName().toString();
			// Keeps the text after the first ':'. For example, "dirName: cn=C,o=O" becomes
			// "cn=C,o=O", which is then used as the entry name under the CAR host and port.
			puntos = atributo.indexOf(':') + 1;
			String dn = atributo.substring(puntos).trim();

			String url = this.configuracion.getLdapCAR() + ":" + this.configuracion.getLdapCARPuerto() + "/" + dn;
			
			if (oLog.isInfoEnabled())
				oLog.info("URL de la FNMT: " +url);
			
			return this.getBytesCrlLDAP(url, this.configuracion.getLdapCARUsuario(), this.configuracion.getLdapCARPwd());

		} else {

			throw new ExcepcionCriptografica("No hay distribution points en el certificado");
		}
		
	}

	/*
	 * Obtiene la CRL de la FNMT
	 */
	private byte[] getCRLFNMT(V3Extension extension) throws ExcepcionCriptografica {

		CRLDistributionPoints distPoints = (CRLDistributionPoints) extension;
		DistributionPoint distPoint = null;
		String atributo;
		Enumeration oEnum = distPoints.getDistributionPoints();

		int puntos;

		if (oEnum.hasMoreElements()) {

			// Obtenemos la URL del primer punto de distribución
			distPoint = (DistributionPoint) oEnum.nextElement();
			atributo = distPoint.getDistributionPointName().toString();
			puntos = atributo.indexOf(':') + 1;
			String dn = atributo.substring(puntos).trim();

			String url = "ldap://" + DNSUtil.urlToDNSurl(Configuracion.getServer(), oLog) + ":" + this.configuracion.getPort() + "/" + dn;
			if (oLog.isInfoEnabled())
				oLog.info("URL de la FNMT: " +url);
			return this.getBytesCrlLDAP(url, this.configuracion.getUsuarioFNMT(), this.configuracion.getClaveFNMT());

		} else {

			throw new ExcepcionCriptografica("No hay distribution points en el certificado");
		}

	}

	/*
	 * Obtiene el contenido de la CRL por HTTP
	 */
	private byte[] getBytesCrl(String _url) throws IOException {

		byte[] aDatosCRL = null;

		// A malformed URL fails here as an IOException, before any connection is made.
		URL urlCRL = new URL(_url);
		InputStream urlReader = null;

		try {

			// Se descarga la CRL
			urlReader = urlCRL.openStream();
			// Reads the whole response into memory; the finally block closes the stream whether or
			// not the read succeeds.
			aDatosCRL = StreamUtil.streamToByteArray(urlReader);

		} finally {

			if (urlReader != null)
				urlReader.close();
		}

		return aDatosCRL;
	}

	/*
	 * Obtiene el contenido de la CRL por LDAP
	 */
	private byte[] getBytesCrlLDAP(String _urlLdap, String _usuarioLDAP, String _pwdLDAP) throws ExcepcionCriptografica {

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, this.configuracion.getInitialContext());
		if (oLog.isInfoEnabled())
			oLog.info("URL del servidor LDAP al que intento acceder: " + _urlLdap);
		// The same URL is used both as the JNDI provider URL and as the name passed to
		// getAttributes below.
		env.put(Context.PROVIDER_URL, _urlLdap);
		env.put(Context.REFERRAL, this.configuracion.getReferral());
		env.put(Context.SECURITY_AUTHENTICATION, this.configuracion.getSecurityAutentication());
		env.put(Context.SECURITY_PRINCIPAL, _usuarioLDAP);
		env.put(Context.SECURITY_CREDENTIALS, _pwdLDAP);

		DirContext ctx = null;
		byte[] val = null;
		Attribute aval = null;
		try {

			ctx = new InitialDirContext(env);
			Attributes avals = null;
			avals = ctx.getAttributes(_urlLdap);
			// With getCodCRL() equal to "HEX", the attribute is read as text: the first five
			// characters are dropped and the rest is decoded as hex. Any other setting reads the
			// ";binary" attribute, whose value is already DER.
			if (this.configuracion.getCodCRL().equals("HEX")) {

				aval = avals.get("certificateRevocationList");
				val = (byte[]) aval.get();
				String saval = new String(val);
				String saval2 = saval.substring(5, saval.length());
				byte[] val2 = saval2.getBytes();
				String HexVal = new String(val2);
				val = decodificaASCIIHEX(HexVal);

			} else {

				aval = avals.get("certificateRevocationList;binary");
				val = (byte[]) aval.get();
			}

			return val;

		} catch (NamingException ne) {
			{

				oLog.fatal(ne);
				String cEx = "";
				try {
					// Only adds detail to the message; if ctx is null or this lookup fails, cEx
					// stays empty.
					cEx = ctx.getAttributes("java.naming.provider.url").toString();
				} catch (Exception e) {
				}

				throw new ExcepcionCriptografica(cEx + " / " + ne);
			}
		} finally {
			// Se cierra la conexion con el directorio
			try {
				// Closing happens on success and on failure; a failed close is only logged, so it
				// cannot hide the result or the original exception.
				if (ctx != null)
					ctx.close();
			} catch (NamingException e) {
				oLog.fatal(e);
			}
		}
	}

	/**
	 * Turns pairs of hex digits into bytes; upper and lower case are both accepted. It returns
	 * null as soon as a character is not a hex digit, and an odd-length string throws at charAt(i
	 * + 1). For example, "4f": '4' becomes 4 and 'f' becomes 15, and (4 << 4) | 15 gives byte
	 * 0x4F.
	 */
	private byte[] decodificaASCIIHEX(String cadAH) {

		char sASCII[] = new char[2];
		int i, j, len;
		len = cadAH.length() / 2;
		String sAux1;
		byte bin[] = new byte[1];
		byte bAux[];
		String sAux2;

		byte cadBin[] = new byte[len];

		j = 0;
		for (i = 0; i < cadAH.length(); i = i + 2) {

			// lo primero que hago es pasar de ASCII a hexadecimal
			sASCII[0] = cadAH.charAt(i);
			sASCII[1] = cadAH.charAt(i + 1);

			for (j = 0; j < 2; j++) {

				// Replaces each digit character in place by its value from 0 to 15, for the byte
				// arithmetic below.
				if (sASCII[j] >= 97 && sASCII[j] <= 102)
					sASCII[j] = (char) (sASCII[j] - 87);
				else if (sASCII[j] >= 65 && sASCII[j] <= 70)
					sASCII[j] = (char) (sASCII[j] - 55);
				else if (sASCII[j] >= 48 && sASCII[j] <= 57)
					sASCII[j] = (char) (sASCII[j] - 48);
				else
					return null;
			}

			sAux1 = "";

			// convierto a binario los caracteres pasados a hexadecimal
			sAux2 = String.valueOf(sASCII[0]);
			bAux = new byte[1];
			// Each char now holds a value from 0 to 15. getBytes turns it back into a single byte
			// of that value, which is shifted into the high nibble and combined with the second
			// digit.
			bin = sAux2.getBytes();

			bin[0] = (byte) ((byte) bin[0] << 4);
			sAux2 = String.valueOf(sASCII[1]);
			bAux = sAux2.getBytes();
			bin[0] = (byte) ((byte) bin[0] | (byte) bAux[0]);

			// The output index is i / 2 because each output byte uses two input characters; cadBin
			// was sized to half the input length.
			cadBin[(int) i / 2] = bin[0];
		}

		return cadBin;

	}

	public boolean esCertificadoRevocado(Date fecha) throws ExcepcionCriptografica {

		// Si el certificado está revocado, se comprueba si la fecha de revocación
		// es anterior o igual a la indicada

		if (!this.esCertificadoRevocado()) {

			return false;
		}

		// compareTo(fecha) < 1 means the revocation date is on or before fecha. A revocation dated
		// after fecha still counts as not revoked at that date.
		if (this.getFechaRevocacion().compareTo(fecha) < 1)

			return true;
		else
			return false;

	}

	/**
	 * Set only when a check finds a revocation, so after a false result it may hold the value from
	 * an earlier check, or null.
	 */
	public Date getFechaRevocacion() {

		return fechaRevocacion;
	}

	public String getMotivoRevocacion() {

		return motivoRevocacion;
	}

	public void setOrganizacionEmisora(String _organizacion) {

		this.organizacionEmisora = _organizacion;
	}

	public String getOrganizacionEmisora() {

		return this.organizacionEmisora;
	}

	/**
	 * Codes 0 to 6 and 8 to 10 have texts; any other value leaves motivoRevocacion unchanged.
	 */
	private void asignarMotivoRevocacion(int motivoRevo) {

		switch (motivoRevo) {
		case 0: // Unspecified
			this.motivoRevocacion = MOT_NO_ESP;
			break;

		case 1: // keyCompromise:
			this.motivoRevocacion = CLAVE_COMP;
			break;

		case 2: // cACompromise:
			this.motivoRevocacion = CA_COMP;
			break;

		case 3: // affiliationChanged:
			this.motivoRevocacion = CAMBIO_INF;
			break;

		case 4: // superseded:
			this.motivoRevocacion = CERTF_REMP;
			break;

		case 5: // cessationOfOperation:
			this.motivoRevocacion = PROP_INVAL;
			break;

		case 6: // certificateHold:
			this.motivoRevocacion = CERFT_SUSP;
			break;

		case 8:
			this.motivoRevocacion = CRL_PREV;
			break;

		case 9: // privilegeWithdrawn:
			this.motivoRevocacion = PRIV_RET;
			break;

		case 10: // aACompromise:
			this.motivoRevocacion = AA_COMP;
			break;

		}
	}

	/**
	 * Same mapping as asignarMotivoRevocacion, but without touching any instance. An unmapped code
	 * returns an empty string instead of keeping a previous value.
	 */
	public static String decodificarMotivoRevocacion(int motivoRevo) {
		String motivoRevocacion = "";
		switch (motivoRevo) {
		case 0: // Unspecified
			motivoRevocacion = MOT_NO_ESP;
			break;

		case 1: // keyCompromise:
			motivoRevocacion = CLAVE_COMP;
			break;

		case 2: // cACompromise:
			motivoRevocacion = CA_COMP;
			break;

		case 3: // affiliationChanged:
			motivoRevocacion = CAMBIO_INF;
			break;

		case 4: // superseded:
			motivoRevocacion = CERTF_REMP;
			break;

		case 5: // cessationOfOperation:
			motivoRevocacion = PROP_INVAL;
			break;

		case 6: // certificateHold:
			motivoRevocacion = CERFT_SUSP;
			break;

		case 8:
			motivoRevocacion = CRL_PREV;
			break;

		case 9: // privilegeWithdrawn:
			motivoRevocacion = PRIV_RET;
			break;

		case 10: // aACompromise:
			motivoRevocacion = AA_COMP;
			break;

		}
		return motivoRevocacion;
	}

	/**
	 * Always returns null; the certificate is not read here.
	 */
	public DatosUsuario getDatosUsuario() throws ExcepcionCriptografica {
		return null;
	}

}
