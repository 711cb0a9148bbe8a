/*
 * Binds fetched files as attachments to one billing pool chosen from an intake result, and records
 * a reason for each file that fails instead of stopping.
 */
package kd.fi.er.business.utils;

import java.util.Comparator;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.servicehelper.BillAttachmentHelper;

/** 账单池附件绑定工具 */
public class PoolAttachmentBinder {

    private static final Log logger = LogFactory.getLog(PoolAttachmentBinder.class);

    /** 每个文件取回后存入文件服务，作为附件绑定到入池成功且金额最大的账单池 */
    public static AttachmentBindResult bindToMaxAmountPool(List<String> fileUrls,
                                                           List<InvoiceToPoolResultDTO.PoolInfoDTO> pools) {
        // Only pools that entered successfully and have an id compete, and the largest amount
        // wins: pools of 80 and 120 pick the 120 pool.
        InvoiceToPoolResultDTO.PoolInfoDTO target = pools.stream()
                .filter(p -> Boolean.TRUE.equals(p.getSuccess()) && p.getPoolId() != null)
                .max(Comparator.comparing(InvoiceToPoolResultDTO.PoolInfoDTO::getAmount)).orElse(null);
        AttachmentBindResult result = new AttachmentBindResult();
        for (String url : fileUrls) {
            // With no eligible pool, each file is still listed as failed, so an unbound file is
            // never reported as bound.
            if (target == null) {
                result.failures.put(url, "no pool to bind to");
                continue;
            }
            try {
                String name = ErHttpClient.fileName(url);
                BillAttachmentHelper.bind("er_billingpool", target.getPoolId(), name, FileServiceHelper.upload(name, ErHttpClient.fetch(url)));
            } catch (KDBizException e) {
                result.failures.put(url, e.getMessage());
            }
        }
        logger.info("bindToMaxAmountPool pool={}, files={}, failed={}", target == null ? null : target.getPoolId(),
                fileUrls.size(), result.failures.size());
        return result;
    }
}
