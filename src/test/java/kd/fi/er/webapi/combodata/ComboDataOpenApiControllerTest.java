/*
 * Reads the options of a combo field through a page opened by init, then destroys the page. A
 * non-combo field asked for by form id gives 404.
 */
package kd.fi.er.webapi.combodata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.TestSupport;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;

class ComboDataOpenApiControllerTest {

    private final ComboDataOpenApiController controller = new ComboDataOpenApiController();

    @Test
    void comboItemsOfPage() {
        TestSupport.signIn(2002);
        String pageId = controller.init("er_tripreqbill_inter", null).getData().get("pageId");
        // Lookup by pageId, with the form id passed as null; the triptype combo has two options.
        List<ComboDataDTO> items = controller.query("triptype", null, pageId, null).getData();
        assertEquals(2, items.size());
        assertEquals("国内出差", items.get(0).getCaption());
        assertEquals("ok", controller.destroy(pageId).getData());
        assertEquals("404", controller.query("description", "er_tripreqbill_inter", null, null).getErrorCode());
    }
}
