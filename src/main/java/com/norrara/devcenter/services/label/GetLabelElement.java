package com.norrara.devcenter.services.label;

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
 *         &lt;element name="labelData" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="labelUID" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="username" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="password" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "labelData",
        "labelUID",
        "username",
        "password"
})
@XmlRootElement(name = "getLabelElement")
public class GetLabelElement {

    // The root element name must match the WebParam name declared on the port's getLabel method.
    @XmlElement(required = true, nillable = true)
    protected String labelData;
    @XmlElement(required = true, nillable = true)
    protected String labelUID;
    @XmlElement(required = true, nillable = true)
    protected String username;
    @XmlElement(required = true, nillable = true)
    protected String password;

    public String getLabelData() {
        return labelData;
    }

    public void setLabelData(String value) {
        this.labelData = value;
    }

    public String getLabelUID() {
        return labelUID;
    }

    public void setLabelUID(String value) {
        this.labelUID = value;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

}
