/*
 * Creates a bos_attachment record that points at an existing bill through its entity and bill ID,
 * with the given file name and URL, and returns the saved record's primary key.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据附件绑定
 */
public class BillAttachmentHelper {

    /**
     * 把文件作为附件（bos_attachment）绑定到单据
     *
     * @return 附件ID；单据不存在时抛出 KDBizException
     */
    public static Long bind(String entityId, Long billId, String name, String url) {
        // The bill is checked first, so no attachment row is saved for a missing bill.
        if (BusinessDataServiceHelper.loadSingle(billId, entityId) == null) {
            throw new KDBizException("bill " + entityId + " " + billId + " does not exist");
        }
        DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        attachment.set("entity", entityId);
        attachment.set("billid", billId);
        attachment.set("name", name);
        attachment.set("url", url);
        SaveServiceHelper.save(new DynamicObject[]{attachment});
        return (Long) attachment.getPkValue();
    }
}
