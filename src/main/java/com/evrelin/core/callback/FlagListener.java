/*
 * Callback taking two booleans that set whether two red flags are shown.
 */
package com.evrelin.core.callback;

/**
 * 状态设置监听接口
 */
public interface FlagListener {

	public void setFlags(boolean showRedFlagInFunction, boolean showRedFlagInPttRemark);

}
