// Stand-in for the sansec mobile-shield SDK's CertInfoDataBean: the signing and encryption
// certificates (Base64) the CA returns for a user.
package sansec.saas.mobileshield.sdk.postinfo.bean;

public class CertInfoDataBean {
    public Info info = new Info();

    public static class Info {
        public String signCert;
        public String encCert;
    }
}
