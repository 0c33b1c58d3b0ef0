/*
 * Calls the remote label SOAP service over JAX-WS and turns its answer into a ZPL string.
 * GetLabelZpl fills a GetLabelElement from the caller's document and UID plus the credentials
 * stored on this instance, then sends it through the getLabel port. If the reply status is
 * "Error", it throws a ServiceException built from the status message and validation errors.
 * Otherwise it base64-decodes the payload. Credentials are set only by the two-string constructor;
 * the other constructors leave them null.
 */
package com.norrara.devcenter.services.label;

import com.norrara.devcenter.services.core.ServiceException;
import com.norrara.devcenter.services.label.types.LabelResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SPSLabelService",
        wsdlLocation = "https://service-host.example/ls/SPSLabelServiceSoap12HttpPort?wsdl",
        targetNamespace = "http://view.labelservice.sps.com/")
public class LabelService extends Service {

    private static final URL SPSLABELSERVICE_WSDL_LOCATION;

    private static final Logger logger = Logger.getLogger(LabelService.class
            .getName());

    static {
        // The spec is an absolute URL, so the base from getResource is ignored when resolving it.
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = LabelService.class.getResource("");
            url = new URL(baseUrl, "https://service-host.example/ls/SPSLabelServiceSoap12HttpPort?wsdl");
        } catch (MalformedURLException e) {
            // If the URL cannot be built, only warnings are logged and the location field stays
            // null.
            logger.warning("Failed to create URL for the wsdl Location: 'https://service-host.example/ls/SPSLabelServiceSoap12HttpPort?wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        SPSLABELSERVICE_WSDL_LOCATION = url;
    }

    /**
     * Replaced on every GetLabelZpl call, so it always holds the most recent request built by this
     * instance.
     */
    private GetLabelElement labelElement;
    /**
     * Copied into each request as it stands; null unless the two-string constructor was used.
     */
    private String labelServiceUsername;
    private String labelServicePassword;

    /**
     * Uses the caller's WSDL and service name; username and password stay null.
     */
    public LabelService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public LabelService() {
        super(SPSLABELSERVICE_WSDL_LOCATION, new QName("http://view.labelservice.sps.com/", "SPSLabelService"));
    }

    /**
     * @return returns SPSLabelService
     */
    @WebEndpoint(name = "SPSLabelServiceSoapHttpPort")
    public SPSLabelService getSPSLabelServiceSoapHttpPort() {
        // Creates a typed proxy for the named port; GetLabelZpl fetches a fresh one on every call.
        return super.getPort(new QName("http://view.labelservice.sps.com/", "SPSLabelServiceSoapHttpPort"), SPSLabelService.class);
    }

    @WebEndpoint(name = "SPSLabelServiceSoapHttpPort")
    public SPSLabelService getSPSLabelServiceSoapHttpPort(WebServiceFeature... features) {
        // Passes the given features through to the port proxy.
        return super.getPort(new QName("http://view.labelservice.sps.com/", "SPSLabelServiceSoapHttpPort"), SPSLabelService.class, features);
    }

    /**
     * GetLabelZpl call to Label Service to get the zpl label in String format
     *
     * @param xmlDocumentBody the xml document as string
     * @param labelServiceUid the UID for Label Service
     * @return String that contains the zpl
     * @throws ServiceException to catch an error from Label Service
     */
    public String GetLabelZpl(String xmlDocumentBody, String labelServiceUid) throws ServiceException {
        // Stays null only on the error path, which throws before the return.
        String outputZpl = null;
        this.labelElement = new GetLabelElement();
        this.labelElement.setLabelData(xmlDocumentBody);
        this.labelElement.setLabelUID(labelServiceUid);
        this.labelElement.setUsername(this.labelServiceUsername);
        this.labelElement.setPassword(this.labelServicePassword);

        GetLabelResponseElement label = getSPSLabelServiceSoapHttpPort().getLabel(this.labelElement);
        LabelResponse result = label.getResult();

        String listOfErrors = "";
        // The comparison is exact and case-sensitive, so any other status is treated as success.
        if (result.getStatus().equals("Error")) {
            if (result.getValidationErrors() != null) {
                List<Object> items = result.getValidationErrors().getItem();
                // getItem creates an empty list when none exists, so an error with no items adds
                // nothing. For example, a message "Bad" with items "A" and "B" yields "Label
                // Service error. \nBad\nA\nB".
                if (items != null) {
                    for (Object item : items) {
                        listOfErrors = listOfErrors + "\n" + item.toString();
                    }
                }
            }
            throw new ServiceException("Label Service error. \n" + result.getStatusMessage() + listOfErrors);
        } else {
            String payload = result.getPayload();
            // Decodes the base64 text into raw bytes.
            byte[] newBytes = DatatypeConverter.parseBase64Binary(payload);
            // The bytes become a String using the platform default charset.
            outputZpl = new String(newBytes);
        }

        return outputZpl;
    }

    /**
     * Stores the credentials that every GetLabelZpl call on this instance will send.
     */
    public LabelService(String labelServiceUsername, String labelServicePassword) {
        super(SPSLABELSERVICE_WSDL_LOCATION, new QName("http://view.labelservice.sps.com/", "SPSLabelService"));
        this.labelServiceUsername = labelServiceUsername;
        this.labelServicePassword = labelServicePassword;
    }

}
