/*
 * Tells whether an entity id is exactly the card-grid travel reimbursement bill.
 */
package kd.fi.er.business.utils;

/**
 * 单据实体类型判断
 */
public class ErEntityTypeUtils {

    /** 是否国际差旅报销单（卡片网格） */
    public static boolean isCardGridTripReimburseBill(String entityId) {
        return "er_tripreimburse_cardgrid".equals(entityId);
    }
}
