/*
 * One drop-down option: its stored value and its display caption.
 */
package kd.fi.er.business.ai.service.dto;

import lombok.Data;

/** 下拉项 */
@Data
public class ComboDataDTO {
    private String value;
    private String caption;
}
