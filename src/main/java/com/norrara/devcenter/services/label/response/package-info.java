/**
 * Binds this package's classes to the response namespace, with elements qualified.
 */
@XmlSchema(namespace = "http://response.view.labelservice.sps.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.norrara.devcenter.services.label.response;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
