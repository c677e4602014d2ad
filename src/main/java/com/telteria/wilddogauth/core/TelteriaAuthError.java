package com.telteria.wilddogauth.core;

import com.telteria.wilddogauth.core.exception.TelteriaException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable auth error holding a numeric code, a readable message and details. Server status
 * strings map to negative codes through errorCodes, and codes map to default English or Chinese
 * reasons through errorReasons.
 */
public class TelteriaAuthError {

	/**
	 * These status strings, in lower case, are the keys of errorCodes, copied into the map when
	 * the class loads.
	 * Because the fields are not final, reassigning one later changes the field but not the map
	 * lookup.
	 */
	public static String APPUSER_NOT_EXIST = "appUser_not_exist";
	public static String AUTHENTICATION_DISABLED = "authentication_disabled";
	public static String AUTHENTICATION_REQUIRED = "authentication_required";
    public static String DATASTALE = "datastale";
    public static String DISCONNECTED = "disconnected";
	public static String DISPLAY_NAME_LENGTH_ERROR = "display-name-length-error";
	public static String EMAIL_ALREADY_IN_USE = "email_already_in_use";
	public static String EMAIL_MISSING = "email_missing";
    public static String EMAIL_TAKEN = "email_taken";
    public static String EXPIRED_FETCH_TOKEN = "expired_fetch_token";
    public static String EXPIRED_TOKEN = "expired_token";
    public static String FAILURE = "failure";
	public static String IDTOKEN_CLAIMS_ERROR = "idtoken_claims_error";
    public static String INVALID_ARGUMENTS = "invalid_arguments";
    public static String INVALID_CONFIGURATION = "invalid_configuration";
    public static String INVALID_CREDENTIALS = "invalid_credentials";
    public static String INVALID_EMAIL = "invalid_email";
	public static String INVALID_OOB_CODE = "invalid_oob_code";
    public static String INVALID_ORIGIN = "invalid_origin";
    public static String INVALID_PASSWORD = "invalid_password";
    public static String INVALID_PROVIDER = "invalid_provider";
	public static String INVALID_SECRET = "Invalid_secret";
    public static String INVALID_TOKEN = "invalid_token";
    public static String INVALID_USER = "invalid_user";
    public static String LIMITS_EXCEEDED = "limits_exceeded";
	public static String MAXRETRIES = "maxretries";
    public static String NETWORK_ERROR = "network_error";
	public static String NOT_ADMIN_TOKEN = "not_admin_token";
    public static String OVERRIDDENBYSET = "overriddenbyset";
	public static String PASSWORD_CHARACTER_ERROR = "password-character-error";
	public static String PASSWORD_LENGTH_ERROR = "password-length-error";
	public static String PASSWORD_UNLINK = "no-password-provider";
	public static String PERMISSION_DENIED = "permission_denied";
	public static String PHOTO_URL_LENGTH_ERROR = "photo-url-length-error";
    public static String PREEMPTED = "preempted";
	public static String PROVIDERHASLINK = "provide_already_linked";
	public static String PROVIDERHASLINKOTHERACCOUNT = "provide_already_linked_another-account";
	public static String PROVIDER_ALREADY_LINKED = "provider_already_linked";
    public static String PROVIDER_ERROR = "provider_error";
	public static String REAUTHORIZED = "credential_too_old_login_again";
	public static String ROUTE_NOT_FOUND = "Route not found";
	public static String RUNLOOP_EXCEPTION = "runloop_exception";
	public static String SYSTEM_MAINTENANCE = "system_maintenance";
	public static String TOKEN_ERROR = "token_error";
	public static String TOKEN_NOT_FOR_THIS_APP = "token_not_for_this_app";
	public static String TOKEN_TYPE_ERROR = "token_type_error";
	public static String TOKEN_USER_ID_NOT_VALID = "token_userid_not_valid";
	public static String TOKEN_VERSION_ERROR = "token_version_error";
	public static String TOKEN_TELTERIA_ERROR = "token_telteria_error";
    public static String UNAVAILABLE = "unavailable";
    public static String UNKNOWN = "unknown";
    public static String USER_DENIED = "user_denied";
    public static String USER_NOT_FOUND = "user_not_found";

	/**
	 * Default reason per code, used by fromStatus when no message is supplied. Every code in
	 * errorCodes needs an entry here, or that status yields a null message.
	 */
	private static final Map<Integer, String> errorReasons = new HashMap<Integer, String>();

	static {
		errorReasons.put(-1, "The transaction needs to be run again with current data.");
		errorReasons.put(-2, "The server indicated that this operation failed.");
		errorReasons.put(-3, "This client does not have permission to perform this operation.");
		errorReasons.put(-4, "The operation had to be aborted due to a network disconnect.");
		errorReasons.put(-5, "The active or pending auth credentials were superseded by another call to auth.");
		errorReasons.put(-6, "The supplied auth token has expired.");
		errorReasons.put(-7, "The fetch token has expired.");
		errorReasons.put(-8, "The supplied auth token was invalid.");
		errorReasons.put(-9, "The transaction had too many retries.");
		errorReasons.put(-10, "The transaction was overridden by a subsequent set.");
		errorReasons.put(-11, "User code threw an exception:\n");
		errorReasons.put(-12, "The service is unavailable");
		errorReasons.put(-13, "User code called from the Telteria runloop threw an exception:\n.");
		errorReasons.put(-14, "The specified authentication type is not enabled for this Telteria.");
		errorReasons.put(-15, "The specified authentication type is not properly configured for this Telteria.");
		errorReasons.put(-16, "Invalid provider specified, please check application code.");
		errorReasons.put(-17, "The specified email address is incorrect.");
		errorReasons.put(-18, "The specified email or password is incorrect.");
		errorReasons.put(-19, "The specified user does not exist.");
		errorReasons.put(-20, "A security error occurred while processing the authentication request.");
		errorReasons.put(-21, "The specified email address is already in use.");
		errorReasons.put(-22, "User denied authentication request.");
		errorReasons.put(-23, "Invalid authentication credentials provided.");
		errorReasons.put(-24, "Invalid authentication arguments provided.");
        errorReasons.put(-101, "A third-party provider error occurred. See data for details.");
		errorReasons.put(-102, "Limited exceeded. Please contact support@provider.example.");
		errorReasons.put(-103, "The operation could not be performed due to a network error");
		errorReasons.put(-999, "An unknown error ocurred");
		errorReasons.put(-104, "超级密钥无效，请在控制面板重新生成");
		errorReasons.put(-105, "系统维护中，请稍后再试");
		errorReasons.put(-106, "不是管理者，没有操作权限");
		errorReasons.put(-107, "appUser not exist. Please check appId");
		errorReasons.put(-108, "authentication required.");
		errorReasons.put(-109, "invalid oobCode.");
		// Same text as -117. The two codes come from different statuses, so callers must tell them
		// apart by code, not by message.
		errorReasons.put(-110, "User can only be linked to one identity for the given provider.");
		errorReasons.put(-111, "client use upgrade API , but token is old version");
		errorReasons.put(-112, "The email address is already in use by another account.");
		errorReasons.put(-113, "this identity already linked anotheraccount.");
		errorReasons.put(-114, "The account doesn't hava a email.");
		errorReasons.put(-115, "There is no user record corresponding to this identifier. The user may have been deleted.");
		errorReasons.put(-116, "There is the idToken parsed error.");
		errorReasons.put(-117, "User can only be linked to one identity for the given provider.");
		errorReasons.put(-118, "the user try to do security-sensitive actions require that the user has recently signed in");
		errorReasons.put(-119, "the user not have password provider");
		errorReasons.put(-120, "password's length must between 6 and 32.");
		errorReasons.put(-121, "password's must be contains only numbers and letters");
		errorReasons.put(-122, "displayName length must be length than 20 ");
		errorReasons.put(-123, "photoUrl length must be length than 1024 ");
		errorReasons.put(-124, "this token is not for this app.");
		errorReasons.put(-125, "this token's type is not correct. ");
		errorReasons.put(-126, "this idtoken's claims is not correct. ");
		errorReasons.put(-127, "this token's userid in not valid.");
		errorReasons.put(-128, "this idtoken's telteria claim is error");

	}

	/**
	 * Status string to code. fromStatus lowercases its input before the lookup, so every key is
	 * put in lower case.
	 */
	public static final Map<String, Integer> errorCodes = new HashMap<String, Integer>();

	static {
		errorCodes.put(DATASTALE, -1);
		errorCodes.put(FAILURE, -2);
		errorCodes.put(PERMISSION_DENIED, -3);
		errorCodes.put(DISCONNECTED, -4);
		errorCodes.put(PREEMPTED, -5);
		errorCodes.put(EXPIRED_TOKEN, -6);
		errorCodes.put(EXPIRED_FETCH_TOKEN, -7);
		errorCodes.put(INVALID_TOKEN, -8);
		errorCodes.put(MAXRETRIES, -9);
		errorCodes.put(OVERRIDDENBYSET, -10);
		errorCodes.put(UNAVAILABLE, -12);
		errorCodes.put(RUNLOOP_EXCEPTION, -13);
		errorCodes.put(AUTHENTICATION_DISABLED, -14);
		errorCodes.put(INVALID_CONFIGURATION, -15);
		errorCodes.put(INVALID_PROVIDER, -16);
		errorCodes.put(INVALID_EMAIL, -17);
		errorCodes.put(INVALID_PASSWORD, -18);
		errorCodes.put(INVALID_USER, -19);
		errorCodes.put(INVALID_ORIGIN, -20);
		errorCodes.put(EMAIL_TAKEN, -21);
		errorCodes.put(USER_DENIED, -22);
		errorCodes.put(INVALID_CREDENTIALS, -23);
		errorCodes.put(INVALID_ARGUMENTS, -24);
		errorCodes.put(PROVIDER_ERROR, -101);
		errorCodes.put(LIMITS_EXCEEDED, -102);
		errorCodes.put(NETWORK_ERROR, -103);
		errorCodes.put(UNKNOWN, -999);
		errorCodes.put(INVALID_SECRET.toLowerCase(), -104);
		errorCodes.put(SYSTEM_MAINTENANCE, -105);
		errorCodes.put(NOT_ADMIN_TOKEN, -106);
		errorCodes.put(APPUSER_NOT_EXIST.toLowerCase(), -107);
		errorCodes.put(AUTHENTICATION_REQUIRED, -108);
		errorCodes.put(INVALID_OOB_CODE, -109);
		errorCodes.put(PROVIDERHASLINK, -110);
		errorCodes.put(TOKEN_VERSION_ERROR, -111);
		errorCodes.put(EMAIL_ALREADY_IN_USE, -112);
		errorCodes.put(PROVIDERHASLINKOTHERACCOUNT, -113);
		errorCodes.put(EMAIL_MISSING,-114);
		errorCodes.put(USER_NOT_FOUND,-115);
		errorCodes.put(TOKEN_ERROR,-116);
		errorCodes.put(PROVIDER_ALREADY_LINKED,-117);
		errorCodes.put(REAUTHORIZED,-118);
		errorCodes.put(PASSWORD_UNLINK,-119);
		errorCodes.put(PASSWORD_LENGTH_ERROR,-120);
		errorCodes.put(PASSWORD_CHARACTER_ERROR,-121);
		errorCodes.put(DISPLAY_NAME_LENGTH_ERROR,-122);
		errorCodes.put(PHOTO_URL_LENGTH_ERROR,-123);
		errorCodes.put(TOKEN_NOT_FOR_THIS_APP,-124);
		errorCodes.put(TOKEN_TYPE_ERROR,-125);
		errorCodes.put(IDTOKEN_CLAIMS_ERROR,-126);
		errorCodes.put(TOKEN_USER_ID_NOT_VALID,-127);
		errorCodes.put(TOKEN_TELTERIA_ERROR,-128);

	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getDetails() {
		return details;
	}

	private final int code;
	private final String message;
	private final String details;

	/**
	 * Details are never null here, because the constructor turns null into an empty string.
	 */
	@Override
	public String toString() {
		return "TelteriaAuthError: " + this.message + ",code:" + code + ", details:" + this.details;
	}

	/**
	 * Convert this error to an exception, so that it can be thrown as necessary.
	 *
	 * @return A new TelteriaException with the message field of this error.
	 */
	public TelteriaException toException() {
		// Only the message is carried over. The code and details are dropped, so callers that need
		// them must keep this error object.
		return new TelteriaException("Telteria error: " + this.message);
	}

	/**
	 * Creates a TelteriaAuthError from an error code as a string. Useful for translating an error message from the server back into a TelteriaAuthError instance.
	 *
	 * @param status
	 *            Status or error code.
	 * @return A new TelteriaAuthError based on the given status.
	 */
	public static TelteriaAuthError fromStatus(String status) {
		return fromStatus(status, null);
	}

	/**
	 * Creates a TelteriaAuthError from an error code as a string, and a description. Useful for when a TelteriaAuthError needs to be created with a code that differs from the message.
	 *
	 * @param status
	 *            Status or error code.
	 * @param message
	 *            A message for the TelteriaAuthError.
	 * @return A new TelteriaAuthError based on the given status.
	 */
	public static TelteriaAuthError fromStatus(String status, String message) {
		return fromStatus(status, message, null);
	}

	/**
	 * Creates a TelteriaAuthError from an error code as a string, message, and details. Useful for when a TelteriaAuthError needs to be created with a code that differs from the message and carries additional details.
	 *
	 * @param status
	 *            Status or error code.
	 * @param message
	 *            A message for the TelteriaAuthError.
	 * @param details
	 *            Details for the TelteriaAuthError.
	 * @return A new TelteriaAuthError based on the given status.
	 */
	public static TelteriaAuthError fromStatus(String status, String message, String details) {
		// The status must not be null, since toLowerCase would throw a NullPointerException.
		// Matching ignores case, so "PERMISSION_DENIED" and "permission_denied" both give -3.
		Integer code = errorCodes.get(status.toLowerCase());
		// Any status missing from errorCodes becomes -999, for example "route not found". Such a
		// status gets the generic unknown reason unless a message is passed.
		if (code == null) {
			code = -999;
		}
		// An explicit message always wins over the table text, even when the status was unknown.
		// For example, fromStatus("invalid_email", "bad") has code -17 and message "bad".
		String reason = message == null ? errorReasons.get(code) : message;
		return new TelteriaAuthError(code, reason, details);
	}

	/**
	 * Creates a TelteriaAuthError from an exception.
	 *
	 * @param e
	 *            A exception
	 * @return A new TelteriaAuthError.
	 */
	public static TelteriaAuthError fromException(Throwable e) {
		// The message embeds the throwable's full printed stack trace, so it can be many lines
		// long. The throwable must not be null.
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		String message = errorReasons.get(-11) + writer.toString();
		return new TelteriaAuthError(-11, message);
	}

	public TelteriaAuthError(int code, String message) {
		this(code, message, null);
	}

	public TelteriaAuthError(int code, String message, String details) {
		this.code = code;
		this.message = message;
		// Null details are stored as "" so getDetails and toString never return or print null for
		// them.
		this.details = details == null ? "" : details;
	}
}
