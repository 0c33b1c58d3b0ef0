/**
 * Binds this package's classes to the view namespace, with elements qualified.
 */
@XmlSchema(namespace = "http://view.labelservice.sps.com/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.norrara.devcenter.services.label;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
