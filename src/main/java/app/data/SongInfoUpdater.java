/*
 * Downloads song information for the user in the static userId field and stores it through
 * SongInfoUpdateDao. Construction reads form field names, the URL, a licence code and five JSON
 * key names from string resources passed through CryptoUtil.decrypt. If userId is non-empty, it
 * then starts a background thread running fetchSongInfos. That method posts the form and hands the
 * response body to storeSongs, which replaces the stored rows with the usable elements of a JSON
 * array. Nothing is returned to the caller; results reach only the database.
 */
package app.data;

import android.content.Context;
import android.text.TextUtils;

import com.ralrilix.se_v2.R;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongInfoUpdater {
    private Context context;
    private SongInfoUpdateDao store;
    /**
     * Must be set before construction; when it is null or empty, no request is made.
     */
    public static String userId;
    private String separator;//分割符号

    private String[] formKeys;
    private String licenseCode = "";//授权号(授權碼)
    /**
     * urlParts[0] is the endpoint URL, and urlParts[1] is the form field that carries userId.
     */
    private String[] urlParts;

    /**
     * These five fields hold the member names read from each array element in storeSongs; the
     * constructor sets all of them.
     */
    private String titleKey = "";
    private String artistKey = "";
    private String albumKey = "";
    private String tagKey = "";
    private String extraKey = "";

    private CryptoUtil helper;

    public SongInfoUpdater(Context ctx) {
        context = ctx;
        helper = new CryptoUtil(ctx);

        separator = CryptoUtil.decrypt(ctx.getString(R.string.strCanner));//分割符号

        formKeys = CryptoUtil.decrypt(ctx.getString(R.string.strWcList_P)).split(separator);
        licenseCode = CryptoUtil.decrypt(ctx.getString(R.string.strBtDevicesLicenseC));

        CryptoUtil.decrypt(ctx.getString(R.string.strWCCK_F)).split(separator);
        urlParts = CryptoUtil.decrypt(ctx.getString(R.string.strWcSongIU)).split(separator);

        CryptoUtil.decrypt(ctx.getString(R.string.strMA_P));
        CryptoUtil.decrypt(ctx.getString(R.string.strMA_H));

        //更新接口欄位
        titleKey = CryptoUtil.decrypt(ctx.getString(R.string.strWcSongIuA));
        artistKey = CryptoUtil.decrypt(ctx.getString(R.string.strWcSongIuB));
        albumKey = CryptoUtil.decrypt(ctx.getString(R.string.strWcSongIuC));
        tagKey = CryptoUtil.decrypt(ctx.getString(R.string.strWcSongIuD));
        extraKey = CryptoUtil.decrypt(ctx.getString(R.string.strWcSongIuE));

        // 執行緒工作項目
        Runnable fetchTask = new Runnable() {
            public void run() {
                fetchSongInfos();
            }
        };

        // The thread is started as the constructor's last step, so every field above is set before
        // it runs. The constructor returns before any data is stored.
        if (userId != null && !TextUtils.isEmpty(userId)) {
            Thread singleThread = new Thread(fetchTask);
            singleThread.start();
        }
    }

    /**
     * 存入歌曲
     */
    private void storeSongs(String json) {
        store = new SongInfoUpdateDao(context);

        try {
            JSONArray songs = new JSONArray(json);

            // Old rows are cleared only when the array has at least one element. An empty array
            // skips clearAll and passes store.maxPid() to store.updateTimestamp instead.
            if (songs.length() > 0) {
                store.clearAll();

                for (int i = 0; i < songs.length(); i++) {
                    JSONObject song = songs.getJSONObject(i);

                    try {
                        String songTrackName = song.getString(titleKey);
                        String songArtistName = song.getString(artistKey);
                        String albumName = song.getString(albumKey);
                        String txtTag = song.getString(tagKey);
                        String txtExtra = song.getString(extraKey);
                        // pid follows the element's position in the array, not the count of stored
                        // rows. If element 1 of three is skipped, the stored pids are 1 and 3.
                        int pid = i + 1;

                        // albumName may be empty, but the other four values must be non-empty. An
                        // element missing any key throws JSONException and is skipped on its own.
                        if (!TextUtils.isEmpty(songTrackName) && !TextUtils.isEmpty(songArtistName) && !TextUtils.isEmpty(txtTag) && !TextUtils.isEmpty(txtExtra)) {
                            SongInfo songInfo = new SongInfo(pid, songTrackName, songArtistName, albumName, txtTag, txtExtra, new Date().getTime(), "");
                            store.insertSongInfo(songInfo);
                        }
                    } catch (JSONException error) {
                        continue;
                    }

                }
            } else {
                try {
                    store.updateTimestamp(store.maxPid());
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
            // A body that is not a JSON array ends up here before clearAll, so the existing rows
            // stay untouched.
            e.printStackTrace();
        }
    }

    /**
     * 取得所有歌曲資訊
     */
    private void fetchSongInfos() {
        OkHttpClient client;

        try {
            // Connect and read timeouts of 7000 ms each; this call runs on the background thread,
            // not the caller's.
            client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(7000, TimeUnit.MILLISECONDS)
                    .readTimeout(7000, TimeUnit.MILLISECONDS)
                    .build();

            // Reads formKeys indexes 0 to 4, 6 and 7, as ServerVerifier does. A shorter array
            // throws here, and the outer catch drops the request without a trace.
            FormBody body = new FormBody.Builder()
                    .add(formKeys[0], formKeys[1])
                    .add(formKeys[2], formKeys[3])
                    .add(formKeys[4], licenseCode)
                    .add(formKeys[6], formKeys[7])
                    .add(urlParts[1], userId)
                    .build();

            Request request = new Request.Builder()
                    .url(urlParts[0])
                    .post(body)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // The body is read whatever the HTTP status, so an error body is passed on as
                // well.
                String responseData = response.body().string();

                try {
                    // A body that does not parse as a JSON object, such as a JSON array, throws
                    // here and reaches storeSongs unchanged.
                    JSONObject json = new JSONObject(responseData);
                    responseData = json.toString();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                storeSongs(responseData);
            } catch (IOException e) {

            }
        } catch (Exception e) {
        }
    }
}
