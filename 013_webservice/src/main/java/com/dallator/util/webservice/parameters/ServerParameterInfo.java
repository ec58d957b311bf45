/*
 * Carries one configuration parameter's state as a bean for JAXB, which reads it through its
 * getters and setters, and for Jackson, which writes properties alphabetically, omits null ones
 * and ignores unknown ones when reading. The package-level constructor fills it from a
 * ConfigurationParameter, while the public one builds an empty instance.
 */
package com.dallator.util.webservice.parameters;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.util.webservice.WebserviceToolkit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = ServerParameterInfo.ELEMENT_NAME)
@XmlType(name = ServerParameterInfo.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic=true)
public class ServerParameterInfo {

    /**
     * JAXB needs a public no-argument constructor to create instances when reading.
     */
    public ServerParameterInfo() {
        super();
    }

    /**
     * Copies the parameter's state and its error message, then converts a non-null value with
     * WebserviceToolkit.toSimpleObject. An array result goes to values and anything else to value,
     * so at most one is filled, and a null value leaves both null and thus absent from the JSON.
     */
    ServerParameterInfo(ConfigurationParameter<?> param) {
        super();
        setName(param.getName());
        setSpecified(param.isSet());
        setInvalid(param.getErrorMessage());
        Object paramValue = param.value();
        if (paramValue != null) {
            paramValue = WebserviceToolkit.toSimpleObject(paramValue);

            if (paramValue.getClass().isArray()) {
                setValues((String[])paramValue);
            } else {
                setValue(paramValue);
            }
        }
    }



    private String name;

    private Object value;

    private Object[] values;

    private String invalid;

    /**
     * Being a primitive, this is written even when false, since NON_NULL drops only null
     * properties.
     */
    private boolean specified;

    public Object[] getValues() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getInvalid() {
        return this.invalid;
    }

    public void setInvalid(String invalid) {
        this.invalid = invalid;
    }

    public boolean isSpecified() {
        return this.specified;
    }

    public void setSpecified(boolean specified) {
        this.specified = specified;
    }

    public static final String CLASS_NAME = "Parameter";
    public static final String ELEMENT_NAME = "parameter";
}
