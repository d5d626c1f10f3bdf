package com.cysavo.smeeth.base;

import android.widget.Toast;

import com.cysavo.smeeth.R;

/**
 * Shows an error code as a toast, with the text ApiErrorDialogFragment gives the same code, for
 * screens that have no FragmentManager at hand: 10 to 99 are local failures, 100 to 999 HTTP
 * status classes; any other code (a server code) gets the default text.
 */
public class ErrorToast {

    private final String errorCode;

    public ErrorToast(String errorCode) {
        this.errorCode = errorCode == null ? "" : errorCode;
    }

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public void show(int duration) {
        String text = HLApplication.getInstance().getString(messageOf(errorCode));
        Toast.makeText(HLApplication.getInstance(), errorCode + " " + text, duration).show();
    }

    static int messageOf(String errorCode) {
        int number;
        try {
            number = Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            return errorCode.isEmpty() ? R.string.emptyErrorNumber_ShowText : R.string.returnDefault_ShowText;
        }
        if (400 <= number && number <= 499) {
            return R.string.httpStatusCode4XX_ShowText;
        }
        if (500 <= number && number <= 599) {
            return R.string.httpStatusCode5XX_ShowText;
        }
        switch (number) {
            case 10:  // 手機未開啟網路
                return R.string.phoneNotOpenHttp_ShowText;
            case 11:  // 網路故障
                return R.string.socketFailure_ShowText;
            case 12:  // 請求URL失敗
                return R.string.postUrlFailure_ShowText;
            case 13:  // 手機開啟代理
                return R.string.phoneOpenProxy_ShowText;
            case 14:  // 請求Json資料失敗
                return R.string.postJsonFailure_ShowText;
            case 15:  // 無法解析回傳Json資料
                return R.string.returnJsonFailure_ShowText;
            case 16:  // 非同步任務失敗
                return R.string.androidAsyncFailure_ShowText;
            case 17:  // 發生未知例外
                return R.string.exceptionFailure_ShowText;
            case 18:
                return R.string.facebookLoginFailure_ShowText;
            case 19:
                return R.string.facebookLoginJsonFailure_ShowText;
            case 20:
                return R.string.facebookLoginExceptionFailure_ShowText;
            case 21:
                return R.string.facebookLoginIsSuccessFailure_ShowText;
            case 22:
                return R.string.googleLoginFailure_ShowText;
            case 24:
                return R.string.payStoreUrlFailure_ShowText;
            case 25:
                return R.string.unableToGetApplicationVersionNumber_ShowText;
            case 26:
                return R.string.facebookIdIsNull_ShowText;
            default:
                return R.string.returnDefault_ShowText;
        }
    }
}
