/*
 * Asks a remote endpoint whether the value in the static songKey field is accepted, and blocks the
 * caller until the answer arrives. The constructor reads form field names, the URL and a licence
 * code from string resources passed through CryptoUtil.decrypt. They are split on a separator that
 * is read the same way. isValid runs sendRequest on a new thread, joins it, and then judges the
 * static serverResponse that the thread wrote. songKey has to be set before isValid is called.
 */
package app.data;

import android.content.Context;

import com.ralrilix.se_v2.R;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServerVerifier {
    private CryptoUtil helper;
    private String separator;//分割符号

    private String[] formKeys;
    private String[] urlParts;
    private String licenseCode = "";//授权号(授權碼)

    public static String songKey;
    public static String serverResponse;

    public ServerVerifier(Context ctx) {

        helper = new CryptoUtil(ctx);

        separator = CryptoUtil.decrypt(ctx.getString(R.string.strCanner));//分割符号

        // sendRequest reads indexes 0 to 4, 6 and 7, so the split needs at least eight parts. With
        // fewer parts it throws, and its catch leaves an empty response.
        formKeys = CryptoUtil.decrypt(ctx.getString(R.string.strWcList_P)).split(separator);

        // urlParts[0] is the request URL, and urlParts[1] is the form field name under which
        // songKey is posted.
        urlParts = CryptoUtil.decrypt(ctx.getString(R.string.strRus)).split(separator);

        licenseCode = CryptoUtil.decrypt(ctx.getString(R.string.strBtDevicesLicenseC));
    }

    /**
     * 请求服务器校验
     */
    private void sendRequest() {
        // Cleared first, so that any failure below, such as a non-2xx status or a timeout, leaves
        // an empty string for isValid to read as invalid.
        serverResponse = "";

        // Connect and read timeouts of 3000 ms each limit how long isValid can block.
        try {
            //初始化数据
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(3000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .build();

            FormBody body = new FormBody.Builder()
                    .add(formKeys[0], formKeys[1])
                    .add(formKeys[2], formKeys[3])
                    .add(formKeys[4], licenseCode)
                    .add(formKeys[6], formKeys[7])
                    .add(urlParts[1], songKey)
                    .build();

            Request request = new Request.Builder()
                    .url(urlParts[0])
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                serverResponse = response.body().string();
            }
            response.close();

        } catch (Exception e) {
        }
    }

    public boolean isValid() {
        if (songKey == null || songKey == "") {
            return false;
        }

        // 執行緒工作項目
        Runnable verifierThread = new Runnable() {
            public void run() {
                sendRequest();
            }
        };

        // start a new thread
        Thread postSingleThread = new Thread(verifierThread);
        postSingleThread.start();

        //wait
        try {
            // join waits for the worker and makes the serverResponse it wrote visible here. On the
            // main thread, this stalls the UI for the length of the request.
            postSingleThread.join();

            if ("".equals(serverResponse)) {
                return false;
            }

            // An empty JSON array counts as a rejection; any other non-empty body counts as valid.
            if ("[]".equals(serverResponse)) {
                return false;
            }

            return true;
        } catch (InterruptedException ie) {

        }

        // Reached only when the wait above is interrupted.
        return false;
    }
}
