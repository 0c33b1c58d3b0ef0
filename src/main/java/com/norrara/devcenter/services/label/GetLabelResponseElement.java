package com.norrara.devcenter.services.label;

import com.norrara.devcenter.services.label.types.LabelResponse;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="result" type="{http://view.labelservice.sps.com/types/}LabelResponse" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "result"
})
@XmlRootElement(name = "getLabelResponseElement")
public class GetLabelResponseElement {

    // Required and nillable, so the element is always written but may carry xsi:nil, which
    // unmarshals to null here. The root element name must match the WebResult name declared on the
    // port's getLabel method.
    @XmlElement(required = true, nillable = true)
    protected LabelResponse result;

    /**
     * Gets the value of the result property.
     *
     * @return possible object is
     * {@link LabelResponse }
     */
    public LabelResponse getResult() {
        return result;
    }

    /**
     * Sets the value of the result property.
     *
     * @param value allowed object is
     *              {@link LabelResponse }
     */
    public void setResult(LabelResponse value) {
        this.result = value;
    }

}
