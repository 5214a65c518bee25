/*
 * One Gson instance with default settings, shared wherever the code refers to GsonUtils.GSON.
 */
package com.workfusion.utils.gson;

import com.google.gson.Gson;

public class GsonUtils {
    public static final Gson GSON = new Gson();
}
