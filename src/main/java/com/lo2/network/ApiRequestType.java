package com.lo2.network;

/**
 * The request a PartnerNameTask sends; it picks the endpoint (buildUrl) and how the reply is read.
 */
public enum ApiRequestType {
	SIGNUP,
	MANUAL_LOGIN,
	FB_LOGIN,
	XMPP_LOGIN,
	INVITE,
	ACCEPT,
	CONFIRM_ACCEPT,
	FORGOT_PASSWORD,
	SETTINGS,
	RESEND_CONFIRM_EMAIL,
	GET_ARCHIVE_ACTIVITY_LIST,
	GET_ARCHIVE_MESSAGES,
	REG_PUSH,
	GET_MSGS_OF_DAY,
	GET_FAVE_MSGS,
	SET_SHARED_SETTINGS,
	SETTINGS_SAVE
}
