/*
 * Declares the label service endpoint with a single getLabel operation. Because the parameter
 * style is BARE, the request and response elements are themselves the SOAP body parts. XmlSeeAlso
 * registers all four ObjectFactory classes, so JAXB knows the types from each package.
 */
package com.norrara.devcenter.services.label;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

@WebService(targetNamespace = "http://view.labelservice.sps.com/", name = "SPSLabelService")
@XmlSeeAlso({com.norrara.devcenter.services.label.types.ObjectFactory.class, ObjectFactory.class, com.norrara.devcenter.services.label.literal.ObjectFactory.class, com.norrara.devcenter.services.label.response.ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface SPSLabelService {

    // The action value is sent as the SOAPAction for this operation.
    @WebMethod(action = "http://view.labelservice.sps.com//getLabel")
    @WebResult(name = "getLabelResponseElement", targetNamespace = "http://view.labelservice.sps.com/", partName = "parameters")
    public GetLabelResponseElement getLabel(
            @WebParam(name = "getLabelElement", targetNamespace = "http://view.labelservice.sps.com/", partName = "parameters")
            GetLabelElement parameters);
}
