package com.norrara.devcenter.services.label.response;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.norrara.devcenter.services.label.response package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Registered via XmlRegistry. The port interface lists this factory in XmlSeeAlso, which
     * brings this LabelResponse and its nested ValidationErrors into the JAXB context.
     */
    public LabelResponse createLabelResponse() {
        return new LabelResponse();
    }

    public LabelResponse.ValidationErrors createLabelResponseValidationErrors() {
        return new LabelResponse.ValidationErrors();
    }

}
