package cn.com.torromex.msk.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.com.torromex.msk.conf.AppConf;
import cn.com.torromex.msk.conf.ERROR_CODE;
import cn.com.torromex.msk.utils.ApplyCertThread;
import cn.com.torromex.msk.utils.LogUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import sansec.saas.mobileshield.sdk.business.define.BusinessModel;
import sansec.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import sansec.saas.mobileshield.sdk.business.listener.BaseListener;
import sansec.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import sansec.saas.mobileshield.sdk.postinfo.define.PostModel;
import sansec.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import sansec.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import sansec.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;

/**
 * Bridges the mobile-shield SDK to JavaScript. Every bridged method reports through exactly one of
 * its two callbacks on each path, because a React Native Callback may be invoked only once.
 */
public class CAModule extends ReactContextBaseJavaModule {

    private String certAppId;
    private String certURL;
    private String certAppSecret;

    private BusinessModel model;
    private PostModel postModel;

    public CAModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * JavaScript reads these constants when the module loads. Changing them here does not change
     * AppConf.ALG_LENGTH, which every SDK call below uses.
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("ALG_LENGTH_256", 256);
        constants.put("ALG_LENGTH_1024", 256);
        constants.put("ALG_LENGTH_2048", 256);
        constants.put("ALG_TYPE_SM2", "SM2");
        constants.put("ALG_TYPE_RSA", "RSA");
        return constants;
    }

    /**
     * 手机盾初始化，会同时初始化签发证书功能
     */
    @ReactMethod
    public void init(String clientID, String clientSecret, String id, String secret, String certUrl) {
        // model doubles as the "initialised" flag that checkInit reads, so a second init is
        // ignored entirely. That includes its certificate parameters; use initApplyCert to replace
        // those.
        if (model != null) {
            Log.w("SCCA", "已经成功初始化手机盾模块, 不需要重复init...");
            return;
        }
        // Both SDK objects are built from the same client credentials. Only model is null-checked,
        // so the two must always be created together.
        model = new BusinessModelSM2impl(getReactApplicationContext(), clientID, clientSecret);
        postModel = new PostModelimpl(getReactApplicationContext(), clientID, clientSecret);
        LogUtils.info("初始化手机盾成功!");
        //初始化申请证书需要的参数
        certAppId = id;
        certAppSecret = secret;
        certURL = certUrl;
        LogUtils.info("初始化证书申请参数成功!");
    }

    /**
     * 初始化申请证书接口
     *
     * @param appId  用户标识
     * @param secret 校验码
     * @param certUrl   服务端地址
     */
    @ReactMethod
    public void initApplyCert(String appId, String secret, String certUrl) {
        // This overwrites only the certificate-issuing parameters. It does not create model, so
        // checkInit stays false until init has run.
        this.certAppId = appId;
        this.certAppSecret = secret;
        this.certURL = certUrl;
        LogUtils.info("证书申请接口初始化完毕!");
    }

    /**
     * 获取手机盾的版本号
     */
    @ReactMethod
    public void getVersion(Callback successCallback) {
        successCallback.invoke(BusinessModel.getVersion());
    }

    /**
     * 注册到CA服务器的接口
     *
     * @param username         用户名
     * @param password         注册密码
     * @param enterpriseName   企业名称
     * @param phone            手机号
     * @param email            电子邮箱
     * @param registerSuccess  服务器返回成功
     * @param registerErrorMsg 服务器返回错误信息
     */
    @ReactMethod
    public void register(String username, String password,
                         String enterpriseName, String phone, String email,
                         final Callback registerSuccess, final Callback registerErrorMsg) {
        try {
            //1. 判断手机盾是否已经初始化, 未初始化则提示用户先初始化
            if (!checkInit()) {
                registerErrorMsg.invoke(ERROR_CODE.INIT_ERROR, "请先初始化手机盾!");
                return;
            }
            //2. 检查用户名是否合法, 长度不大于30
            if (TextUtils.isEmpty(username)) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "用户名不能为空!");
                return;
            }
            // Lengths are counted in UTF-16 chars, so a 30-character Chinese name passes.
            if (username.length() > 30) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "用户名长度不能超过20!");
                return;
            }
            //3. 密码检查, 不能为空, 长度不大于50
            if (TextUtils.isEmpty(password)) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "密码不能为空!");
                return;
            }
            if (password.length() > 50) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "密码长度不能超过50!");
                return;
            }

            //4. 电话号码检查, 只能是11位数字
            if (TextUtils.isEmpty(phone)) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "电话号码不能为空!");
                return;
            }
            // isDigitsOnly is checked before the length, so "1380013800a" reports "only digits"
            // rather than "invalid number".
            if (!TextUtils.isDigitsOnly(phone)) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "电话号码只能是数字!");
                return;
            }
            // Exactly 11 digits are required, e.g. "13800138000". No country prefix or separators
            // are accepted.
            if (phone.length() != 11) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "请输入有效的电话号码!");
                return;
            }
            //5. 企业名称检查
            if (TextUtils.isEmpty(enterpriseName)) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "企业名称不能为空!");
                return;
            }
            if (enterpriseName.length() > 50) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "企业名称长度不能超过50!");
                return;
            }
            //6. 电子邮箱检查
            if (TextUtils.isEmpty(email)) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "电子邮箱不能为空!");
                return;
            }
            if (email.length() > 50) {
                registerErrorMsg.invoke(ERROR_CODE.PARAM_ERROR, "电子邮箱长度不能超过50!");
                return;
            }
            //7. 调用手机盾的注册功能
            postModel.register(username, password,
                    enterpriseName, phone, email, new ILoginReturnListener() {

                        @Override
                        public void onSuccess() {
                            LogUtils.debug("用户[" + username + "]注册成功!");
                            registerSuccess.invoke("注册成功!");
                        }

                        @Override
                        public void onError(String s) {
                            LogUtils.warn("用户[" + username + "]注册失败：" + s);
                            registerErrorMsg.invoke(ERROR_CODE.REGISTER_ERROR_CODE, "注册错误:" + s);
                        }
                    });
        } catch (Exception e) {
            LogUtils.error("用户注册异常", e);
            registerErrorMsg.invoke(ERROR_CODE.OTHER_CODE, "用户注册异常:" + e.getMessage());
        }
    }

    /**
     * 申请证书的全过程: 生成key, 生成csr, 调用服务器签发证书
     *
     * @param criteria     证件类型
     * @param enterpriseName        证书通用名称
     * @param phone        手机号
     * @param organization     组织名称
     * @param paperNo      证件号
     * @param username     用户名
     * @param password     密码
     * @param successCode  申请成功的接口
     * @param errorMessage 申请失败的接口
     */
    @ReactMethod
    public void applyCert(String criteria, String enterpriseName, String phone, String organization, String paperNo,
                          String username, String password, final Callback successCode, final Callback errorMessage) {
        try {
            //1. 首先调用手机盾接口生成密钥
            model.generateKey(AppConf.ALG_LENGTH, username, password, null, new BaseListener() {
                @Override
                public void onSuccess(String s) {
                    LogUtils.debug("密钥产生成功，对应的公钥:" + s);
                    LogUtils.debug("开始产生CSR");
                    // The issuer DN and "SM3" digest are fixed here. The key length comes from
                    // AppConf, not from the caller.
                    genCSR(criteria, enterpriseName, phone, organization, paperNo, username, password,
                            "C=CN, CN=四川省数字证书认证管理中心", "SM3", successCode, errorMessage);
                }

                @Override
                public void onError(String s) {
                    LogUtils.warn("用户[" + username + "]密钥产生失败:" + s);
                    errorMessage.invoke(ERROR_CODE.KEY_GENERATOR_ERROR_CODE, "密钥产生失败:" + s);
                }
            });
        } catch (Exception e) {
            LogUtils.error("证书申请异常", e);
            errorMessage.invoke(ERROR_CODE.OTHER_CODE, "证书申请异常!" + e.getMessage());
        }
    }

    /**
     * 生成CSR
     *
     * @param criteria       证件类型
     * @param enterpriseName 证书通用名称
     * @param phone      手机号
     * @param organization   组织名称
     * @param paperNo    证件号
     * @param username   用户名
     * @param password   密码
     * @param issuerDN   (C=CN, CN= (  )) 证书主题
     * @param signAlg    (SM3, SM2)
     */
    private void genCSR(final String criteria, final String enterpriseName, final String phone,
                        final String organization, final String paperNo,
                        final String username, String password, String issuerDN, String signAlg,
                        final Callback success, final Callback error) {
        // The CSR is generated for the key just created for the same username and password. A
        // mismatch surfaces in onError as CSR_GENERATOR_ERROR_CODE.
        model.generateCSR(AppConf.ALG_LENGTH, username, password, issuerDN, signAlg, new BaseListener() {
            @Override
            public void onSuccess(String csr) {
                LogUtils.debug("用户[" + username + "]产生CSR成功:" + csr);
                LogUtils.debug("用户[" + username + "]开始申请证书!");
                applySM2Cert(username, criteria, enterpriseName, phone, organization, paperNo, csr, success, error);

            }

            @Override
            public void onError(String s) {
                LogUtils.warn("用户[" + username + "]产生CSR失败:" + s);
                error.invoke(ERROR_CODE.CSR_GENERATOR_ERROR_CODE, "CSR产生失败:" + s);
            }
        });
    }

    /**
     * 申请证书的方法
     */
    private void applySM2Cert(final String userName, final String criteria, final String enterpriseName,
                              final String phone, final String organization, final String paperNo,
                              String csr, final Callback successCode, final Callback errorMessage) {
        // The certificate request runs on its own thread, off the React Native bridge thread.
        new Thread() {
            @Override
            public void run() {
                // new Handler() with no arguments needs a Looper on the current thread, so prepare
                // must come before it. Looper.loop() is what actually runs the posted
                // ApplyCertThread. It keeps this thread alive for any further messages posted to
                // its looper.
                Looper.prepare();
                ApplyCertThread certThread = null;
                Handler h = new Handler();
                // The cert* fields are read when this runs, so a later initApplyCert call affects
                // requests started after it.
                h.post(certThread = new ApplyCertThread(criteria, enterpriseName, phone, organization, paperNo,
                        csr, certAppSecret, certAppId,
                        certURL, postModel, userName, successCode, errorMessage));
                Looper.loop();
            }
        }.start();
    }

    /**
     * 对内容做SM3哈希后进行P1签名
     *
     * @param username     用户名
     * @param password     密码
     * @param hash         待签名的内容
     * @param successValue 成功的signature值
     * @param errorMessage 失败的错误信息
     */
    @ReactMethod
    public void sign(String username, String password, String hash, final Callback successValue, final Callback errorMessage) {
        try {
            // The hash string is converted with the platform default charset (UTF-8 on Android)
            // and SM3-digested before signing. The caller therefore passes raw content, not a
            // digest.
            model.sign(AppConf.ALG_LENGTH, username, password, model.SM3Data(hash.getBytes()), new BaseListener() {
                @Override
                public void onSuccess(String s) {
                    LogUtils.info("P1签名成功:".concat(s));
                    successValue.invoke(s);

                }

                @Override
                public void onError(String s) {
                    LogUtils.warn("P1签名失败>".concat(s));
                    errorMessage.invoke(ERROR_CODE.CERT_APPLY_ERROR_CODE, s);
                }
            });
        } catch (Throwable e) {
            LogUtils.error("调用SDK发生错误.", e);
            errorMessage.invoke(ERROR_CODE.OTHER_CODE, e.getMessage());
        }
    }

    /**
     * 使用手机盾进行签名操作,签名后返回签名后的P7
     *
     * @param username     用户名
     * @param password     密码
     * @param data         签名的数据
     * @param successValue 与服务端通信成功的回调数据
     * @param errorMessage 与服务端通信错误的回调数据
     */
    @ReactMethod
    public void signP7(final String username, final String password, final String data,
                       final Callback successValue, final Callback errorMessage) {
        try {
            LogUtils.debug("开始检查key是否存在");
            // PKCS#7 signing needs both the local key and the server-issued certificate. The key
            // is checked first, so a missing key is reported as KEY_EXIST_ERROR_CODE before any
            // network request for the certificate.
            model.keyExist(AppConf.ALG_LENGTH, username, new BaseListener() {
                @Override
                public void onSuccess(String s) {
                    LogUtils.debug("用户[" + username + "]密钥存在!查询证书是否存在");
                    //查询证书
                    postModel.getCert(username, AppConf.ALG_LENGTH, "SM2", new ICertInfoReturnListener() {
                        @Override
                        public void onSuccess(CertInfoDataBean rtn) {
                            String signCert = rtn.info.signCert;
                            LogUtils.debug("获取证书成功:".concat(signCert));
                            try {
                                // An explicit UTF-8 charset is used here. Unlike sign, this makes
                                // the signed bytes independent of the device's default charset.
                                model.signPKCS7(AppConf.ALG_LENGTH, username, password, data.getBytes("UTF-8"),
                                        signCert, "SM3", new BaseListener() {
                                            @Override
                                            public void onSuccess(String s) {
                                                LogUtils.debug("p7签名成功:".concat(s));
                                                successValue.invoke(s);
                                            }

                                            @Override
                                            public void onError(String s) {
                                                LogUtils.warn("签名失败: ".concat(s));
                                                errorMessage.invoke(ERROR_CODE.SIGN_ERROR, s);
                                            }
                                        });
                            } catch (UnsupportedEncodingException e) {
                                LogUtils.warn("原文转换时错误!");
                                errorMessage.invoke(ERROR_CODE.SIGN_ENCODING_ERROR, "PKCS7签名时，原文转换错误!");
                            }
                        }

                        @Override
                        public void onError(String s) {
                            LogUtils.warn("获取证书失败: ".concat(s));
                            errorMessage.invoke(ERROR_CODE.SIGN_ERROR, s);
                        }
                    });
                }

                @Override
                public void onError(String s) {
                    errorMessage.invoke(ERROR_CODE.KEY_EXIST_ERROR_CODE, "查询用户密钥错误:" + s);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.error("访问签名SDK出错.", e);
            errorMessage.invoke(ERROR_CODE.SIGN_ERROR, e.getMessage());
        }
    }

    /**
     * 用户名获取签名证书和加密证书
     *
     * @param username           用户名
     * @param queryCertSuccess 获取证书成功回调签名证书和加密证书
     * @param queryCertError   获取证书失败回调错误信息
     */
    @ReactMethod
    public void queryCert(String username, final Callback queryCertSuccess, final Callback queryCertError) {
        // These checks run before the try because they invoke the error callback and return
        // without calling the SDK.
        if (!checkInit()) {
            queryCertError.invoke(ERROR_CODE.INIT_ERROR, "请先初始化手机盾!");
            return;
        }
        LogUtils.debug("username:" + username);
        if (TextUtils.isEmpty(username)) {
            queryCertError.invoke(ERROR_CODE.PARAM_ERROR, "请设置用户名");
            LogUtils.warn("获取证书时，用户名没有设置！");
            return;
        }
        try {
            postModel.getCert(username, AppConf.ALG_LENGTH, "SM2", new ICertInfoReturnListener() {
                @Override
                public void onSuccess(CertInfoDataBean rtn) {
                    LogUtils.debug("[" + username + "]证书获取成功!");
                    String signCert = rtn.info.signCert;
                    String encCert = rtn.info.encCert;
                    // encCert is not checked. Success is decided by the signing certificate alone,
                    // and encCert may be passed on empty.
                    if (TextUtils.isEmpty(signCert)) {
                        LogUtils.warn("从证书接口中返回签名证书为空，请检查!");
                        queryCertError.invoke(ERROR_CODE.CERT_NOT_FOUND_CODE, "找不到对应的证书!");
                        return;
                    }
                    //检查证书的有效性
                    if (!checkSignCert(signCert)) {
                        LogUtils.warn("用户[" + username + "]的签名证书已经过期或者未生效");
                        queryCertError.invoke(ERROR_CODE.CERT_NOT_VALIDATE_CODE, "当前证书已经过期!");
                        return;
                    }
                    queryCertSuccess.invoke(signCert, encCert);
                }

                @Override
                public void onError(String s) {
                    LogUtils.error("根据用户名[" + username + "]获取证书失败:" + s);
                    queryCertError.invoke(ERROR_CODE.OTHER_CODE, "证书获取失败！" + s);
                }
            });
        } catch (Exception e) {
            LogUtils.error("证书获取异常!", e);
            queryCertError.invoke(ERROR_CODE.OTHER_CODE, "证书获取未知异常!" + e.getMessage());
        }
    }

    //证书的验证
    private boolean checkSignCert(String signCert) {
        try {
            //1.将证书进行解析
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate) cf
                    .generateCertificate(new BufferedInputStream(new ByteArrayInputStream(Base64.decode(signCert, Base64.DEFAULT))));
            //2.起始时间和结束时间
            Date beginTime = x509Cert.getNotBefore();
            Date endTime = x509Cert.getNotAfter();
            // Validity is judged against the device clock, so a wrong system time changes the
            // result.
            Date now = new Date();
            LogUtils.debug("当前的机器时间为：" + now + " ,证书有效期开始时间:" + beginTime + ",结束时间:" + endTime);
            // Both bounds are inclusive: a certificate is still valid at exactly its notBefore or
            // notAfter millisecond.
            if (now.getTime() > endTime.getTime()) {
                LogUtils.debug("证书已经过期!");
                return false;
            }
            if (now.getTime() < beginTime.getTime()) {
                LogUtils.debug("证书还没有生效!");
                return false;
            }
            return true;
        } catch (Exception e) {
            LogUtils.error("证书有效期校验出现异常", e);
            return false;
        }
    }

    /**
     * 检测手机盾是否已经存在签名密钥
     *
     * @param username 用户名
     */
    @ReactMethod
    public void checkKeypair(String username, final Callback success, final Callback failed) {
        // A missing username goes to failed with a message only, without an ERROR_CODE, unlike the
        // other methods.
        if (username == null || username.length() == 0) {
            LogUtils.warn("检测设备上是否存在密钥出现错误: username参数为空");
            failed.invoke("接口调用失败, 参数错误");
            return;
        }
        try {
            model.keyExist(AppConf.ALG_LENGTH, username, new BaseListener() {
                @Override
                public void onSuccess(String result) {
                    // Success reports 1 when the key exists and 0 when it does not. Callers must
                    // check the value, not just which callback fired.
                    success.invoke(1);
                }

                @Override
                public void onError(String s) {
                    // Only errors matched by AppConf.NET_ERROR_CODE count as failures. Any other
                    // SDK error is read as "no key" and reported as success(0).
                    if (AppConf.NET_ERROR_CODE.contains(s)) {
                        failed.invoke("查询证书出错, 网络异常:" + s);
                    } else {
                        success.invoke(0);
                    }
                }
            });
        } catch (Throwable e) {
            failed.invoke("检测Key出现异常.");
            e.printStackTrace();
        }
    }

    /**
     * 根据给定的用户名到CA检查当前用户的注册情况
     *
     * @param username       用户名
     * @param userNotRegister 当前用户没有注册
     * @param userHasRegister 当前用户已经有注册
     */
    @ReactMethod
    public void checkUserIsRegister(final String username, final Callback userNotRegister,
                                    final Callback userHasRegister) {
        try {
            // userHasRegister also receives the empty-name case and exceptions. Callers tell these
            // apart by the error code: PARAM_ERROR, CHECK_USER_REGISTER_ERROR_CODE or OTHER_CODE.
            if (TextUtils.isEmpty(username)) {
                userHasRegister.invoke(ERROR_CODE.PARAM_ERROR, "用户名不能为空");
                return;
            }
            // canRegisterUser succeeding means the name is still free. Every error, including a
            // network failure, is reported as "already registered".
            postModel.canRegisterUser(username, new ILoginReturnListener() {
                @Override
                public void onSuccess() {
                    LogUtils.debug("查询成功，该用户还没有注册");
                    userNotRegister.invoke("");
                }

                @Override
                public void onError(String s) {
                    LogUtils.debug("该用户[" + username + "]已经注册!");
                    userHasRegister.invoke(ERROR_CODE.CHECK_USER_REGISTER_ERROR_CODE, s);
                }
            });
        } catch (Exception e) {
            LogUtils.error("检查用户[" + username + "]是否存在异常:" + e.getMessage(), e);
            userHasRegister.invoke(ERROR_CODE.OTHER_CODE, "检查用户是否存在异常!" + e.getMessage());
        }
    }

    /**
     * Checks only model. postModel is created alongside it in init, so its state follows model's.
     */
    private boolean checkInit() {
        if (model == null) {
            LogUtils.info("手机还没有进行初始化，请先进行初始化!");
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.CA. Renaming it breaks every caller on
        // the JS side.
        return "CA";
    }
}
