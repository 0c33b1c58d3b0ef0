/**
 * Binds this package's classes to the literal namespace, with every element qualified.
 */
@XmlSchema(namespace = "http://www.oracle.com/webservices/internal/literal", elementFormDefault = XmlNsForm.QUALIFIED)
package com.norrara.devcenter.services.label.literal;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
