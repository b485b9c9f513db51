/*
 * Maps an exchange or server result code to its message and wraps both through
 * ErrorResponses.create; any code the switch doesn't name gets the unknown-error message.
 */
package com.privaria.usertraffic.app.util;

import com.privaria.usertraffic.app.f.ErrorResponses;

import org.json.JSONObject;

/**
 * Result codes of an exchange, as {error_code, error_message}; the server's errno values share the
 * table.
 */
public class ResultCodes {

	public static JSONObject toJson(int code) {
		String message;
		switch (code) {
		case 100:
			message = "兑换成功";
			break;
		case 101:
			message = "云豆余额不足，请先充值";
			break;
		case 102:
			message = "用户不存在";
			break;
		case -1:
			message = "网络错误";
			break;
		case -303:
			message = "参数错误";
			break;
		case -304:
			message = "订单信息有误";
			break;
		case -305:
			message = "用户取消兑换";
			break;
		case -306:
			message = "订单签名校验失败";
			break;
		default:
			message = "未知错误";
			break;
		}
		return ErrorResponses.create(code, message);
	}

	/**
	 * Server errno values go through the same switch, so an errno of 101 gets the same message as
	 * exchange code 101.
	 */
	public static JSONObject toErrorJson(int errno) {
		return toJson(errno);
	}
}
