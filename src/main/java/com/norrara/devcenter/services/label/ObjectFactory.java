package com.norrara.devcenter.services.label;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.norrara.devcenter.services.label package.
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
     * JAXB finds these factory methods through the XmlRegistry annotation. The port interface
     * lists this class in XmlSeeAlso, so both the request and response elements are known to the
     * context.
     */
    public GetLabelResponseElement createGetLabelResponseElement() {
        return new GetLabelResponseElement();
    }

    public GetLabelElement createGetLabelElement() {
        return new GetLabelElement();
    }


}
