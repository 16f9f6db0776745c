/*
 * Tells JSON object or array text apart from other text.
 */
package ysq.rpac.rpamc.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * 是否为 JSON 对象或数组的文本
     */
    public static boolean isJSON(String text) {
        try {
            // Scalars such as 123 parse to non-JSON values and malformed text throws; both cases
            // give false.
            return JSON.parse(text) instanceof JSON;
        } catch (JSONException e) {
            return false;
        }
    }
}
