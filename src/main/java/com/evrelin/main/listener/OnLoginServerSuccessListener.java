/*
 * Login outcome callback, with one method for success and one for failure that carries a code and
 * a message.
 */
package com.evrelin.main.listener;

public interface OnLoginServerSuccessListener {
	public void OnLoginServerSuccess();
	public void onLoginServerFailed(int code,String message);
}
