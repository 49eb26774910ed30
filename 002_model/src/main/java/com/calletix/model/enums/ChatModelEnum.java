/*
 * Chat modes, each with a numeric code, a label and a per-use price. get maps a stored code back
 * to its mode.
 */
package com.calletix.model.enums;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * @Description: 会话模式
 */
public enum ChatModelEnum {

	NORMAL(0, "普通（免费）", 0),
	RELATION(1, "前文关联（免费）", 0),
	CHILDREN(2, "儿童（0.03元/次）", 3),
	COUNSELING(3, "心理咨询（0.04元/次）", 4),
	PRIVATE(4, "私董会（0.04元/次）", 4),
	;

	private final int value;

	private final String desc;

	/**
	 * The price is the per-use amount shown in the label times 100, so 0.04 becomes 4. Free modes
	 * have 0.
	 */
	private final long price;

	public static ChatModelEnum get(Integer value) {
		if (null == value) {
			return null;
		}

		// A linear scan. An unknown code gives null, just as null input does.
		return Arrays.stream(ChatModelEnum.values()).filter(e -> e.value == value).findFirst().orElse(null);
	}

	@Override
	public String toString() {
		return JSONObject.toJSONString(this);
	}

	public int getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}

	public long getPrice() {
		return price;
	}

	ChatModelEnum(int value, String desc, long price) {
		this.value = value;
		this.desc = desc;
		this.price = price;
	}

}
