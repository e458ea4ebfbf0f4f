/*
 * Creates ObtenerInfoCertificado stubs on top of an Axis client Service. A stub is built either
 * for the address held in ObtenerInfoCertificado_address or for a given URL. Each stub takes the
 * current WSDD service name as its port name, so changes made through the address and name setters
 * only affect stubs created afterwards. The generic getPort and setEndpointAddress methods route
 * by interface or port name to this single port; other port names fail with ServiceException.
 */
package org.sydaza.afirmawss.pki.obtenerinfo;

import java.net.MalformedURLException;
import java.rmi.Remote;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class ValidacionServiceLocator extends Service implements
		ValidacionService {

	// Use to get a proxy class for ObtenerInfoCertificado
	public ValidacionServiceLocator() {
	}

	/**
	 * Takes an Axis engine configuration in place of the default one, as ClienteObtenerInfo does.
	 */
	public ValidacionServiceLocator(EngineConfiguration config) {
		super(config);
	}

	public ValidacionServiceLocator(String wsdlLoc, QName sName)
			throws ServiceException {
		super(wsdlLoc, sName);
	}

	// The WSDD service name defaults to the port name.
	private java.lang.String ObtenerInfoCertificado_address = "http://afirma.redinteradministrativa.es/afirmaws/services/ObtenerInfoCertificado";

	public java.lang.String getObtenerInfoCertificadoAddress() {
		return ObtenerInfoCertificado_address;
	}

	/**
	 * Port name applied to each new stub.
	 */
	private java.lang.String ObtenerInfoCertificadoWSDDServiceName = "ObtenerInfoCertificado";

	public java.lang.String getObtenerInfoCertificadoWSDDServiceName() {
		return ObtenerInfoCertificadoWSDDServiceName;
	}

	public void setObtenerInfoCertificadoWSDDServiceName(java.lang.String name) {
		ObtenerInfoCertificadoWSDDServiceName = name;
	}

	/**
	 * A malformed stored address is reported as a ServiceException instead of a
	 * MalformedURLException.
	 */
	public Validacion getObtenerInfoCertificado() throws ServiceException {
		java.net.URL endpoint;
		try {
			endpoint = new java.net.URL(ObtenerInfoCertificado_address);
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
		return getObtenerInfoCertificado(endpoint);
	}

	/**
	 * If an AxisFault occurs while building the stub, this returns null instead of throwing.
	 */
	public Validacion getObtenerInfoCertificado(java.net.URL portAddress)
			throws ServiceException {
		try {
			org.sydaza.afirmawss.pki.obtenerinfo.ObtenerInfoCertificadoSoapBindingStub _stub = new org.sydaza.afirmawss.pki.obtenerinfo.ObtenerInfoCertificadoSoapBindingStub(
					portAddress, this);
			_stub.setPortName(getObtenerInfoCertificadoWSDDServiceName());
			return _stub;
		} catch (org.apache.axis.AxisFault e) {
			return null;
		}
	}

	public void setObtenerInfoCertificadoEndpointAddress(java.lang.String address) {
		ObtenerInfoCertificado_address = address;
	}

	/**
	 * For the given interface, get the stub implementation. If this service has
	 * no port for the given interface, then ServiceException is thrown.
	 */
	public Remote getPort(Class serviceEndpointInterface)
			throws ServiceException {
		try {
			// Accepts Validacion or any of its supertypes; for example, Remote.class passes
			// because Validacion is assignable to it. A null argument raises a
			// NullPointerException here, and the catch below wraps it.
			if (Validacion.class.isAssignableFrom(serviceEndpointInterface)) {
				org.sydaza.afirmawss.pki.obtenerinfo.ObtenerInfoCertificadoSoapBindingStub _stub = new org.sydaza.afirmawss.pki.obtenerinfo.ObtenerInfoCertificadoSoapBindingStub(
						new java.net.URL(ObtenerInfoCertificado_address), this);
				_stub.setPortName(getObtenerInfoCertificadoWSDDServiceName());

				
				return _stub;
			}
		} catch (Throwable t) {
			// Any failure, including a malformed stored address, comes out as a ServiceException.
			throw new ServiceException(t);
		}
		throw new ServiceException(
				"There is no stub implementation for the interface:  "
						+ (serviceEndpointInterface == null ? "null"
								: serviceEndpointInterface.getName()));
	}

	/**
	 * For the given interface, get the stub implementation. If this service has
	 * no port for the given interface, then ServiceException is thrown.
	 */
	public Remote getPort(javax.xml.namespace.QName portName,
			Class serviceEndpointInterface) throws ServiceException {
		// Without a port name, the stub is chosen by interface alone.
		if (portName == null) {
			return getPort(serviceEndpointInterface);
		}
		java.lang.String inputPortName = portName.getLocalPart();
		// Only the local part is compared, so a QName in any namespace with this local name gets
		// the default-address stub.
		if ("ObtenerInfoCertificado".equals(inputPortName)) {			
			return getObtenerInfoCertificado();
		} else {

			// Any other name still gets the Validacion stub through the interface check,
			// relabelled with the requested QName.
			Remote _stub = getPort(serviceEndpointInterface);
			((Stub) _stub).setPortName(portName);
			return _stub;
		}
	}

	public javax.xml.namespace.QName getServiceName() {
		return new javax.xml.namespace.QName(
				"http://afirmaws/services/ObtenerInfoCertificado",
				"ValidacionService");
	}

	/**
	 * Created on the first getPorts call and reused afterwards; it holds the single port QName.
	 */
	private java.util.HashSet ports = null;

	public java.util.Iterator getPorts() {
		if (ports == null) {
			ports = new java.util.HashSet();
			ports.add(new javax.xml.namespace.QName(
					"http://afirmaws/services/ObtenerInfoCertificado",
					"ObtenerInfoCertificado"));
		}
		return ports.iterator();
	}

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(java.lang.String portName,
			java.lang.String address) throws ServiceException {

		// Only this port name is recognised; the new address applies to stubs created after the
		// call.
		if ("ObtenerInfoCertificado".equals(portName)) {
			setObtenerInfoCertificadoEndpointAddress(address);
		} else { 
																				
			throw new ServiceException(
					" Cannot set Endpoint Address for Unknown Port" + portName);
		}
	}

	/**
	 * Set the endpoint address for the specified port name.
	 */
	public void setEndpointAddress(javax.xml.namespace.QName portName,
			java.lang.String address) throws ServiceException {
		// The namespace is ignored; only the local part selects the port.
		setEndpointAddress(portName.getLocalPart(), address);
	}

}
