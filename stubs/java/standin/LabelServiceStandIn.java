/*
 * Stand-in for the label service, for machines that cannot reach it. It is not the real service
 * and no renderer: it checks the request as the service would and answers with a plain ZPL label,
 * one field for each element of the document that has text. META-INF/jax-ws-catalog.xml, beside
 * it in stubs/resources, points the library's fixed WSDL address at this stand-in.
 *
 * Start: LabelServiceStandIn PORT USERNAME PASSWORD (the catalog expects port 18180)
 */
package standin;

import com.norrara.devcenter.services.label.GetLabelElement;
import com.norrara.devcenter.services.label.GetLabelResponseElement;
import com.norrara.devcenter.services.label.SPSLabelService;
import com.norrara.devcenter.services.label.literal.List;
import com.norrara.devcenter.services.label.types.LabelResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@WebService(serviceName = "SPSLabelService", portName = "SPSLabelServiceSoapHttpPort",
        targetNamespace = "http://view.labelservice.sps.com/",
        endpointInterface = "com.norrara.devcenter.services.label.SPSLabelService")
public class LabelServiceStandIn implements SPSLabelService {

    private final String username;
    private final String password;

    public LabelServiceStandIn(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static Endpoint publish(int port, String username, String password) {
        return Endpoint.publish("http://localhost:" + port + "/ls/SPSLabelServiceSoap12HttpPort",
                new LabelServiceStandIn(username, password));
    }

    public static void main(String[] args) {
        publish(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Label service stand-in listening on http://localhost:" + args[0]
                + "/ls/SPSLabelServiceSoap12HttpPort?wsdl");
    }

    @Override
    public GetLabelResponseElement getLabel(GetLabelElement parameters) {
        LabelResponse result = new LabelResponse();
        result.setRequestId(UUID.randomUUID().toString());
        result.setLabelId(parameters.getLabelUID());
        result.setValidationErrors(new List());
        result.setStatus("Error");
        if (!username.equals(parameters.getUsername()) || !password.equals(parameters.getPassword())) {
            result.setStatusMessage("Invalid username or password");
        } else if (parameters.getLabelUID() == null || parameters.getLabelUID().isEmpty()) {
            result.setStatusMessage("The label request is not valid");
            result.getValidationErrors().getItem().add("labelUID is empty");
        } else {
            try {
                String zpl = zpl(parameters.getLabelData());
                result.setStatus("Success");
                result.setStatusMessage("Label created");
                result.setPayload(Base64.getEncoder().encodeToString(zpl.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                result.setStatusMessage("The label data is not well-formed XML");
                result.getValidationErrors().getItem().add(String.valueOf(e.getMessage()));
            }
        }
        GetLabelResponseElement response = new GetLabelResponseElement();
        response.setResult(result);
        return response;
    }

    /**
     * ^XA, then a ^FO/^FD field 50 dots below the last for each element with text of its own, then ^XZ.
     */
    private static String zpl(String labelData) throws Exception {
        NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(labelData.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("*");
        StringBuilder zpl = new StringBuilder("^XA\n");
        int top = 50;
        for (int i = 0; i < elements.getLength(); i++) {
            StringBuilder text = new StringBuilder();
            for (Node child = elements.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(child.getNodeValue());
                }
            }
            if (!text.toString().trim().isEmpty()) {
                zpl.append("^FO50,").append(top).append("^FD").append(text.toString().trim()).append("^FS\n");
                top += 50;
            }
        }
        return zpl.append("^XZ").toString();
    }
}
