// Stand-in for the sansec mobile-shield SDK's BaseListener: result of a key operation.
package sansec.saas.mobileshield.sdk.business.listener;

public interface BaseListener {
    void onSuccess(String result);
    void onError(String message);
}
