package cn.com.torromex.msk.conf;

import java.util.Arrays;
import java.util.List;

/**
 * 手机盾模块的配置：SM2密钥长度，以及表示网络故障（而非密钥不存在）的SDK错误信息
 */
public class AppConf {
    public static final int ALG_LENGTH = 256;

    public static final List<String> NET_ERROR_CODE = Arrays.asList("网络异常", "网络连接失败", "连接超时");
}
