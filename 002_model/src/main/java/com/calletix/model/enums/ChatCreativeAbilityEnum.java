/*
 * Defines five creative-level settings, each pairing a code from 0 to 4, a display label and a
 * temperature kept as an integer ten times the real value. The static lookups map a code or a
 * label back to its constant and return null when nothing matches.
 */
package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 对话创意档位
 * 五档： 0.1，0.5，1.0，1.5，2.0
 * </p>
 */
@Getter
public enum ChatCreativeAbilityEnum{

    TEMPERATURE_0_1(0,"墨守成规",1),

    TEMPERATURE_0_5(1,"蓝图初现",5),

    TEMPERATURE_1_0(2,"匠心独运",10),

    TEMPERATURE_1_5(3,"不拘一格",15),

    TEMPERATURE_2_0(4,"奇思妙想",20),
    ;

    private final int value;

    private final String desc;

    /**
     * 温度值乘以 10
     */
    private final int temperature;

    public static ChatCreativeAbilityEnum get(Integer value){
        if(null == value) { return null; }

        // The Integer is unboxed for the comparison, so a code outside 0 to 4, such as 5, yields
        // null.
        return Arrays.stream(values())
                .filter(e -> e.value == value)
                .findFirst()
                .orElse(null);
    }

    public static ChatCreativeAbilityEnum getByDesc(String desc){
        if(StringUtils.isBlank(desc)) { return null; }

        return Arrays.stream(values())
                .filter(e -> e.desc.equals(desc))
                .findFirst()
                .orElse(null);
    }

    public static Integer getValueByDesc(String desc){
        // Unlike getByDesc, a blank or null desc is not rejected early; it simply matches no label
        // and yields null.
        final ChatCreativeAbilityEnum getEnum = Arrays.stream(values())
                .filter(e -> e.desc.equals(desc))
                .findFirst()
                .orElse(null);

        if(null == getEnum) { return null; }
        return getEnum.getValue();
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

    ChatCreativeAbilityEnum(int value, String desc,int temperature){
        this.value = value;
        this.desc = desc;
        this.temperature = temperature;
    }
}
