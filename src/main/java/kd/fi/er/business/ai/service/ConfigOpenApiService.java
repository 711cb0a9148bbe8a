package kd.fi.er.business.ai.service;

import java.io.Serializable;

import kd.bos.exception.KDBizException;

/** 全局参数配置查询 OpenAPI 服务 */
public class ConfigOpenApiService implements Serializable {

    public String queryByKey(String key) {
        throw new KDBizException("not implemented");
    }
}
