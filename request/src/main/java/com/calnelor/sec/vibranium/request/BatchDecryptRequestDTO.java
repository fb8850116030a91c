/*
 * Request body holding a list of mask codes, with Lombok-generated accessors.
 */
package com.calnelor.sec.vibranium.request;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class BatchDecryptRequestDTO {
    /**
     * Only a null list fails this check; an empty list passes.
     */
    @NotNull(message = "不能为空")
    private List<String> maskCodes;
}
