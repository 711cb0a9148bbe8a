package kd.fi.er.business.utils;

import kd.bos.exception.KDBizException;

/** 附件绑定结果 */
public class AttachmentBindResult {

    public boolean isComplete() {
        throw new KDBizException("not implemented");
    }

    public String buildErrorSummary() {
        throw new KDBizException("not implemented");
    }
}
