package com.calnelor.sec.vibranium.service.constant;

/**
 * redis 缓存键: 格式中依次填入加密类型、明文或掩码
 */
public enum RedisKey {
    ENCRYPT_KEY("vibranium:encrypt:%s:%s"),
    /**
     * The second slot holds the mask code, not the plain text.
     */
    DECRYPT_KEY("vibranium:decrypt:%s:%s");

    private final String name;

    RedisKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
