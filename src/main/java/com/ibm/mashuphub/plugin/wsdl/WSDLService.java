package com.ibm.mashuphub.plugin.wsdl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.http.HTTPBinding;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Selects the first service and port whose binding matches the definition's transport, either SOAP
 * 1.1 or SOAP 1.2.
 */
public class WSDLService {
	/**
	 * Constructor for the WSDLService class, which locates the SOAP service and port of a WSDL definition.
	 * @param wsdlDefinition The WSDLDefinition, which will used to discover the service and port.
	 * @throws WSDLParserException
	 */
	public WSDLService(WSDLDefinition wsdlDefinition) throws WSDLParserException {
		Definition definition = wsdlDefinition.getDefintion();
		// transport must be set before getSoapService runs, because that method compares each
		// binding against it.
		this.transport = wsdlDefinition.getTransport();
		Map services = definition.getServices();
		service = getSoapService(services);
	}
	
	public Service getService() {
		return service;
	}
	
	public Binding getBinding() {
		if (port != null) {
			return port.getBinding();
		}
		
		return null;
	}
	
	public Port getPort() {
		return port;
	}
	
	/**
	 * Sets the port and service fields as a side effect. A missing or empty service map throws
	 * 1003, and finding no matching binding throws 1008. Services and ports are tried in the maps'
	 * iteration order, and an HTTP binding is never selected.
	 */
	private Service getSoapService(Map services) throws WSDLParserException {
		Service service = null;
		
		if (services == null || services.size() == 0) {
			throw new WSDLParserException(1003);
		}
		
		for (Iterator iter = services.values().iterator(); iter.hasNext(); ) {
			service = (Service)iter.next();
			
			for (Iterator iter1 = service.getPorts().values().iterator(); iter1.hasNext(); ) {
				Port port = (Port)iter1.next();
				Binding binding = port.getBinding();
				binding.getPortType();
				
				for (Iterator iter2 = binding.getExtensibilityElements().iterator(); iter2.hasNext(); ) {
					ExtensibilityElement el = (ExtensibilityElement) iter2.next();
					
					/** Check if the current service and port is SOAP 1.1 service */
					if (el instanceof SOAPBinding && transport == Transport.SOAP11) {
						this.port = port;
						this.service = service;
						
						return service;
					}
					
					/** Check if the current service and port is SOAP 1.2 service */
					if (el instanceof SOAP12Binding && transport == Transport.SOAP12) {
						this.port = port;
						this.service = service;
						
						return service;
					}

					/** Check if the current service and port is REST/HTTP service */
					if (el instanceof HTTPBinding) {
					}
				}
			}
		}
		
		if (this.service == null && this.port == null) {
			throw new WSDLParserException(1008);
		}
		
		return this.service;
	}
	
	/**
	 * This will return the endpoint of the service - for instance - http://path/to/service
	 * @return the Service's EndPoint.
	 */
	public String getServiceEndPoint() {
		// Requires the port chosen by the constructor. Returns the first SOAP 1.1 or SOAP 1.2
		// address among the port's extensibility elements, whichever comes first, regardless of
		// transport. Returns null when the port has neither.
		List ex = port.getExtensibilityElements();
		
		for (int j = 0; j < ex.size(); j++) {
			ExtensibilityElement el = (ExtensibilityElement)ex.get(j);
			
			/** SOAP */
			if (el instanceof SOAPAddress) {
				String endpoint = ((SOAPAddress)el).getLocationURI();
				
				return endpoint;
			}
			
			/** SOAP 1.2 */
			if (el instanceof SOAP12Address) {
				String endpoint = ((SOAP12Address)el).getLocationURI();
				
				return endpoint;
			}
		}
		
		return null;
	}
	
	/**
	 * Get the target endpoint of the WSDL define service 
	 * @return the Service's EndPoint.
	 */
	public String getTargetEndPoint() {
		return getServiceEndPoint();
	}
	
	private static final Log log = LogFactory.getLog(WSDLService.class);
	
	private Port port;
	private Service service;
	private Transport transport;
}
