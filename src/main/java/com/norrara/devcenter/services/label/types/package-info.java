/**
 * Binds this package's classes to the types namespace, with elements qualified.
 */
@XmlSchema(namespace = "http://view.labelservice.sps.com/types/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.norrara.devcenter.services.label.types;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
