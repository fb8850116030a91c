/*
 * Maps each sensitive-field type name to a numeric cipher type, a mask-code generator and a
 * compiled mask-code pattern. Every lookup, by name or by number, goes through find, which throws
 * ParamInvalidException when no constant matches. Callers first turn a name into its number with
 * getCipherType, then ask for the generator or the format check for that number.
 */
package com.calnelor.sec.vibranium.common.enums;

import com.calnelor.sec.vibranium.common.exception.ParamInvalidException;
import com.calnelor.sec.vibranium.common.util.MaskCodeUtil;

import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * 加密字段类型: 编号, 掩码生成方法, 掩码格式
 */
public enum MaskCodeEnum {
    //手机号: 999 + 前3位 + 8位随机数字 + 后4位
    MOBILE_PHONE(1, MaskCodeUtil::convertMobilePhoneToMaskCode, "999\\d{15}"),
    //电话: 前4位 + 4个字母 + 剩余数字 + #
    PHONE(2, MaskCodeUtil::convertPhoneToMaskCode, "[\\d-]{4}[a-zA-Z]{4}\\d*#"),
    //证件号: 前6位 + 9个字母 + 后3位 + #
    ID(3, MaskCodeUtil::convertIDToMaskCode, "\\d{6}[a-zA-Z]{9}[\\dXx]{3}#"),
    //常用地址: 6个字母 + {M}
    ADDRESS(4, MaskCodeUtil::convertAddressToMaskCode, "[a-zA-Z]{6}\\{M}"),
    //邮箱: 前2位 + 5个字母 + @域名 + #
    EMAIL(5, MaskCodeUtil::convertEmailToMaskCode, ".{2}[a-zA-Z]{5}@[\\w.-]+#"),
    //银行卡: 前6位 + 6个字母 + 后4位
    BANK_CARD(6, MaskCodeUtil::convertBankCardToMaskCode, "\\d{6}[a-zA-Z]{6}\\d{4}"),
    //账号: 前2位 + 6个字母 + #
    ACCOUNT(7, MaskCodeUtil::convertAccountToMaskCode, ".{2}[a-zA-Z]{6}#");

    /**
     * The number stored with keys and encrypted fields; for example, EMAIL is 5.
     */
    private final int cipherType;
    /**
     * Takes a MaskCodeUtil as its first argument and the plaintext as its second.
     */
    private final BiFunction<MaskCodeUtil, String, String> converter;
    private final Pattern maskCodeFormat;

    MaskCodeEnum(int cipherType, BiFunction<MaskCodeUtil, String, String> converter, String maskCodeFormat) {
        this.cipherType = cipherType;
        this.converter = converter;
        // Each pattern is compiled once, when the enum loads.
        this.maskCodeFormat = Pattern.compile(maskCodeFormat);
    }

    /**
     * Matching is by exact, case-sensitive constant name; for example, EMAIL gives 5.
     */
    public static int getCipherType(String name) {
        return find(maskCodeEnum -> maskCodeEnum.name().equals(name)).cipherType;
    }

    /**
     * (明文, 第几次尝试) -> 掩码, 每次调用都重新随机生成
     */
    public static BiFunction<String, Integer, String> getMaskCodeEnumFunction(int cipherType) {
        // The type is resolved here, so an unknown number fails when the function is requested,
        // not when it is applied.
        MaskCodeEnum maskCodeEnum = of(cipherType);
        // Each application uses a new MaskCodeUtil, passed as the converter's first argument.
        return (originalText, count) -> maskCodeEnum.converter.apply(new MaskCodeUtil(), originalText);
    }

    /**
     * 判断是否为该类型生成的掩码
     */
    public static Predicate<String> getMaskCodeFormatFunction(int cipherType) {
        // asMatchPredicate requires the whole string to match, so a mask code embedded in longer
        // text does not match.
        return of(cipherType).maskCodeFormat.asMatchPredicate();
    }

    private static MaskCodeEnum of(int cipherType) {
        return find(maskCodeEnum -> maskCodeEnum.cipherType == cipherType);
    }

    /**
     * Scans the constants in declaration order and returns the first match.
     */
    private static MaskCodeEnum find(Predicate<MaskCodeEnum> match) {
        for (MaskCodeEnum maskCodeEnum : values()) {
            if (match.test(maskCodeEnum)) {
                return maskCodeEnum;
            }
        }
        // The joined message reads "Cipher type is invalid."
        throw new ParamInvalidException("Cipher type", " is invalid.");
    }
}
