/*
 * Holds fixed app-wide constants: a channel tag, a free-first-use flag, a free day count and a
 * time base value.
 */
package com.selvator.zhaopianhuifu;

public class AppConfig {
    //频道
    public static final String CHANNEL = "mh";
    //是否先免费一次
    public static final boolean FREE_ONE = true;
    //免费天数
    public static final long freeDay = 3;
    //当前时间基准值
    public static final long currentTimeMillis = 1542789108L;
}
