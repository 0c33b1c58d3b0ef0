package com.norrara.devcenter.services.label.types;

import com.norrara.devcenter.services.label.literal.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Definition of LabelResponse position within the LabelServiceApi namespace
 */

/**
 * <p>Java class for LabelResponse complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 * <pre>
 * &lt;complexType name="LabelResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="statusMessage" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="requestId" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="payload" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="labelId" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="status" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="validationErrors" type="{http://www.oracle.com/webservices/internal/literal}list" nillable="true"/>
 *         &lt;element name="statusCode" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LabelResponse", propOrder = {
        "statusMessage",
        "requestId",
        "payload",
        "labelId",
        "status",
        "validationErrors",
        "statusCode"
})
public class LabelResponse {

    // propOrder mirrors the schema sequence, so the wire order is statusMessage, requestId,
    // payload, labelId, status, validationErrors, statusCode, and reordering it changes the
    // marshalled output. Every element is required but nillable: always written, possibly nil, and
    // read back as null.
    @XmlElement(required = true, nillable = true)
    protected String statusMessage;
    @XmlElement(required = true, nillable = true)
    protected String requestId;
    // Base64 text, not bytes. LabelService decodes it itself after a status other than "Error".
    @XmlElement(required = true, nillable = true)
    protected String payload;
    @XmlElement(required = true, nillable = true)
    protected String labelId;
    // LabelService compares this exactly against "Error" to choose between throwing and decoding
    // the payload.
    @XmlElement(required = true, nillable = true)
    protected String status;
    // The literal List type, whose items LabelService appends one per line to the exception
    // message.
    @XmlElement(required = true, nillable = true)
    protected List validationErrors;
    @XmlElement(required = true, nillable = true)
    protected String statusCode;

    /**
     * Gets the value of the statusMessage property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Sets the value of the statusMessage property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setStatusMessage(String value) {
        this.statusMessage = value;
    }

    /**
     * Gets the value of the requestId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Sets the value of the requestId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRequestId(String value) {
        this.requestId = value;
    }

    /**
     * Gets the value of the payload property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Sets the value of the payload property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPayload(String value) {
        this.payload = value;
    }

    /**
     * Gets the value of the labelId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLabelId() {
        return labelId;
    }

    /**
     * Sets the value of the labelId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLabelId(String value) {
        this.labelId = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setStatus(String value) {
        this.status = value;
    }

    /**
     * Gets the value of the validationErrors property.
     *
     * @return possible object is
     * {@link List }
     */
    public List getValidationErrors() {
        return validationErrors;
    }

    /**
     * Sets the value of the validationErrors property.
     *
     * @param value allowed object is
     *              {@link List }
     */
    public void setValidationErrors(List value) {
        this.validationErrors = value;
    }

    /**
     * Gets the value of the statusCode property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Sets the value of the statusCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setStatusCode(String value) {
        this.statusCode = value;
    }

}
