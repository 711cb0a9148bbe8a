/*
 * Builds signed single-sign-on login URLs for the travel providers configured for each company.
 * getAllLoginUrls walks the current user's companies, loads every er_tripsso configuration of each
 * company, and asks loginUrl for one URL per configuration. loginUrl signs the sorted parameters
 * with that configuration's secret and appends them to the configured address. The result has
 * success false and a message when no URL was built.
 */
package kd.fi.er.business.ai.service;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * 商旅 SSO 登录 OpenAPI 服务
 * <p>登录地址为 ssourl 加参数 userNo（工号）、timestamp（毫秒）、businessType（传入时才有）和 sign。
 * sign 以 appsecret 为密钥，对其余参数按参数名升序拼成的原文 {@code businessType=..&timestamp=..&userNo=..}
 * （值不编码，无 businessType 时去掉该段）做 HMAC-SHA256，取小写十六进制。
 */
public class TripSSOOpenApiService {

    private static final Log logger = LogFactory.getLog(TripSSOOpenApiService.class);

    /**
     * 当前用户各任职部门所属公司的商旅登录地址
     *
     * @param param businessType 可选
     * @return success、urls（orgId、orgName、provider、loginUrl），无配置时 success 为 false 并带 message
     */
    public Map<String, Object> getAllLoginUrls(JSONObject param) {
        long userId = RequestContext.get().getCurrUserId();
        // The user number is loaded once and reused for every configuration.
        String userNo = BusinessDataServiceHelper.loadSingle(userId, "bos_user").getString("number");
        List<Map<String, Object>> urls = new ArrayList<>();
        // There is one entry per configuration, so a company with two providers yields two URLs.
        for (DynamicObject company : CoreBaseBillServiceHelper.getCompanies(userId).values()) {
            for (DynamicObject sso : BusinessDataServiceHelper.load("er_tripsso",
                    new QFilter[]{new QFilter("company.id", "=", company.getPkValue())})) {
                Map<String, Object> url = new LinkedHashMap<>();
                url.put("orgId", company.getPkValue());
                url.put("orgName", company.getString("name"));
                url.put("provider", sso.getString("provider"));
                // param must not be null, since businessType is read from it for each
                // configuration.
                url.put("loginUrl", loginUrl(sso, userNo, param.getString("businessType")));
                urls.add(url);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", !urls.isEmpty());
        result.put("urls", urls);
        if (urls.isEmpty()) {
            result.put("message", "当前用户所属公司未配置商旅单点登录");
        }
        logger.info("getAllLoginUrls, userId:{}, count:{}", userId, urls.size());
        return result;
    }

    private static String loginUrl(DynamicObject sso, String userNo, String businessType) {
        // The TreeMap sorts keys, so the signed string and the query string both follow ascending
        // name order. Each URL gets its own current timestamp.
        Map<String, String> params = new TreeMap<>();
        params.put("userNo", userNo);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        if (StringUtils.isNotBlank(businessType)) {
            params.put("businessType", businessType);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sso.getString("appsecret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The canonical string is built before sign is added, so sign is never part of the
            // signed text, and the values here are not URL-encoded.
            String canonical = params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
            // %064x formats the unsigned value of the 32-byte MAC as 64 lowercase hex digits,
            // padding with zeros. A digest whose first byte is 0x0a therefore starts with "0a"
            // instead of losing the leading zero.
            params.put("sign", String.format("%064x", new BigInteger(1, mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)))));
            StringBuilder url = new StringBuilder(sso.getString("ssourl"));
            for (Map.Entry<String, String> e : params.entrySet()) {
                // The first parameter gets '?' only when ssourl has no '?', and every later one
                // gets '&'. Because sign now sits in the TreeMap, the URL order is businessType,
                // sign, timestamp, userNo, and here each value is URL-encoded.
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            return url.toString();
        } catch (Exception e) {
            throw new KDBizException("生成商旅登录地址失败：" + e.getMessage());
        }
    }
}
