package kd.fi.er.webapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;

class ConfigOpenApiControllerTest {

    @Test
    void emptyKeyIsRefused() {
        CustomApiResult<Map<String, String>> result = new ConfigOpenApiController().query("");
        assertEquals("400", result.getErrorCode());
        assertFalse(result.isStatus());
    }
}
