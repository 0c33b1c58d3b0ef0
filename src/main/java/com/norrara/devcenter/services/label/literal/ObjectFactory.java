package com.norrara.devcenter.services.label.literal;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the com.norrara.devcenter.services.label.literal package.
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
     * Registered through XmlRegistry so JAXB can create List and Collection instances when it
     * reads the validationErrors of a types LabelResponse.
     */
    public List createList() {
        return new List();
    }

    public Collection createCollection() {
        return new Collection();
    }

}
