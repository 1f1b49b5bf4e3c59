/*
 * Serializable bundle describing one operator: its service definition, property map, input and
 * output schemas and begin and end rule codes, with Lombok supplying accessors, constructors and a
 * builder.
 */
package com.brivoto.dt.core.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 算子模型定义
 */
public @Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
class OperateMeta implements Serializable {

    private String beginRuleCode;

    private String endRuleCode;

    private ServiceInfoExt serviceInfoExt;

    private Map<String, Object> propsMap;

    private SchemaInfoExt inSchemaInfo;

    private SchemaInfoExt outSchemaInfo;

    private List<SchemaInfoExt> inSchemaInfos;

}
