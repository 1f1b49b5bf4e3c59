/*
 * Holds an operator's identity, type, properties string and memo for XML binding, plus a string
 * config map that the setter merges into rather than replaces, so repeated calls accumulate keys.
 */
package com.brivoto.dt.core.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;

/**
 * 算子定义及参数配置
 */
public @Data
class ServiceInfoExt implements Serializable {

    private static final long serialVersionUID = 1422742900511554443L;
    @XmlAttribute(required = true)
    private String serviceId;
    @XmlAttribute
    private String serviceName;
    @XmlAttribute
    private String serviceCode;
    @XmlAttribute(required = true)
    private Integer        serviceType;
    @XmlElement
    private String         serviceProps;
    @XmlAttribute
    private String         memo;
    /**
     * Initialised here so the merging setter never starts from null; the getter hands out this
     * same map.
     */
    private Map<String, String>         serviceConfigMap= new HashMap<>();

    public Map<String, String> getServiceConfigMap() {
        return serviceConfigMap;
    }

    // merges the given entries into the existing map, storing values as strings
    public void setServiceConfigMap(Map<String, Object> serviceConfigMap) {
        for (Map.Entry<String, Object> entry : serviceConfigMap.entrySet()) {
            // Integer 5 is stored as "5"; a null value keeps its key, mapped to null.
            this.serviceConfigMap.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
        }
    }

}
