package com.ralrilix.se_v2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import app.data.CryptoUtil;

import com.ralrilix.se_v2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its search and playlist state in static fields, so every request shares one state and the
 * last response written wins.
 */
public class HttpGiveMeTheSongListService extends Service {

    static {
        new Handler();
    }

    private CryptoUtil helper;

    public static Integer[] shuffleOrder;
    public static String firstSongId;
    public static String firstArtist;
    public static String playlist;
    public static int retryCount;
    /**
     * With retryCount starting at 0 and incremented before each search, the check `retryCount <=
     * maxRetries` allows a first try plus up to three retries.
     */
    public static int maxRetries = 3;

    /**
     * Set false in onCreate and true in onDestroy; once set true, maybeRetry stops sending further
     * searches.
     */
    public static boolean stopped;


    public static String responseBody;
    public static OkHttpClient httpClient;

    public static String separator;
    public static String authHeaderName;
    public static String artistSuffix, baseUrl, pathPrefix, pathMiddle, pathSuffix, startMarker, endMarker, idKey, artistKey, searchBaseUrl, searchPath, listKey;

    /**
     * Called after network failures and empty search replies; each call that passes sends one
     * more search, which raises retryCount again.
     */
    public static void maybeRetry() {
        if(retryCount <= maxRetries && stopped == false) {
            requestSearch();
        }
    }

    /* Extract the separate values into a single string */
    public static void extractSongList() {
        playlist = "";
        int index = 0;

        //This string was delivered as individual values that must be concatenated after they are extracted
        //We don't know how many, so we loop and implement a safety escape so we can't loop forever
        for(int i = 0; i <= 100; i++) {
            String artist = "";
            if(responseBody.contains(startMarker)) { //Keep going until nothing left
                // Only used to check that a quoted marker is present at all; the value itself is
                // taken from the last match.
                index = responseBody.indexOf("\"" + startMarker + "\":\"");
                if(index != -1) { //Find the index of first found marker

                    int tmpStart = -1;
                    int lastIndex = responseBody.lastIndexOf(endMarker);

                    if(lastIndex != -1) { //Handle possible garbage at the end of the list with no delimiter
                        int startOfLast = responseBody.substring(0, lastIndex).lastIndexOf("\"" + startMarker
                                + "\":\"");   //Find start of the value from start to last end marker
                        tmpStart = startOfLast;

                        if (tmpStart != -1) { //Might not be any more

                            // The offset 6 assumes the opening marker plus quotes, colon and quote
                            // is six characters long, so the value begins right after it.
                            String extracted = responseBody.substring(tmpStart + 6, lastIndex);    //Extract the text after the opening marker up to the end marker
                            int extractedEndIndex = extracted.indexOf("\"");   //Find quote indicating ending
                            if (extractedEndIndex != -1) {
                                artist = extracted.substring(0, extractedEndIndex);   //Get artist name without garbage
                            }
                        }
                    }
                    // When no marker precedes the last end marker, tmpStart stays -1 and the
                    // body is cleared, which ends the scan.
                    responseBody = tmpStart != -1 ? responseBody.substring(0, tmpStart) : "";    //Cut the response body at the last found instance
                    // playlist is set from the "" literal and only ever replaced by text that
                    // holds an artist, so comparing its reference tells whether it was replaced.
                    if(playlist != "" && !artist.isEmpty()) {    //Append artist to the playlist with a separator
                        playlist = playlist + separator + artist;
                    }
                    else if(!artist.isEmpty()) { //Handle possibility of first one also being empty
                        playlist = artist;
                    }
                }
                else { //None found
                    if(i == 100) {  //Loop limit reached, fallback mode
                        // split takes the separator as a regular expression, so a separator
                        // containing regex characters splits differently from a plain match.
                        List<String> songList = Arrays.asList(playlist.split(separator));     //Split the playlist back into individual songs

                        shuffleIndices(songList.size());    //Shuffle the array

                        for (int j = 0; j < songList.size(); j++) {
                            if(j == 0) {
                                playlist = songList.get(shuffleOrder[j]);   //Put the first item in the playlist
                            }
                            else {
                                playlist = playlist + separator + songList.get(shuffleOrder[j]);
                            }
                        }
                    }
                    else if(playlist != ""){    //Shuffle what was collected
                        List<String> songList = Arrays.asList(playlist.split(separator));
                        shuffleIndices(songList.size());

                        for(int j = 0; j < songList.size(); j++) {
                            if(j == 0) {
                                playlist = songList.get(shuffleOrder[j]);
                            }
                            else {
                                playlist = playlist + separator + songList.get(shuffleOrder[j]);
                            }
                        }
                    }
                    break;
                }
            }
            else if(i == 100){  //Fallback mode if responseBody doesn't contain anything relevant after 100 iterations
                List<String> songList = Arrays.asList(playlist.split(separator));
                shuffleIndices(songList.size());

                for(int j = 0; j < songList.size(); j++) {
                    if(j == 0) {
                        playlist = songList.get(shuffleOrder[j]);
                    }
                    else {
                        playlist = playlist + separator + songList.get(shuffleOrder[j]);
                    }
                }
            }
            else if(playlist != ""){    //If responseBody has no more markers and there's a playlist
                List<String> songList = Arrays.asList(playlist.split(separator));
                shuffleIndices(songList.size());

                for(int j = 0; j < songList.size(); j++) {
                    if(j == 0) {
                        playlist = songList.get(shuffleOrder[j]);
                    }
                    else {
                        playlist = playlist + separator + songList.get(shuffleOrder[j]);
                    }
                }
                break;
            }
            else {
                break;
            }
        }
    }

    /* Get the song list for the chosen track */
    public static void requestSongList() {
        responseBody = "";

        Request request = new Request.Builder()
                .url(baseUrl + firstSongId + pathPrefix + pathMiddle + pathSuffix)
                .addHeader(authHeaderName, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag)
                .build();

        httpClient
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        maybeRetry();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        responseBody = response.body().string();

                        //Parse the delimiter-separated values
                        extractSongList();
                    }
                });
    }

    /**
     * Parses the search response, picks a random entry and requests that entry's song list. The
     * chosen entry's id is stored in firstSongId and used in the next URL.
     */
    public static void parseSongJson(String response) {

        //Parse response message
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> songIds = new ArrayList<String>();
        ArrayList<String> artists = new ArrayList<String>();
        try {
            JSONObject data = new JSONObject(response);

            //Fetch the entries
            JSONArray arr = data.getJSONArray(listKey);

            for(int i = 0; i<arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                try {
                    String songId = obj.getString(idKey);
                    String artist = obj.getString(artistKey);
                    // Entries that lack an id or artist are skipped; the others are appended,
                    // each id keeping the entry's index in the array.
                    ids.add(String.valueOf(i));
                    songIds.add(songId);
                    artists.add(artist);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException ignored) {
        }

        // An empty or unparsable response leaves the lists empty; it counts as a failed search.
        if (ids.isEmpty()) {
            maybeRetry();
            return;
        }
        shuffleIndices(ids.size());

        firstSongId = songIds.get(shuffleOrder[0]);
        firstArtist = artists.get(shuffleOrder[0]) + artistSuffix;

        requestSongList();
    }

    /**
     * Fills shuffleOrder with a random order of 0 to range-1, each used once. For example, range 3
     * could give [2, 0, 1]. Draws are repeated until one is new, so the last slots can take many
     * draws for large ranges.
     */
    public static void shuffleIndices(int range) {
        shuffleOrder = new Integer[range];

        //Fill range of randoms, check for collisions and place in shuffleOrder
        HashSet<Integer> drawn = new HashSet<Integer>(range);

        int j;
        for(int i = 0; i < range; i++){
            do{
                j = (int)(Math.random() * range);
            }
            while(!drawn.add(j));
            shuffleOrder[i] = j;
        }
    }

    /* Download the track list and pick a random track */
    public static void requestSearch() {
        responseBody = "";

        // Counted before the request goes out, so the first search makes retryCount 1.
        retryCount++;

        Request request = new Request.Builder()
                .url(searchBaseUrl + searchPath)
                .addHeader(authHeaderName, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag)
                .build();

        httpClient
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        maybeRetry();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        responseBody = response.body().string();
                        parseSongJson(responseBody);
                    }
                });
    }

    public HttpGiveMeTheSongListService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resets the shared retry state each time the service is created, because the static
        // fields outlive earlier instances.
        retryCount = 0;
        stopped = false;

        helper = new CryptoUtil(this);

        separator = CryptoUtil.decrypt(getString(R.string.strHcsMk));
        authHeaderName = CryptoUtil.decrypt(getString(R.string.strHcsEk));
        baseUrl = CryptoUtil.decrypt(getString(R.string.strKKboxY));
        pathPrefix = CryptoUtil.decrypt(getString(R.string.strHcsIk));
        pathMiddle = CryptoUtil.decrypt(getString(R.string.strHcsCk));
        pathSuffix = CryptoUtil.decrypt(getString(R.string.strHcsDk));
        startMarker = CryptoUtil.decrypt(getString(R.string.strHcsKk));
        endMarker = CryptoUtil.decrypt(getString(R.string.strMediumWordZhBk));
        idKey = CryptoUtil.decrypt(getString(R.string.strKKboxAG));
        artistKey = CryptoUtil.decrypt(getString(R.string.strHgmtslsA));
        artistSuffix = CryptoUtil.decrypt(getString(R.string.strHgmtslsB));
        searchBaseUrl = CryptoUtil.decrypt(getString(R.string.strHgmtslsC));
        searchPath = CryptoUtil.decrypt(getString(R.string.strHgmtslsD));
        listKey = CryptoUtil.decrypt(getString(R.string.strHgmtslsE));

        //HTTP-related
        httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .build();

        // Starts the search, parse and song-list chain as soon as the service is created; each
        // step runs from the previous step's callback on OkHttp's threads.
        requestSearch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
        stopSelf();
    }
}
