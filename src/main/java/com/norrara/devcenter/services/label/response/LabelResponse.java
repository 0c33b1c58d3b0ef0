package com.norrara.devcenter.services.label.response;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Definition of LabelResponse position within the LabelServiceApi namespace
 *
 *
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;all&gt;
 *         &lt;element name="Status" type="{http://response.view.labelservice.sps.com}string"/&gt;
 *         &lt;element name="StatusCode" type="{http://response.view.labelservice.sps.com}string"/&gt;
 *         &lt;element name="StatusMessage" type="{http://response.view.labelservice.sps.com}string"/&gt;
 *         &lt;element name="LabelId" type="{http://response.view.labelservice.sps.com}string"/&gt;
 *         &lt;element name="RequestId" type="{http://response.view.labelservice.sps.com}string"/&gt;
 *         &lt;element name="Payload" type="{http://response.view.labelservice.sps.com}base64Binary"/&gt;
 *         &lt;element name="ValidationErrors" type="{http://response.view.labelservice.sps.com}labelResponse.validationErrors"/&gt;
 *       &lt;/all&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * <p>
 * <p>
 * <p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {

})
@XmlRootElement(name = "LabelResponse")
public class LabelResponse {

    // The empty propOrder reflects the schema's all group, so these seven elements may arrive in
    // any order, each once. LabelService reads the types variant of LabelResponse, not this one.
    // No status values are checked in this class.
    @XmlElement(name = "Status", required = true)
    protected String status;
    @XmlElement(name = "StatusCode", required = true)
    protected String statusCode;
    @XmlElement(name = "StatusMessage", required = true)
    protected String statusMessage;
    @XmlElement(name = "LabelId", required = true)
    protected String labelId;
    @XmlElement(name = "RequestId", required = true)
    protected String requestId;
    // Typed as byte[], so JAXB decodes the base64Binary content itself. The types variant keeps
    // the payload as a base64 String instead.
    @XmlElement(name = "Payload", required = true)
    protected byte[] payload;
    // Required yet nillable: the element is always present but may be nil, which leaves this field
    // null.
    @XmlElement(name = "ValidationErrors", required = true, nillable = true)
    protected LabelResponse.ValidationErrors validationErrors;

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
     * byte[]
     */
    public byte[] getPayload() {
        // Returns the stored array itself, not a copy.
        return payload;
    }

    /**
     * Sets the value of the payload property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setPayload(byte[] value) {
        // Stores the caller's array reference as is, so later changes to that array show through
        // getPayload.
        this.payload = value;
    }

    /**
     * Gets the value of the validationErrors property.
     *
     * @return possible object is
     * {@link LabelResponse.ValidationErrors }
     */
    public LabelResponse.ValidationErrors getValidationErrors() {
        return validationErrors;
    }

    /**
     * Sets the value of the validationErrors property.
     *
     * @param value allowed object is
     *              {@link LabelResponse.ValidationErrors }
     */
    public void setValidationErrors(LabelResponse.ValidationErrors value) {
        this.validationErrors = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *       &lt;sequence&gt;
     *         &lt;element name="ValidationError" type="{http://response.view.labelservice.sps.com}string" maxOccurs="unbounded"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     * <p>
     * <p>
     * <p>
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "validationError"
    })
    public static class ValidationErrors {

        // The schema demands at least one ValidationError whenever the wrapper is present, yet the
        // getter below still yields an empty list if none were read.
        @XmlElement(name = "ValidationError", required = true)
        protected List<String> validationError;

        /**
         * Gets the value of the validationError property.
         *
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the validationError property.
         *
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getValidationError().add(newItem);
         * </pre>
         *
         *
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link String }
         *
         *
         */
        public List<String> getValidationError() {
            // Because of lazy creation, callers never see null and can add entries through the
            // returned live list.
            if (validationError == null) {
                validationError = new ArrayList<String>();
            }
            return this.validationError;
        }

    }

}
