package cn.com.torromex.msk.conf;

/**
 * 回调给JS的错误码，作为错误回调的第一个参数
 */
public interface ERROR_CODE {
    int INIT_ERROR = 1000;
    int PARAM_ERROR = 1001;
    int REGISTER_ERROR_CODE = 1002;
    int KEY_GENERATOR_ERROR_CODE = 1003;
    int CSR_GENERATOR_ERROR_CODE = 1004;
    int CERT_APPLY_ERROR_CODE = 1005;
    int SIGN_ERROR = 1006;
    int SIGN_ENCODING_ERROR = 1007;
    int KEY_EXIST_ERROR_CODE = 1008;
    int CERT_NOT_FOUND_CODE = 1009;
    int CERT_NOT_VALIDATE_CODE = 1010;
    int CHECK_USER_REGISTER_ERROR_CODE = 1011;
    int OTHER_CODE = 1099;
}
