package kd.fi.er.business.ai.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

/** 商旅 SSO 登录 OpenAPI 服务 */
public class TripSSOOpenApiService {

    public Map<String, Object> getAllLoginUrls(JSONObject param) {
        throw new KDBizException("not implemented");
    }
}
