package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;

/** 账单池附件绑定工具 */
public class PoolAttachmentBinder {

    public static AttachmentBindResult bindToMaxAmountPool(List<String> fileUrls,
                                                           List<InvoiceToPoolResultDTO.PoolInfoDTO> pools) {
        throw new KDBizException("not implemented");
    }
}
