/*
 * Tests config lookup both directly on the controller and over HTTP through the test server,
 * including refusal of a blank key and of callers it does not accept.
 */
package kd.fi.er.webapi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.TestSupport;
import kd.fi.er.business.utils.ErHttpClient;

class ConfigOpenApiControllerTest {

    @Test
    void queryGivesTheValueAndEmptyForAnUnsetKey() {
        TestSupport.signIn(2002L);
        ConfigOpenApiController controller = new ConfigOpenApiController();
        assertEquals("true", controller.query("poolintoreimburse.savesnapshot").getData().get("value"));
        // An unset key still succeeds with value "", while a blank key is a 400 with status false,
        // so only a missing key, not an unknown one, counts as a bad request.
        assertEquals("", controller.query("no.such.key").getData().get("value"));
        CustomApiResult<Map<String, String>> empty = controller.query("");
        assertEquals("400", empty.getErrorCode());
        assertFalse(empty.isStatus());
    }

    @Test
    void serverRefusesAnUnknownCallerAndAnswersOverHttp() throws Exception {
        // With the third argument null or 9 the server answers 401; with 2002 it answers 200 and a
        // JSON body whose data.value is "false".
        assertEquals(401, TestSupport.call("GET", "/api/fi-er/config/query?key=EnableCvpOcr", null, null).status);
        assertEquals(401, TestSupport.call("GET", "/api/fi-er/config/query?key=EnableCvpOcr", 9L, null).status);
        ErHttpClient.Response response = TestSupport.call("GET", "/api/fi-er/config/query?key=EnableCvpOcr", 2002L, null);
        assertEquals(200, response.status);
        assertTrue(response.json().getBooleanValue("status"));
        assertEquals("false", response.json().getJSONObject("data").getString("value"));
    }
}
