package kd.fi.er.business.ai.service.classify;

import java.util.Map;

import kd.bos.exception.KDBizException;

/** 发票分类聚合准备服务 */
public class ClassifyPrepareService {

    public Map<String, Object> prepare(ClassifyPrepareRequest request) {
        throw new KDBizException("not implemented");
    }
}
