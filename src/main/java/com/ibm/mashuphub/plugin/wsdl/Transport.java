/*
 * SOAP versions and HTTP methods SoapClient tells apart, plus UNSUPPORTED.
 */
package com.ibm.mashuphub.plugin.wsdl;

public enum Transport {
	SOAP11, SOAP12, GET, POST, UNSUPPORTED
}
