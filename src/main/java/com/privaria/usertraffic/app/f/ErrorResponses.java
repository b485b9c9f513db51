/*
 * Maps numeric result codes from two sources, service replies and payment replies, to fixed
 * Chinese messages and wraps each code and message in a JSON object through create. Codes that no
 * case matches keep the default unknown-error message, so callers still get an object with both
 * keys.
 */
package com.privaria.usertraffic.app.f;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponses {

	public static JSONObject fromServiceCode(int errorCode) {
		String errorMsg = "未知错误信息";
		switch (errorCode) {
		case 120:
			errorMsg = "参数不全";
			break;
		case 121:
			errorMsg = "通信密钥错误";
			break;

		case 122:
			errorMsg = "用户名不存在";
			break;
		case 127:
			errorMsg = "应用不存在";
			break;
		case 126:
			errorMsg = "系统错误";
			break;
		case 103:
			errorMsg = "通信密钥不正确";
			break;
		case 112:
			errorMsg = "财付通服务器异常";
			break;
		// 111 denotes success here, although the result has the same error-shaped keys as a
		// failure.
		case 111:
			errorMsg = "没有异常，成功！";
			break;
		case 123:
			errorMsg = "充值金额小于银行规定最小值";
			break;
		}
		return create(errorCode, errorMsg);
	}

	public static JSONObject fromPayCode(int errorCode) {
		String errorMsg = "未知错误信息";
		switch (errorCode) {
		// Both 0 and 9000 report success; 9000 is also the error_code that PayCallback in
		// WiipayRechargeView sends on a successful payment.
		case 0:
			errorMsg = "订单支付成功";
			break;
		case 9000:
			errorMsg = "订单支付成功";
			break;
		case 66200000:
			errorMsg = "网络异常";
			break;
		case 66200001:
			errorMsg = "服务端系统繁忙";
			break;
		case 66200002:
			errorMsg = "共享登录商户身份验证失败";
			break;
		case 66200003:
			errorMsg = "用户主动放弃本次支付操作";
			break;
		case 66200004:
			errorMsg = "内存访问出错";
			break;
		case 66210013:
			errorMsg = "查询订单信息出错";
			break;

		case 66210020:
			errorMsg = "暂不支持此支付类型";
			break;
		case 66210035:
			errorMsg = "此订单已支付成功,请勿重复支付";
			break;
		case 66210999:
			errorMsg = "系统正在维护，请稍后再试";
			break;

		}
		return create(errorCode, errorMsg);
	}

	/**
	 * Builds {"error_code": code, "error_message": message}. A null message leaves the
	 * error_message key out, because org.json's put with a null value removes the key.
	 */
	public static JSONObject create(int errorCode, String errorMessage) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("error_code", errorCode);
			obj.put("error_message", errorMessage);
		} catch (JSONException e) {
		}
		return obj;
	}

}
