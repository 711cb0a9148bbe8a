/*
 * Reads one global parameter value by key from ErStdConfig.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;

import kd.fi.er.business.utils.ErStdConfig;

/** 全局参数配置查询 OpenAPI 服务 */
public class ConfigOpenApiService implements Serializable {

    /** 参数值，未配置时为 null */
    public String queryByKey(String key) {
        return ErStdConfig.get(key);
    }
}
