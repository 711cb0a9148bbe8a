/*
 * Checks that the trip SSO login URL is signed with HMAC-SHA256 over its own query values. The
 * test takes the timestamp the server put in the URL, signs the sorted businessType, timestamp and
 * userNo pairs itself with the demo key, and expects the exact URL back, with sign placed in
 * alphabetical order among the parameters.
 */
package kd.fi.er.web.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import org.junit.jupiter.api.Test;

import kd.fi.er.TestSupport;

class TripSSOOpenApiControllerTest {

    @Test
    void loginUrlIsSignedOverItsValues() throws Exception {
        TestSupport.signIn(2002);
        Object data = new TripSSOOpenApiController().getAllLoginUrls(JSON.parseObject("{businessType:'flight'}")).getData();
        String url = (String) JSONPath.eval(data, "$.urls[0].loginUrl");
        // The timestamp is read back from the URL because the server chooses it; the test cannot
        // predict it.
        String timestamp = url.replaceAll(".*timestamp=(\\d+).*", "$1");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("demo-secret-1001".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // BigInteger(1, ...) reads the MAC bytes as positive, and %064x pads to 64 hex digits, so
        // a MAC starting with zero bytes keeps its leading zeros.
        String sign = String.format("%064x", new BigInteger(1,
                mac.doFinal(("businessType=flight&timestamp=" + timestamp + "&userNo=U002").getBytes(StandardCharsets.UTF_8))));
        assertEquals("https://sso.trip.example.com/login?businessType=flight&sign=" + sign + "&timestamp=" + timestamp + "&userNo=U002", url);
    }
}
