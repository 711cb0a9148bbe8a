package kd.fi.er.business.quota.service;

import java.io.Serializable;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateReq;
import kd.fi.er.business.quota.dto.DeptQuotaBatchUpdateResult;

/** 部门额度批量更新服务 */
public class DeptQuotaBatchUpdateService implements Serializable {

    public List<DeptQuotaBatchUpdateResult> batchUpdate(List<DeptQuotaBatchUpdateReq> requests) {
        throw new KDBizException("not implemented");
    }
}
