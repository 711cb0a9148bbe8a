package kd.fi.er.business.ai.service;

import java.util.Map;

import kd.bos.exception.KDBizException;

/** 历史报销业务事项查询服务 */
public class HistoryReimburseBizitemService {

    public Map<String, Object> queryUserHabitMemory(Long userId) {
        throw new KDBizException("not implemented");
    }
}
