/*
 * Encrypt input; cipherType holds a MaskCodeEnum constant name such as MOBILE_PHONE.
 */
package com.calnelor.sec.vibranium.request;

import lombok.Data;

@Data
public class EncryptRequestDTO {
    private String originalText;
    private String cipherType;
    private String appId;
    private String fieldClass;
    private String fieldName;
}
