// Stand-in for the host platform's form pages: a page holds one bill model until it is closed.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Store;

public class FormPageHelper {
    public static String create(String entityName, DynamicObject model) {
        return Store.createPage(model);
    }

    /** The page's model, or null for an unknown page. */
    public static DynamicObject get(String pageId) {
        return Store.page(pageId);
    }

    /** False when the page was not open. */
    public static boolean close(String pageId) {
        return Store.closePage(pageId);
    }
}
