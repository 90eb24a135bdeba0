/*
 * Turns a music request held in the static searchQuery into track, album or playlist ids and
 * reports them to the rest of the app. onCreate decrypts its word lists, URL parts and JSON keys
 * from string resources with CryptoUtil, rewrites the query, and starts a chain of steps. The
 * chain runs through navigation words, the personal playlist in ControlKK.playerExtras, keyword
 * rules, keyword-mapped playlist searches, popular listings, artist and title splitting, and plain
 * track search. Each network step enqueues an OkHttp request whose callback calls the next step,
 * so the steps pass their values through shared instance fields and run one after another on
 * OkHttp's callback threads. Most paths end in a finish method that builds resultLine, hands it to
 * ConfigLoader, sets MainActivity's state statics and stops the service; onDestroy then passes the
 * query as first received to SongFetcher.
 */
package com.ralrilix.se_v2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import app.data.ConfigLoader;
import app.data.CryptoUtil;
import app.data.PayFunctionDao;
import app.data.SongFetcher;
import app.data.SongInfoUpdateDao;

import com.ralrilix.se_v2.R;
import com.ralrilix.se_v2.activitys.MainActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
 * Runs one search per start, and the whole search begins in onCreate. The query must therefore
 * already be in searchQuery when the service is created. onBind throws, so the service can be
 * started but not bound.
 */
public class HttpClientServiceK extends Service {
    /**
     * Set by tryKeywordRules when a short query contains one keywordRules entry. onCreate clears
     * it at the start of each run, and finishServiceWithType sends state "14" while it is set.
     */
    public static boolean electronicMatchFlag;
    /**
     * Set by tryFirstKeywordRule for the two-word keywordRulesB rule. onCreate clears it, and
     * finishServiceWithType sends state "15" when electronicMatchFlag is not set as well.
     */
    public static boolean secondaryMatchFlag;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean serviceRunning;
    /**
     * Input and working copy at once. Callers put the request here before starting the service,
     * and many steps rewrite it in place. onCreate keeps the first value in initialQuery so
     * onDestroy can pass it on unchanged.
     */
    public static String searchQuery = "";
    /**
     * Static because toUnicodeEscape and escapeNonAlnum are static. It is filled only in onCreate,
     * so those helpers build the intended escapes only after an instance has been created.
     */
    public static String escapePrefix;
    private String titleSeparator;
    private String personalNextPrefix;
    private String errorTitle;
    private String titleSuffixMarker;
    private String personalPreviousPrefix;
    private OkHttpClient httpClient;
    private String excludedTitle;
    /**
     * Becomes 2 once a personal playlist entry is chosen; matchFromPlaylist and
     * matchFromPlaylistFallback set it to -1 before they try. finishWithResult reports resultType
     * 7 only when it is 2 and ControlKK.pendingSong is set.
     */
    private int matchType;
    /**
     * Digit-word form of the query written by convertDigitsToCaps. The plain search of
     * dispatchRequest(0) sends it instead of searchQuery whenever it is not empty. That is why
     * fetchTrackSearch clears it after its own matching.
     */
    private String cachedEscapedQuery;
    /**
     * Track id, album id and owner id, at 0, 1 and 2, of the first partial title match found by
     * pickSongFromJson.
     */
    private ArrayList<String> primaryCandidates;
    private String popularKeyB;
    private String collectedSongIds;
    private String capsToNumberQuery;
    /**
     * Same layout for the second partial title match. pickBestResult falls back to it when the
     * chosen track equals the previous pick and no second exact match exists.
     */
    private ArrayList<String> secondaryCandidates;
    private String popularKeyD;
    private String artistSearchResponse;
    /**
     * Triple of the current best exact title match. pickBestResult reads it before the partial
     * lists.
     */
    private ArrayList<String> bestCandidates;
    private String popularKeyDa;
    /**
     * Index of the popularKeyLZhList word that equals the query. onCreate sets it to -1 before the
     * chain starts, because the field default of 0 would read as a match of entry 0.
     */
    private int matchedKeywordIndex;
    /**
     * Second exact title match, kept as the alternative when the best one equals the previous
     * pick.
     */
    private ArrayList<String> tieCandidates;
    private String popularKeyDb;
    private String albumSearchResponse;
    private String albumPartialId;
    private String popularKeyE;
    private String trackSearchResponse;
    private String albumPartialIdB;
    private String popularKeyF;
    /**
     * Name of the matched track. fetchTrackSearch compares its length with albumMatchedName to
     * choose between the plain search and the title search.
     */
    private String trackMatchedName;
    private String referenceName;
    private String albumExactId;
    private String popularKeyG;
    private String albumMatchedName;
    private String albumExactIdB;
    private String popularKeyH;
    private String idUrlBase;
    /**
     * Picks the branch of dispatchRequest(0). True sends titleQuery as a track search and matches
     * artist and title together. False sends the whole query as a plain track search.
     */
    private boolean isExactMatch;
    private ArrayList<String> albumPartialIds;
    private String popularKeyI;
    private String idUrlSuffix;
    private ArrayList<String> albumPartialIdsB;
    private String popularKeyJ;
    private String lastIndexMarker;
    private ArrayList<String> albumExactIds;
    private String popularKeyK;
    private String artistSearchKeyB;
    private ArrayList<String> albumExactIdsB;
    private String popularKeyL;
    private String artistSearchKey;
    private String usnReplacement;
    private String popularKeyO;
    private String prefixListA;
    private String separatorWord;
    private String wordSwapFrom;
    private String popularKeyP;
    private String replacementA;
    private String endMarker;
    private String wordSwapTo;
    private String popularKeyQ;
    private String artistOverride;
    private String fixArtist;
    private String[] singerPrefixes;
    private String popularKeyR;
    private String allSongsKeywords;
    private String fixTitle;
    private String[] singerSuffixes;
    private String popularKeyRa;
    private String replacementB;
    private String fixedTitle;
    private String[] singerFilterList;
    private String popularKeyS;
    private String titleFixesA;
    private String trailingWordsZh;
    private String[] singerFilterListB;
    private String popularKeyT;
    private String titleFixReplacementA;
    private String leadingWordsEn;
    private String newReleaseKeywords;
    private String popularKeyU;
    private String titleFixesB;
    private CryptoUtil helper;
    private String songUrlPrefix;
    private String popularKeyVa;
    private String titleFixReplacementB;
    private String newReleaseC;
    private String popularKeyX;
    private String titleFixesC;
    private String releaseDatePattern;
    private String popularKeyXa;
    private String titleFixReplacementC;
    private String releasesKey;
    private String popularKeyY;
    private String titleFixesD;
    private String initialQuery;
    private String releaseIdKey;
    private String popularKeyZ;
    private String titleFixReplacementD;
    private String releaseTerritoriesKey;
    private String titleKey;
    private String titleFixesE;
    private PayFunctionDao keywordStore;
    private String releaseDateKey;
    private int filterMode;
    private String titleFixReplacementE;
    private String[] keywordRules;
    private String[] trailingSuffixes;
    /**
     * Playlist name chosen by classifySong. A non-empty value starts the popular listing request,
     * and every finish method except finishWithNavigation and finishWithError appends it to
     * resultLine.
     */
    private String resolvedName;
    private String titleFixesF;
    private String[] keywordRulesB;
    private String artistLookupResponse;
    private String popularResponse;
    private String titleFixReplacementF;
    private SongInfoUpdateDao settingsStore;
    /**
     * Set only by normalizeQuery(0), when a trailing suffix was cut off and text remains.
     * searchWithFallback uses it to choose the artist lookup over fetchRawPlaylist. onCreate
     * clears it before normalizeQuery runs.
     */
    private boolean searchGuard;
    private String presetSongList;
    private String popularKeyLZh;
    private String extraStyleKeywords;
    private String playlistType;
    private String defaultListKeys;
    private String wccKeyA;
    /**
     * True when the query contains a noMatchKeyword entry. It turns off the style lists E, F, G,
     * H, O and P in classifySong but not the exact-equality lists.
     */
    private boolean styleMismatch;
    private String typeParam;
    private String wccKeyG;
    private String noMatchKeyword;
    private String[] popularKeyLZhList;
    private String tracksKey;
    private String typeMarkerKey;
    /**
     * Lowercase words that must all appear in one playlist title for matchSongByKeywords to accept
     * that playlist.
     */
    private String[] matchedKeys;
    private String playlistId;
    private String itemsKey;
    private String typeMarkerValue;
    private String[] searchKeysList;
    private String playlistResponse;
    private String itemIdKey;
    private String requestSuffixA;
    private String[] processedKeys;
    private String kKeyP;
    private String itemNameKey;
    private String requestSuffixB;
    private String[] splitKeysList;
    private String typeParamB;
    private String albumKey;
    private String artistPageResponse;
    private String[] sectionKeys;
    private String trackType;
    private String artistKey;
    private String territoriesKey;
    private String[] altKeys;
    private String playlistKeys;
    private String hcsKeyI;
    private String nextKeysZh;
    private String[] navKeys;
    private String hcsKeyJ;
    private String nextKeysEn;
    private String baseUrl;
    private String albumsKey;
    private String prevKeysZh;
    private String allKeywords;
    private String territoryParam;
    private String partialTrackId;
    private String prevKeysEn;
    private String territoryCode;
    private String partialTrackIdB;
    private String nextLabel;
    private String serviceTag;
    private String userAgentKey;
    private String exactTrackId;
    private String prevLabel;
    private String resultLine;
    private String playlistUrlBase;
    private String exactTrackIdB;
    /**
     * Set to 1 when handleNavigationCommand matched a next or previous word. Only 0 lets the
     * playlist matching run.
     */
    private int navMatched;
    private String searchUrlBase;
    private String urlTail;
    private String exactTrackDate;
    private String playlistDelimKeys;
    private String playlistsKey;
    private String idFieldKey;
    private String exactTrackDateB;
    private String playlistKeysB;
    /**
     * Random permutation written by shuffleIndices and read right after each call. Every call
     * replaces it, so no caller can keep it across steps.
     */
    private Integer[] shuffledIndices;
    private String albumFieldKey;
    private String albumReleaseDateKey;
    private String playlistDelim;
    private String kKeyU;
    /**
     * Separator for every decrypted list and every id list built here. onCreate decrypts it first
     * because all later splits need it.
     */
    private String delimiter;
    /**
     * Set by pickBestResult after its first pick. A second pass through the plain search then goes
     * to the album search instead of picking again. collectPagedIds finishes with the picked track
     * instead of splitting the query.
     */
    private boolean candidatePicked = false;
    private String songSearchResponse = "";
    private boolean usePresetArtist = false;
    /**
     * Set once an artist's id page has been requested, so collectAlbumIds does not request it a
     * second time.
     */
    private boolean artistRequested = false;
    /**
     * True when normalizeSongTitle found a searchKeysList word in the query.
     */
    private boolean keywordMapped = false;
    /**
     * Which list in normalizeSongTitle replaced the query: 1 to 4, or 0 when none did.
     * extractSongIdFromResult ignores the type marker when it is not 0.
     */
    private int keywordMapKind = 0;
    /**
     * Reported in resultLine. 1 means playlist ids, 2 ids from an artist or id page, 3 an
     * exact artist and title hit, 4 a picked track, 6 album and collected ids together, 7 a
     * personal playlist entry. It stays 0 when no step sets it.
     */
    private int resultType = 0;
    /**
     * Escaped form of normalizedQuery. It is computed just before each artist lookup so the
     * responses can be matched in either form.
     */
    private String encodedNormalizedQuery = "";
    /**
     * Query after the mode 0 rewrites of normalizeQuery, or after applyArtistSubstitution. The
     * artist lookups and fetchRawPlaylist send it in place of searchQuery.
     */
    private String normalizedQuery = "";
    private String artistId = "";
    /**
     * Shared buffer for the plain, exact, typed and album searches. dispatchRequest clears it
     * before each request.
     */
    private String searchResponse = "";
    private String playlistPageJson = "";
    /**
     * Id of the picked track. finishWithResult reports it alone when no id list was built.
     * collectAlbumIds, collectArtistSongs and collectPagedResults use it to order or choose their
     * ids.
     */
    private String songId = "";
    /**
     * Ids from the album page read by collectAlbumIds, joined with the delimiter. finishWithResult
     * puts them before collectedSongIds when both exist.
     */
    private String playlistSongIds = "";
    /**
     * Album id that dispatchRequest(1) loads. Several steps clear it before they look for a new
     * one.
     */
    private String collectionId = "";
    /**
     * Escaped artist half of the query, set by splitArtistAndTitle or by the preset path of
     * checkSingerNameMatch. fetchByArtistName and extractArtistAndSong look for it in raw response
     * text.
     */
    private String encodedArtist = "";
    private String encodedTitle = "";
    private String artistQuery = "";
    private String titleQuery = "";

    public HttpClientServiceK() {
        new Handler();
    }

    /**
     * Receives the album-type search in searchResponse. An album whose first name word equals the
     * escaped query sets collectionId, and its page is loaded through dispatchRequest(1).
     * Otherwise the untyped search of searchSongByName runs.
     */
    private void onArtistSearchLoaded() {
        if (findCollectionByName(searchResponse, escapeNonAlnum(searchQuery))) {
            dispatchRequest(1);
        } else {
            searchSongByName();
        }
    }

    /**
     * Maps trigger words to fixed search terms. A query containing any searchKeysList word is
     * marked as mapped. The first of processedKeys, splitKeysList, sectionKeys, altKeys and the
     * popularKeyZ words found in it then replaces the whole query with that list's first entry and
     * records kind 1, 2, 3, 4 or 1. A mapped query with a kind goes to the playlist search of
     * queryWithSuffixStripped. Every other query goes to classifySong.
     */
    private void normalizeSongTitle() {
        keywordMapped = false;
        keywordMapKind = 0;

        for (int i = 0; i <= searchKeysList.length - 1; i++) {
            if (searchQuery.toLowerCase().contains(searchKeysList[i])) {
                keywordMapped = true;
                // Whichever entry matched, entry 1 is replaced by entry 0 through replaceAll. The
                // list therefore needs at least two entries, and regular-expression characters in
                // entry 1 act as a pattern.
                searchQuery = searchQuery.replaceAll(searchKeysList[1], searchKeysList[0]);
                break;
            }
        }

        // The later lists run only for a mapped query, and each one first checks that no earlier
        // list set a kind. The first list with a match wins.
        if (keywordMapped) {
            for (int i = 0; i <= processedKeys.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(processedKeys[i])) {
                    keywordMapKind = 1;
                    searchQuery = processedKeys[0];
                    break;
                }
            }
        }

        if (keywordMapped && keywordMapKind == 0) {
            for (int i = 0; i <= splitKeysList.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(splitKeysList[i])) {
                    keywordMapKind = 2;
                    searchQuery = splitKeysList[0];
                    break;
                }
            }
        }

        if (keywordMapped && keywordMapKind == 0) {
            for (int i = 0; i <= sectionKeys.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(sectionKeys[i])) {
                    keywordMapKind = 3;
                    searchQuery = sectionKeys[0];
                    break;
                }
            }
        }

        if (keywordMapped && keywordMapKind == 0) {
            for (int i = 0; i <= altKeys.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(altKeys[i])) {
                    keywordMapKind = 4;
                    searchQuery = altKeys[0];
                    break;
                }
            }
        }

        if (keywordMapped && keywordMapKind == 0) {
            // These words reuse processedKeys[0] and kind 1, so they give the same result as the
            // processedKeys list.
            String[] keys = popularKeyZ.split(delimiter);
            for (int i = 0; i <= keys.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keys[i])) {
                    keywordMapKind = 1;
                    searchQuery = processedKeys[0];
                    break;
                }
            }
        }

        // A query that matched only searchKeysList keeps its rewritten text but still takes the
        // classifySong path, because its kind stayed 0.
        if (keywordMapped && keywordMapKind != 0) {
            queryWithSuffixStripped();
        } else {
            classifySong();
        }
    }

    /**
     * Sends searchQuery with the territory but no type parameter. It reads the first track item
     * that has a name, album id and artist id into songId, collectionId and artistId. Whether that
     * works or not, the playlist search of queryWithSuffixStripped follows.
     * extractSongIdFromResult later uses these ids when it finds no playlist type marker.
     */
    private void searchSongByName() {
        songSearchResponse = "";
        // Every request here sets the header named userAgentKey to
        // KeepPublikStringService.agentName and versionTag joined by a space. The query is placed
        // into the URL as given, with no encoding added here.
        Request request = new Request.Builder().url(baseUrl + searchQuery + "&" + territoryParam + territoryCode + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Backslashes are removed in two passes: each backslash-quote pair is dropped
                // whole, then every remaining backslash. For the body text a\"b\\c the first pass
                // gives ab\\c and the second gives abc. Most callbacks in this class use this same
                // cleanup before they read the text.
                String body = response.body().string();
                if (body.contains("\\")) {
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    songSearchResponse = cleaned.replace("\\", "");
                } else {
                    songSearchResponse = body;
                }
                // Cleared before parsing so that a failed parse leaves no ids from an earlier
                // step.
                songId = "";
                collectionId = "";
                artistId = "";
                try {
                    JSONArray items = new JSONObject(songSearchResponse).getJSONObject(tracksKey).getJSONArray(itemsKey);
                    // Each lookup may throw, and the first item that passes all of them ends the
                    // loop. An item that fails part way leaves the ids it did read until a later
                    // item overwrites them.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        try {
                            songId = item.getString(itemIdKey);
                            // The name is read only to require it; an item without one is skipped.
                            item.getString(itemNameKey);
                            collectionId = item.getJSONObject(albumKey).getString(itemIdKey);
                            artistId = item.getJSONObject(albumKey).getJSONObject(artistKey).getString(itemIdKey);
                            break;
                        } catch (JSONException e) {
                        }
                    }
                    queryWithSuffixStripped();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure goes on to the same next step, without ids.
                    queryWithSuffixStripped();
                }
            }
        });
    }

    /**
     * Runs the artist lookup on normalizedQuery with the typeParamB/kKeyU type when
     * normalizeQuery(0) set searchGuard. Otherwise fetchRawPlaylist starts its album and track
     * searches.
     */
    private void searchWithFallback() {
        if (searchGuard) {
            artistLookupResponse = "";
            encodedNormalizedQuery = "";
            // Computed before the request so parseSearchResults can look for the escaped form in
            // the response.
            encodedNormalizedQuery = escapeNonAlnum(normalizedQuery.toLowerCase());
            Request request = new Request.Builder().url(baseUrl + normalizedQuery + "&" + typeParamB + kKeyU + "&" + territoryParam + territoryCode + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    finishWithError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    if (body.contains("\\")) {
                        String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                        artistLookupResponse = cleaned.replace("\\", "");
                    } else {
                        artistLookupResponse = body;
                    }
                    parseSearchResults();
                }
            });
        } else {
            fetchRawPlaylist();
        }
    }

    /**
     * Looks for an artist item under hcsKeyI whose name contains normalizedQuery, first as typed
     * and then in escaped form. A quick lowercase text search guards each JSON pass. A hit stores
     * artistId and starts fetchArtistReleases. With no hit, the title search of searchByTitle
     * runs.
     */
    private void parseSearchResults() {
        artistId = "";
        // fetchArtistReleases() clears the field, so the snapshot is kept for the text checks
        String response = this.artistLookupResponse;
        if (response != null && response != "") {
            // The text check ignores case, but the name check below is case-sensitive. A hit in
            // the text therefore does not promise an item match.
            int index = response.toLowerCase().indexOf(normalizedQuery.toLowerCase());
            if (index != -1) {
                try {
                    // Artist items sit under hcsKeyI, then itemsKey. A missing section throws and
                    // skips this pass.
                    JSONArray items = new JSONObject(this.artistLookupResponse).getJSONObject(hcsKeyI).getJSONArray(itemsKey);
                    if (items.length() > 0) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            try {
                                String name = item.getString(itemNameKey);
                                String id = item.getString(itemIdKey);
                                if (name.contains(normalizedQuery)) {
                                    artistId = id;
                                    // The request is asynchronous, so this method goes on to the
                                    // checks below while the releases load.
                                    fetchArtistReleases();
                                    break;
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // Second pass with the escaped form, for responses that hold the name in the form
            // escapeNonAlnum produces.
            if (response.toLowerCase().indexOf(encodedNormalizedQuery.toLowerCase()) != -1) {
                try {
                    JSONArray items = new JSONObject(this.artistLookupResponse).getJSONObject(hcsKeyI).getJSONArray(itemsKey);
                    if (items.length() > 0) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            try {
                                String name = item.getString(itemNameKey);
                                String id = item.getString(itemIdKey);
                                if (name.contains(encodedNormalizedQuery)) {
                                    artistId = id;
                                    fetchArtistReleases();
                                    break;
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // Set by either pass above. fetchArtistReleases then carries the rest of the chain.
            if (artistId != "") {
                return;
            }
        }
        // Reached with an empty response, or when neither pass found an artist.
        searchByTitle();
    }

    /**
     * Requests the releases for artistId. If findLatestRelease finds a release, collectionId is
     * filled and that release is loaded by id. Otherwise the title search takes over.
     */
    private void fetchArtistReleases() {
        // Cleared because this field is reused for the releases response.
        artistLookupResponse = "";
        collectionId = "";
        // The URL joins songUrlPrefix, artistId, newReleaseC and the territory code with no
        // separators added here, so those parts must carry their own.
        Request request = new Request.Builder().url(songUrlPrefix + artistId + newReleaseC + territoryCode).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Used as received, without the backslash strip, because findLatestRelease parses
                // it as JSON.
                artistLookupResponse = response.body().string();
                if (findLatestRelease(artistLookupResponse)) {
                    // Marks the artist as requested, so collectAlbumIds does not start
                    // fetchArtistSongIds after this album loads.
                    artistRequested = true;
                    dispatchRequest(1);
                } else {
                    searchByTitle();
                }
            }
        });
    }

    /**
     * Serves requests for the user's own playlist held in ControlKK.playerExtras. Its text, with
     * delimKeys[0] and delimKeys[1] removed, is split into entries; each entry's id is the part
     * before delimKeys[2], with spaces removed. In order, it tries a name after the
     * personalKeys[1] phrase, then any personal keyword, which picks the first entry. When a
     * position is held, it also tries next and previous words, which move the position and wrap
     * around. A pick finishes the run; otherwise the position is reset and the looser match runs.
     */
    private void matchFromPlaylist() {
        matchType = -1;

        String[] delimKeys = playlistDelimKeys.split(delimiter);
        String[] personalKeys = playlistDelim.split(delimiter);
        String[] songs = ControlKK.playerExtras.toString().replace(delimKeys[0], "").replace(delimKeys[1], "").split(delimiter);

        // Text after this phrase is taken as the wanted entry name and matched against whole
        // entries without regard to case.
        int index = searchQuery.indexOf(personalKeys[1]);
        if (index != -1) {
            String name = searchQuery.substring(index + personalKeys[1].length());
            if (name.length() > 0) {
                for (int i = 0; i <= songs.length - 1; i++) {
                    if (songs[i].toLowerCase().contains(name.toLowerCase())) {
                        KeepPublikStringService.playlistPosition = i;
                        // The id is the entry text before delimKeys[2] with every space removed.
                        // playlistPosition keeps the index for later next and previous requests.
                        ControlKK.pendingSong = songs[i].substring(0, songs[i].indexOf(delimKeys[2])).replace(" ", "");
                        matchType = 2;
                        break;
                    }
                }
            }
        }

        if (matchType != 2) {
            // Any personal keyword picks entry 0. The loop stops at the first keyword found, even
            // when the list is empty and nothing gets picked.
            for (int i = 0; i <= personalKeys.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(personalKeys[i].toLowerCase())) {
                    if (songs.length > 0 && songs[0].length() > 0) {
                        KeepPublikStringService.playlistPosition = 0;
                        ControlKK.pendingSong = songs[0].substring(0, songs[0].indexOf(delimKeys[2])).replace(" ", "");
                        matchType = 2;
                    }
                    break;
                }
            }
        }

        // playlistPosition is a static of KeepPublikStringService, so a position set by an earlier
        // run is still here; -1 means none.
        if (KeepPublikStringService.playlistPosition != -1) {
            String[] nextWords = personalNextPrefix.split(delimiter);
            for (int i = 0; i <= nextWords.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(nextWords[i].toLowerCase())) {
                    // Wraps at the end: with 5 entries, position 4 moves to 0. The previous words
                    // below wrap the other way, from 0 to 4.
                    if (KeepPublikStringService.playlistPosition < songs.length - 1) {
                        KeepPublikStringService.playlistPosition = KeepPublikStringService.playlistPosition + 1;
                    } else {
                        KeepPublikStringService.playlistPosition = 0;
                    }
                    ControlKK.pendingSong = songs[KeepPublikStringService.playlistPosition].substring(0, songs[KeepPublikStringService.playlistPosition].indexOf(delimKeys[2])).replace(" ", "");
                    matchType = 2;
                    break;
                }
            }

            // Runs after the next words, so a query holding both kinds of word moves forward and
            // then back.
            String[] previousWords = personalPreviousPrefix.split(delimiter);
            for (int i = 0; i <= previousWords.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(previousWords[i].toLowerCase())) {
                    if (KeepPublikStringService.playlistPosition > 0) {
                        KeepPublikStringService.playlistPosition = KeepPublikStringService.playlistPosition - 1;
                    } else {
                        KeepPublikStringService.playlistPosition = songs.length - 1;
                    }
                    ControlKK.pendingSong = songs[KeepPublikStringService.playlistPosition].substring(0, songs[KeepPublikStringService.playlistPosition].indexOf(delimKeys[2])).replace(" ", "");
                    matchType = 2;
                    break;
                }
            }
        }

        if (matchType == 2) {
            finishWithResult();
        } else {
            // Set to -1 so that a later next or previous request does not move from an old
            // position.
            KeepPublikStringService.playlistPosition = -1;
            matchFromPlaylistFallback();
        }
    }

    /**
     * Looser matching over the same entries. It takes the first entry whose name, the text after
     * "=", contains the query and is shorter than twice its length. If that fails and the query
     * equals a playlistKeysB entry, a random entry is picked. With an empty playlist, the query is
     * replaced by a random term from a decrypted default list instead. A pick finishes the run;
     * anything else continues with tryKeywordRules.
     */
    private void matchFromPlaylistFallback() {
        matchType = -1;
        String[] delimKeys = playlistDelimKeys.split(delimiter);
        // Same entry list and cleanup as matchFromPlaylist.
        String[] songs = ControlKK.playerExtras.toString().replace(delimKeys[0], "").replace(delimKeys[1], "").split(delimiter);

        for (int i = 0; i <= songs.length - 1; i++) {
            int nameLength = songs[i].substring(songs[i].indexOf("=") + 1).length();
            int queryLength = searchQuery.length();
            // Integer halving gives the length rule: a name of 11 characters halves to 5, so the
            // query needs at least 6 characters. Very short queries therefore cannot match long
            // names.
            if (nameLength / 2 < queryLength && songs[i].substring(songs[i].indexOf("=") + 1).toLowerCase().contains(searchQuery.toLowerCase())) {
                ControlKK.pendingSong = songs[i].substring(0, songs[i].indexOf(delimKeys[2])).replace(" ", "");
                KeepPublikStringService.playlistPosition = i;
                matchType = 2;
                break;
            }
        }

        String[] personalKeys = playlistKeysB.split(delimiter);
        boolean isPersonalCommand = false;
        for (int i = 0; i <= personalKeys.length - 1; i++) {
            // Exact, case-sensitive equality, unlike the contains checks above.
            if (searchQuery.equals(personalKeys[i])) {
                isPersonalCommand = true;
                break;
            }
        }

        // An empty playerExtras still splits into one empty entry, and this check treats that as
        // an empty playlist.
        if (matchType != 2 && isPersonalCommand && !TextUtils.isEmpty(songs[0])) {
            shuffleIndices(songs.length);
            // The first index of a fresh permutation is a uniform random choice among the entries.
            ControlKK.pendingSong = songs[shuffledIndices[0].intValue()].substring(0, songs[shuffledIndices[0].intValue()].indexOf(delimKeys[2])).replace(" ", "");
            KeepPublikStringService.playlistPosition = shuffledIndices[0];
            matchType = 2;
        } else if (matchType != 2 && isPersonalCommand) {
            // With no playlist entries, a random default term becomes the query. The search then
            // continues with that term instead of finishing.
            String[] defaults = (defaultListKeys = CryptoUtil.decrypt(getString(R.string.strZhKkboxDfListKey))).split(delimiter);
            shuffleIndices(defaults.length);
            searchQuery = defaults[shuffledIndices[0].intValue()];
        }

        if (matchType == 2) {
            finishWithResult();
        } else {
            tryKeywordRules();
        }
    }

    /**
     * Searches for searchQuery with the typeParam/playlistType parameters after removing one
     * trailing word.
     * String.replace removes every occurrence of that word, not only the trailing one.
     */
    private void queryWithSuffixStripped() {
        // Only the first trailing word that ends the query is looked at.
        String[] endings = trailingWordsZh.split(delimiter);
        for (int i = 0; i <= endings.length - 1; i++) {
            if (searchQuery.toLowerCase().endsWith(endings[i])) {
                searchQuery = searchQuery.replace(endings[i], "");
                break;
            }
        }

        // The request is typed with typeParam/playlistType and the territory; its response goes to
        // extractSongIdFromResult.
        Request request = new Request.Builder().url(baseUrl + searchQuery + "&" + territoryParam + territoryCode + "&" + typeParam + playlistType + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (body.contains("\\")) {
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    searchResponse = cleaned.replace("\\", "");
                } else {
                    searchResponse = body;
                }
                extractSongIdFromResult();
            }
        });
    }

    /**
     * Picks an id from searchResponse. An item under playlistsKey whose name contains the
     * escaped query wins. Otherwise the id is cut from the raw text: the last id before the
     * typeMarkerKey/typeMarkerValue type marker, or the first id when there is no marker or the
     * query was keyword-mapped. Ends in dispatchRequest(3) for a playlist id, dispatchRequest(1)
     * for a track found earlier, or finishWithResult when nothing usable is found.
     */
    private void extractSongIdFromResult() {
        playlistId = "";
        // The query is escaped before the name search, because titles are lowercased and compared
        // with contains.
        if (!findPlaylistIdByName(searchResponse, escapeNonAlnum(searchQuery))) {
            String response = searchResponse;
            if (response == null || response == "") {
                finishWithResult();
                return;
            }
            // Without a playlistsKey section there is nothing to pick, so the step finishes with
            // the ids held so far.
            int sectionIndex = response.indexOf(playlistsKey);
            if (sectionIndex == -1) {
                finishWithResult();
                return;
            }
            String section = response.substring(sectionIndex);
            int typeIndex;
            // A keyword-mapped query skips the type marker and takes the first id in the section.
            if (keywordMapped && keywordMapKind != 0) {
                typeIndex = -1;
            } else {
                typeIndex = section.indexOf("\"" + typeMarkerKey + "\":\"" + typeMarkerValue + "\"");
            }
            int idIndex;
            if (typeIndex != -1) {
                // Cutting the section at the marker lets lastIndexOf find the id closest before
                // it.
                section = section.substring(0, typeIndex);
                idIndex = section.lastIndexOf("\"" + idFieldKey + "\":\"");
            } else {
                idIndex = section.indexOf("\"" + idFieldKey + "\":\"");
            }
            if (sectionIndex == -1 || idIndex == -1) {
                finishWithResult();
                return;
            }
            int length = section.length();
            // The id is read from a fixed window that starts six characters after the key's start
            // and ends 50 characters after it. For a key at 100 the window covers 106 to 149, and
            // the section must be longer than 150 characters or nothing is read.
            int end = idIndex + 50;
            if (length <= end) {
                finishWithResult();
                return;
            }
            idIndex += 6;
            String value = section.substring(idIndex, end);
            int quoteIndex = value.indexOf("\"");
            // Without a type marker, a track already found by searchSongByName wins over the
            // playlist: its album is loaded and resultType 4 is reported.
            if (typeIndex == -1 && !TextUtils.isEmpty(songId) && !TextUtils.isEmpty(collectionId) && !TextUtils.isEmpty(artistId)) {
                resultType = 4;
                dispatchRequest(1);
                return;
            }
            // The id ends at the first quote inside the window.
            playlistId = value.substring(0, quoteIndex);
        }
        dispatchRequest(3);
    }

    /**
     * Handles the response of the exact artist-and-title search. It finds the artist name in the
     * raw text and takes artistId from the nearest kKeyP key before it. It then looks for an item
     * whose title and artist both match, and for the album id next to the artist. Without an
     * album id, the artist-name search takes over.
     */
    private void extractArtistAndSong() {
        songId = "";
        collectionId = "";

        // For one configured artist and title pair, the escaped title is replaced by a fixed form
        // before matching.
        if (artistQuery.contains(fixArtist) && titleQuery.contains(fixTitle)) {
            encodedTitle = fixedTitle;
        }

        String response = searchResponse;
        if (response != null && response != "") {
            // Tries the escaped artist first, then the artist as typed, both without regard to
            // case.
            int artistIndex = response.toLowerCase().indexOf(encodedArtist.toLowerCase());
            if (artistIndex == -1) {
                artistIndex = response.toLowerCase().indexOf(artistQuery.toLowerCase());
            }

            int keyIndex;
            // An artist name within the first 50 characters is not used to look for the key.
            if (artistIndex != -1 && artistIndex >= 50) {
                keyIndex = response.substring(0, artistIndex).lastIndexOf("\"" + kKeyP + "\":");
            } else {
                keyIndex = -1;
            }

            // If the kKeyP key is more than 100 characters before the name, the next occurrence of
            // the escaped name is tried. nextIndex counts from just after the first occurrence:
            // with the first at 200, a 10-character name and nextIndex 300, the new position is
            // 510.
            if (artistIndex - keyIndex > 100) {
                int nextIndex = response.toLowerCase().substring(encodedArtist.length() + artistIndex).indexOf(encodedArtist.toLowerCase());
                if (nextIndex != -1 && nextIndex >= 50) {
                    artistIndex = encodedArtist.length() + (nextIndex + artistIndex);
                    keyIndex = response.substring(0, artistIndex).lastIndexOf("\"" + kKeyP + "\":");
                }
            }

            if (artistIndex != -1 && keyIndex != -1 && artistIndex - keyIndex < 100) {
                String head = response.substring(0, artistIndex);
                // An artistId that is already set, for example by the preset path, is kept.
                if (artistId == "" || artistId == null) {
                    String section = searchResponse.substring(keyIndex, artistIndex);
                    int idIndex = section.indexOf("\"" + kKeyP + "\":");
                    if (idIndex != -1) {
                        // The id is read from 16 characters past the key's start up to the next
                        // quote.
                        idIndex += 16;
                        String rest = section.substring(idIndex);
                        int quoteIndex = rest.indexOf("\"");
                        if (quoteIndex != -1) {
                            artistId = rest.substring(0, quoteIndex);
                        }
                    }
                }

                // The track scan runs only when endMarker occurs before the artist name.
                int markerIndex = head.lastIndexOf(endMarker);
                if (markerIndex != -1) {
                    head.substring(0, markerIndex);
                    try {
                        // A track whose name contains the title, and whose album artist contains
                        // the artist, each as typed or escaped, becomes songId and
                        // ControlKK.pendingTitle with resultType 3.
                        JSONArray items = new JSONObject(searchResponse).getJSONObject(tracksKey).getJSONArray(itemsKey);
                        if (items.length() > 0) {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                try {
                                    String name = item.getString(itemNameKey);
                                    String id = item.getString(itemIdKey);
                                    String artistName = item.getJSONObject(albumKey).getJSONObject(artistKey).getString(itemNameKey);
                                    item.getJSONObject(albumKey).getJSONObject(artistKey).getString(itemIdKey);
                                    if ((name.contains(titleQuery) || name.contains(encodedTitle))
                                            && (artistName.contains(artistQuery) || artistName.contains(encodedArtist))) {
                                        songId = id;
                                        ControlKK.pendingTitle = id;
                                        resultType = 3;
                                        break;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }

                // The album id is the first id after the last albumFieldKey key before the artist
                // name. Loading starts as soon as it is found.
                int albumKeyIndex = head.lastIndexOf("\"" + albumFieldKey + "\"");
                if (albumKeyIndex != -1) {
                    String section = head.substring(albumKeyIndex);
                    int idIndex = section.indexOf("\"" + idFieldKey + "\":\"");
                    if (idIndex != -1) {
                        idIndex += 6;
                        String rest = section.substring(idIndex);
                        int quoteIndex = rest.indexOf("\"");
                        if (quoteIndex != -1) {
                            collectionId = rest.substring(0, quoteIndex);
                            dispatchRequest(1);
                        }
                    }
                }

                // The album load, once started, is the only request that goes on.
                if (collectionId != "") {
                    return;
                }
            } else if (songId != "" && collectionId != "") {
                return;
            }
        } else if (songId != "" && collectionId != "") {
            return;
        }
        // No album id was found, so the artist-name search of fetchByArtistName runs.
        fetchByArtistName();
    }

    /**
     * A query equal to a popularKeyLZhList word gets the playlist search of dispatchRequest(2).
     * Otherwise, when MainActivity's preset artist and song id are both set, the artist-name
     * search runs for that preset. Without them, searchWithFallback runs.
     */
    private void checkSingerNameMatch() {
        for (int i = 0; i <= popularKeyLZhList.length - 1; i++) {
            // The query is lowercased, so the list entries must be lowercase to match.
            if (searchQuery.toLowerCase().equals(popularKeyLZhList[i])) {
                matchedKeywordIndex = i;
                break;
            }
        }

        // onCreate sets -1, so any other value means the loop above matched.
        if (matchedKeywordIndex != -1) {
            isExactMatch = false;
            dispatchRequest(2);
        } else {
            usePresetArtist = false;
            if (!TextUtils.isEmpty(MainActivity.presetSongId) && !TextUtils.isEmpty(MainActivity.presetArtist)) {
                usePresetArtist = true;
                // MainActivity.presetArtist supplies the artist and MainActivity.presetSongId the
                // track id. usePresetArtist keeps that track id through fetchArtistPage.
                encodedArtist = escapeNonAlnum((artistQuery = MainActivity.presetArtist).toLowerCase());
                songId = MainActivity.presetSongId;
                fetchByArtistName();
            } else {
                searchWithFallback();
            }
        }
    }

    /**
     * Collects playlist track ids from playlistResponse by scanning backward. Each round finds the
     * last endMarker, takes the last id before it, and cuts the text at that id so the next round
     * sees the entry before. Ids therefore come out last to first before they are shuffled. An
     * empty result falls back to splitArtistAndTitle.
     */
    private void collectPagedResults() {
        collectedSongIds = "";
        int round = 0;
        while (round <= 100) {
            // At most 100 ids are read; the rest of a longer page is left.
            if (round < 100 && playlistResponse.contains(idFieldKey)) {
                int firstIndex = playlistResponse.indexOf("\"" + idFieldKey + "\":\"");
                int idIndex = -1;
                if (firstIndex != -1) {
                    // The last endMarker in the remaining text marks the current entry. The id is
                    // the last id key before it, read from six characters past the key up to the
                    // first quote.
                    int markerIndex = playlistResponse.lastIndexOf(endMarker);
                    String id;
                    if (markerIndex != -1) {
                        idIndex = playlistResponse.substring(0, markerIndex).lastIndexOf("\"" + idFieldKey + "\":\"");
                        if (idIndex != -1) {
                            String value = playlistResponse.substring(idIndex + 6, markerIndex);
                            int quoteIndex = value.indexOf("\"");
                            int filterIndex = value.indexOf(popularKeyVa);
                            if (filterMode == 1 ? filterIndex > quoteIndex && filterIndex - quoteIndex < 20
                                    : filterMode == 2 && (filterIndex <= quoteIndex || filterIndex - quoteIndex >= 20)) {
                                quoteIndex = -1;
                            }
                            if (quoteIndex != -1) {
                                id = value.substring(0, quoteIndex);
                            } else {
                                id = "";
                            }
                        } else {
                            id = "";
                        }
                    } else {
                        id = "";
                    }
                    // With no id before a marker left, the text is cleared, which ends the scan.
                    playlistResponse = idIndex != -1 ? playlistResponse.substring(0, idIndex) : "";
                    // An entry whose id could not be read adds nothing. Ids join in the order they
                    // are read, last entry first, until the shuffle.
                    if (collectedSongIds != "" && id != "") {
                        id = collectedSongIds + delimiter + id;
                        collectedSongIds = id;
                    } else if (id != "") {
                        collectedSongIds = id;
                    }
                    round++;
                    continue;
                }
            }
            // After 100 rounds the ids are shuffled without the empty check of the other branch.
            if (round == 100) {
                List<String> list = Arrays.asList(collectedSongIds.split(delimiter));
                shuffleIndices(list.size());
                for (int j = 0; j < list.size(); j++) {
                    collectedSongIds = j == 0 ? list.get(shuffledIndices[j].intValue()) : collectedSongIds + delimiter + list.get(shuffledIndices[j].intValue());
                }
            } else {
                String ids = collectedSongIds;
                // An empty result means the playlist page gave no ids, so the query is split into
                // artist and title instead.
                if (ids == "") {
                    splitArtistAndTitle();
                    return;
                }
                List<String> list = Arrays.asList(ids.split(delimiter));
                shuffleIndices(list.size());
                for (int j = 0; j < list.size(); j++) {
                    collectedSongIds = j == 0 ? list.get(shuffledIndices[j].intValue()) : collectedSongIds + delimiter + list.get(shuffledIndices[j].intValue());
                }
            }
            // Marks playlist ids for the finish step.
            resultType = 1;
            finishWithResult();
            break;
        }
    }

    /**
     * Maps the query to a playlist name and the keywords its title must contain. Mismatch words
     * turn off the style lists, popularKeyZ words add popularKeyY as an extra keyword, and
     * popularKeyX with a popularKeyXa style builds a combined name. The contains lists E, F, G, H,
     * O and P use their entry 1 as the name. The exact lists I, J, K, L and Q use their last
     * entry, S, T and U the matched entry, and R the fixed popularKeyRa. The first list to set
     * resolvedName wins.
     */
    private void classifySong() {
        resolvedName = "";
        styleMismatch = false;
        String[] mismatchWords = noMatchKeyword.split(delimiter);
        for (int i = 0; i <= mismatchWords.length - 1; i++) {
            if (searchQuery.toLowerCase().contains(mismatchWords[i])) {
                styleMismatch = true;
                break;
            }
        }

        // Cleared for each call; both are read again in the callback of the listing request.
        extraStyleKeywords = "";
        matchedKeys = null;
        String[] extraWords = popularKeyZ.split(delimiter);
        for (int i = 0; i <= extraWords.length - 1; i++) {
            if (searchQuery.toLowerCase().contains(extraWords[i])) {
                extraStyleKeywords = escapeNonAlnum(popularKeyY);
                break;
            }
        }

        if (searchQuery.toLowerCase().contains(popularKeyX)) {
            String[] styles = popularKeyXa.split(delimiter);
            for (int i = 0; i <= styles.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(styles[i])) {
                    // popularKeyX and the matched style are joined and escaped to form the name.
                    matchedKeys = (resolvedName = escapeNonAlnum(popularKeyX + styles[i])).split(delimiter);
                    break;
                }
            }
        }

        String[] keysE = popularKeyE.split(delimiter);
        // Each contains list runs only while no name was found and no mismatch word is present.
        // Entry 1 is the name whichever entry matched, so these lists need at least two entries.
        if (resolvedName == "" && !styleMismatch) {
            for (int i = 0; i <= keysE.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keysE[i])) {
                    resolvedName = escapeNonAlnum(keysE[1]);
                    if (!TextUtils.isEmpty(extraStyleKeywords)) {
                        // With an extra style keyword, a title must contain both the name and
                        // popularKeyY.
                        matchedKeys = (resolvedName + delimiter + extraStyleKeywords).split(delimiter);
                        break;
                    }
                    matchedKeys = resolvedName.split(delimiter);
                    break;
                }
            }
        }

        String[] keysF = popularKeyF.split(delimiter);
        if (resolvedName == "" && !styleMismatch) {
            for (int i = 0; i <= keysF.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keysF[i])) {
                    resolvedName = escapeNonAlnum(keysF[1]);
                    if (!TextUtils.isEmpty(extraStyleKeywords)) {
                        matchedKeys = (resolvedName + delimiter + extraStyleKeywords).split(delimiter);
                        break;
                    }
                    matchedKeys = resolvedName.split(delimiter);
                    break;
                }
            }
        }

        String[] keysG = popularKeyG.split(delimiter);
        if (resolvedName == "" && !styleMismatch) {
            for (int i = 0; i <= keysG.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keysG[i])) {
                    resolvedName = escapeNonAlnum(keysG[1]);
                    if (!TextUtils.isEmpty(extraStyleKeywords)) {
                        matchedKeys = (resolvedName + delimiter + extraStyleKeywords).split(delimiter);
                        break;
                    }
                    matchedKeys = resolvedName.split(delimiter);
                    break;
                }
            }
        }

        String[] keysH = popularKeyH.split(delimiter);
        if (resolvedName == "" && !styleMismatch) {
            for (int i = 0; i <= keysH.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keysH[i])) {
                    resolvedName = escapeNonAlnum(keysH[1]);
                    if (!TextUtils.isEmpty(extraStyleKeywords)) {
                        matchedKeys = (resolvedName + delimiter + extraStyleKeywords).split(delimiter);
                        break;
                    }
                    matchedKeys = resolvedName.split(delimiter);
                    break;
                }
            }
        }

        String[] keysO = popularKeyO.split(delimiter);
        if (resolvedName == "" && !styleMismatch) {
            for (int i = 0; i <= keysO.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keysO[i])) {
                    resolvedName = escapeNonAlnum(keysO[1]);
                    if (!TextUtils.isEmpty(extraStyleKeywords)) {
                        matchedKeys = (resolvedName + delimiter + extraStyleKeywords).split(delimiter);
                        break;
                    }
                    matchedKeys = resolvedName.split(delimiter);
                    break;
                }
            }
        }

        String[] keysP = popularKeyP.split(delimiter);
        if (resolvedName == "" && !styleMismatch) {
            for (int i = 0; i <= keysP.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keysP[i])) {
                    resolvedName = escapeNonAlnum(keysP[1]);
                    if (!TextUtils.isEmpty(extraStyleKeywords)) {
                        matchedKeys = (resolvedName + delimiter + extraStyleKeywords).split(delimiter);
                        break;
                    }
                    matchedKeys = resolvedName.split(delimiter);
                    break;
                }
            }
        }

        String[] keysI = popularKeyI.split(delimiter);
        // The lists from here on ignore styleMismatch and need the whole query to equal an entry.
        if (resolvedName == "") {
            for (int i = 0; i <= keysI.length - 1; i++) {
                if (searchQuery.toLowerCase().equals(keysI[i])) {
                    // The exact lists use their last entry as the name, whichever entry matched.
                    matchedKeys = (resolvedName = escapeNonAlnum(keysI[keysI.length - 1])).split(delimiter);
                    break;
                }
            }
        }

        String[] keysJ = popularKeyJ.split(delimiter);
        if (resolvedName == "") {
            for (int i = 0; i <= keysJ.length - 1; i++) {
                if (searchQuery.toLowerCase().equals(keysJ[i])) {
                    matchedKeys = (resolvedName = escapeNonAlnum(keysJ[keysJ.length - 1])).split(delimiter);
                    break;
                }
            }
        }

        String[] keysK = popularKeyK.split(delimiter);
        if (resolvedName == "") {
            for (int i = 0; i <= keysK.length - 1; i++) {
                if (searchQuery.toLowerCase().equals(keysK[i])) {
                    matchedKeys = (resolvedName = escapeNonAlnum(keysK[keysK.length - 1])).split(delimiter);
                    break;
                }
            }
        }

        String[] keysL = popularKeyL.split(delimiter);
        if (resolvedName == "") {
            for (int i = 0; i <= keysL.length - 1; i++) {
                if (searchQuery.toLowerCase().equals(keysL[i])) {
                    matchedKeys = (resolvedName = escapeNonAlnum(keysL[keysL.length - 1])).split(delimiter);
                    break;
                }
            }
        }

        String[] keysR = popularKeyR.split(delimiter);
        if (resolvedName == "") {
            // The ASCII ampersand is turned into the full-width ampersand U+FF06 before comparing,
            // so a query typed with '&' can equal an entry written with the full-width form.
            String fullWidthQuery = searchQuery.replace("&", "\uff06");
            for (int i = 0; i <= keysR.length - 1; i++) {
                if (fullWidthQuery.toLowerCase().equals(keysR[i])) {
                    matchedKeys = (resolvedName = popularKeyRa).split(delimiter);
                    break;
                }
            }
        }

        String[] keysS = popularKeyS.split(delimiter);
        if (resolvedName == "") {
            for (int i = 0; i <= keysS.length - 1; i++) {
                if (searchQuery.toLowerCase().equals(keysS[i])) {
                    // The S, T and U lists use the matched entry itself as the name.
                    matchedKeys = (resolvedName = escapeNonAlnum(keysS[i])).split(delimiter);
                    break;
                }
            }
        }

        String[] keysT = popularKeyT.split(delimiter);
        if (resolvedName == "") {
            for (int i = 0; i <= keysT.length - 1; i++) {
                if (searchQuery.toLowerCase().equals(keysT[i])) {
                    matchedKeys = (resolvedName = escapeNonAlnum(keysT[i])).split(delimiter);
                    break;
                }
            }
        }

        String[] keysQ = popularKeyQ.split(delimiter);
        if (resolvedName == "") {
            for (int i = 0; i <= keysQ.length - 1; i++) {
                if (searchQuery.toLowerCase().equals(keysQ[i])) {
                    matchedKeys = (resolvedName = escapeNonAlnum(keysQ[keysQ.length - 1])).split(delimiter);
                    break;
                }
            }
        }

        String[] keysU = popularKeyU.split(delimiter);
        if (resolvedName == "") {
            for (int i = 0; i <= keysU.length - 1; i++) {
                if (searchQuery.toLowerCase().equals(keysU[i])) {
                    matchedKeys = (resolvedName = escapeNonAlnum(keysU[i])).split(delimiter);
                    break;
                }
            }
        }

        // The D list needs a popularKeyD word and then picks the first of allWords[0] to
        // allWords[8] found in the query. If none of them is there, it falls back to keysE[1] and
        // the extra keyword, as the E list does. allKeywords must hold at least nine entries.
        String[] keysD = popularKeyD.split(delimiter);
        String[] allWords = this.allKeywords.split(delimiter);
        if (resolvedName == "") {
            for (int i = 0; i <= keysD.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keysD[i])) {
                    resolved: {
                        String keyword;
                        if (searchQuery.toLowerCase().contains(allWords[0])) {
                            keyword = allWords[0];
                        } else if (searchQuery.toLowerCase().contains(allWords[1])) {
                            keyword = allWords[1];
                        } else if (searchQuery.toLowerCase().contains(allWords[2])) {
                            keyword = allWords[2];
                        } else if (searchQuery.toLowerCase().contains(allWords[3])) {
                            keyword = allWords[3];
                        } else if (searchQuery.toLowerCase().contains(allWords[4])) {
                            keyword = allWords[4];
                        } else if (searchQuery.toLowerCase().contains(allWords[5])) {
                            keyword = allWords[5];
                        } else if (searchQuery.toLowerCase().contains(allWords[6])) {
                            keyword = allWords[6];
                        } else if (searchQuery.toLowerCase().contains(allWords[7])) {
                            keyword = allWords[7];
                        } else {
                            if (!searchQuery.toLowerCase().contains(allWords[8])) {
                                resolvedName = escapeNonAlnum(keysE[1]);
                                if (!TextUtils.isEmpty(extraStyleKeywords)) {
                                    matchedKeys = (resolvedName + delimiter + extraStyleKeywords).split(delimiter);
                                    break resolved;
                                }
                                matchedKeys = resolvedName.split(delimiter);
                                break resolved;
                            }
                            keyword = allWords[8];
                        }
                        resolvedName = escapeNonAlnum(keyword);
                    }
                    // Inside the block, the keysE path already set matchedKeys. A keyword choice
                    // leaves matchedKeys null, so the keywords are split from resolvedName below.
                    if (matchedKeys != null && matchedKeys.length > 0 || TextUtils.isEmpty(resolvedName)) {
                        break;
                    }
                    matchedKeys = resolvedName.split(delimiter);
                    break;
                }
            }
        }

        popularResponse = "";
        String[] urlParts = popularKeyDa.split(delimiter);
        String[] urlSuffixes = popularKeyB.split(delimiter);
        popularKeyDb.split(delimiter);
        if (resolvedName != "") {
            // The listing URL joins urlParts[0], urlParts[2] and urlSuffixes[0], so popularKeyDa
            // needs at least three parts. The URL does not depend on the name; the name only
            // drives the keyword match on the response.
            Request request = new Request.Builder().url(urlParts[0] + urlParts[2] + urlSuffixes[0]).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    finishWithError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    if (body.contains("\\")) {
                        String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                        popularResponse = cleaned.replace("\\", "");
                    } else {
                        popularResponse = body;
                    }
                    if (matchedKeys != null && matchedKeys.length > 0) {
                        matchSongByKeywords(popularResponse, matchedKeys);
                    } else {
                        checkSingerNameMatch();
                    }
                }
            });
        } else {
            // No name was resolved, so the listing is skipped and the singer check runs.
            checkSingerNameMatch();
        }
    }

    /**
     * Searches normalizedQuery with the typeParamB/kKeyU type and looks for an artist id in the raw
     * text.
     */
    private void searchByTitle() {
        artistSearchResponse = "";
        encodedNormalizedQuery = "";
        encodedNormalizedQuery = escapeNonAlnum(normalizedQuery.toLowerCase());
        // Same request shape as searchWithFallback, but its response goes to artistSearchResponse
        // and parseTitleSearch.
        Request request = new Request.Builder().url(baseUrl + normalizedQuery + "&" + typeParamB + kKeyU + "&" + territoryParam + territoryCode + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (body.contains("\\")) {
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    artistSearchResponse = cleaned.replace("\\", "");
                } else {
                    artistSearchResponse = body;
                }
                parseTitleSearch();
            }
        });
    }

    /**
     * Finds the artist id as the last id before the first occurrence of normalizedQuery in the raw
     * text, ignoring case, and then tries the escaped form. A found id loads the artist's id page
     * through fetchArtistSongIds. Without one, a digit-word rewrite of the query gets a second try
     * in parseFallbackSearch. Otherwise the query is split into artist and title.
     */
    private void parseTitleSearch() {
        artistId = "";
        String response = artistSearchResponse;
        if (response != null && response != "") {
            int index = response.toLowerCase().indexOf(normalizedQuery.toLowerCase());
            if (index != -1) {
                response = response.substring(0, index);
                int idIndex = response.lastIndexOf("\"" + idFieldKey + "\":\"");
                if (idIndex != -1) {
                    // Skips six characters from the key's start and reads up to the next quote.
                    idIndex += 6;
                    response = response.substring(idIndex);
                    int quoteIndex = response.indexOf("\"");
                    if (quoteIndex != -1) {
                        artistId = response.substring(0, quoteIndex);
                        fetchArtistSongIds();
                    }
                }
            }
            int encodedIndex = response.toLowerCase().indexOf(encodedNormalizedQuery.toLowerCase());
            if (encodedIndex != -1) {
                String head = response.substring(0, encodedIndex);
                int idIndex = head.lastIndexOf("\"" + idFieldKey + "\":\"");
                if (idIndex != -1) {
                    idIndex += 6;
                    String rest = head.substring(idIndex);
                    int quoteIndex = rest.indexOf("\"");
                    if (quoteIndex != -1) {
                        artistId = rest.substring(0, quoteIndex);
                        fetchArtistSongIds();
                    }
                }
            }
            if (artistId != "") {
                return;
            }
            // normalizeDigits returns true only when it rewrote the query into capsToNumberQuery.
            if (normalizeDigits(normalizedQuery)) {
                parseFallbackSearch();
                return;
            }
        } else if (normalizeDigits(normalizedQuery)) {
            parseFallbackSearch();
            return;
        }
        splitArtistAndTitle();
    }

    /**
     * Repeats the parseTitleSearch lookup on the same response with capsToNumberQuery, as typed
     * and escaped. A found id loads the artist's id page; no id leads to splitArtistAndTitle.
     */
    private void parseFallbackSearch() {
        String encodedCaps = escapeNonAlnum(capsToNumberQuery.toLowerCase());
        artistId = "";
        String response = artistSearchResponse;
        if (response != null && response != "") {
            int index = response.toLowerCase().indexOf(capsToNumberQuery.toLowerCase());
            if (index != -1) {
                response = response.substring(0, index);
                int idIndex = response.lastIndexOf("\"" + idFieldKey + "\":\"");
                if (idIndex != -1) {
                    idIndex += 6;
                    response = response.substring(idIndex);
                    int quoteIndex = response.indexOf("\"");
                    if (quoteIndex != -1) {
                        artistId = response.substring(0, quoteIndex);
                        fetchArtistSongIds();
                    }
                }
            }
            int encodedIndex = response.toLowerCase().indexOf(encodedCaps.toLowerCase());
            if (encodedIndex != -1) {
                String head = response.substring(0, encodedIndex);
                int idIndex = head.lastIndexOf("\"" + idFieldKey + "\":\"");
                if (idIndex != -1) {
                    idIndex += 6;
                    String rest = head.substring(idIndex);
                    int quoteIndex = rest.indexOf("\"");
                    if (quoteIndex != -1) {
                        artistId = rest.substring(0, quoteIndex);
                        fetchArtistSongIds();
                    }
                }
            }
            if (artistId != "") {
                return;
            }
        }
        splitArtistAndTitle();
    }

    /**
     * Loads the id page for artistId. artistRequested is set before the request so
     * collectAlbumIds does not start a second one.
     */
    private void fetchArtistSongIds() {
        artistRequested = true;
        // The URL joins idUrlBase, artistId, idUrlSuffix and the territory without separators.
        Request request = new Request.Builder().url(idUrlBase + artistId + idUrlSuffix + territoryParam + territoryCode).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure still finishes with the album ids already read by collectAlbumIds,
                // when there are any.
                if (playlistSongIds != "" && playlistSongIds != null) {
                    finishWithResult();
                } else {
                    finishWithError();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (body.contains("\\")) {
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    artistSearchResponse = cleaned.replace("\\", "");
                } else {
                    artistSearchResponse = body;
                }
                // The page replaces artistSearchResponse, which collectPagedIds then uses up.
                collectPagedIds();
            }
        });
    }

    /**
     * Reads up to 100 ids from the artist id page, backward. Each round takes the last
     * lastIndexMarker and the last id before it, then cuts the text at that id. The ids are then
     * shuffled and resultType 2 is set. An empty list runs splitArtistAndTitle, unless
     * pickBestResult already picked a track; in that case finishWithResult reports that track.
     */
    private void collectPagedIds() {
        collectedSongIds = "";
        int round = 0;
        while (round <= 100) {
            // The rounds end once the text holds no id key.
            if (round < 100 && artistSearchResponse.contains(idFieldKey) && artistSearchResponse.indexOf("\"" + idFieldKey + "\":\"") != -1) {
                int markerIndex = artistSearchResponse.lastIndexOf(lastIndexMarker);
                String id;
                if (markerIndex != -1) {
                    int idIndex = artistSearchResponse.substring(0, markerIndex).lastIndexOf("\"" + idFieldKey + "\":\"");
                    if (idIndex != -1) {
                        String value = artistSearchResponse.substring(idIndex + 6, markerIndex);
                        int quoteIndex = value.indexOf("\"");
                        if (quoteIndex != -1) {
                            id = value.substring(0, quoteIndex);
                        } else {
                            id = "";
                        }
                    } else {
                        id = "";
                    }
                    artistSearchResponse = artistSearchResponse.substring(0, idIndex);
                } else {
                    // No marker is left, so the text is cleared and the next round ends the scan.
                    artistSearchResponse = "";
                    id = "";
                }
                if (collectedSongIds != "") {
                    id = collectedSongIds + delimiter + id;
                }
                collectedSongIds = id;
                round++;
                continue;
            }
            if (round == 100) {
                List<String> list = Arrays.asList(collectedSongIds.split(delimiter));
                shuffleIndices(list.size());
                for (int j = 0; j < list.size(); j++) {
                    collectedSongIds = j == 0 ? list.get(shuffledIndices[j].intValue()) : collectedSongIds + delimiter + list.get(shuffledIndices[j].intValue());
                }
                resultType = 2;
            } else {
                String ids = collectedSongIds;
                if (ids == "") {
                    if (!candidatePicked) {
                        splitArtistAndTitle();
                        return;
                    }
                } else {
                    List<String> list = Arrays.asList(ids.split(delimiter));
                    shuffleIndices(list.size());
                    for (int j = 0; j < list.size(); j++) {
                        collectedSongIds = j == 0 ? list.get(shuffledIndices[j].intValue())
                                : collectedSongIds + delimiter + list.get(shuffledIndices[j].intValue());
                    }
                    resultType = 2;
                }
            }
            finishWithResult();
            break;
        }
    }

    /**
     * Splits searchQuery into artistQuery and titleQuery. When separatorWord is in the query, it
     * cuts at the longest decrypted separator found in it. Otherwise the query must start with a
     * name from one of four singer lists, tried in order. Both halves then pass normalizeQuery(1)
     * and normalizeArtistName and are escaped. Two non-empty halves get the exact search;
     * otherwise the plain search runs.
     */
    private void splitArtistAndTitle() {
        if (searchQuery.contains(separatorWord)) {
            // This list is decrypted again on each call.
            String[] separators = CryptoUtil.decrypt(getString(R.string.strMediumWordZhCk)).split(delimiter);
            // Longest first, so a separator that contains a shorter one wins over it.
            sortByLengthDesc(separators);

            String separator = "";
            for (int i = 0; i <= separators.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(separators[i])) {
                    separator = separators[i];
                    break;
                }
            }

            // If no separator entry is found, separator stays empty, indexOf returns 0, the artist
            // part is empty and the title is the whole query, so the plain search runs.
            artistQuery = searchQuery.substring(0, searchQuery.indexOf(separator));
            // The title starts right after the separator. For "a SEP b" with the separator " SEP
            // ", the artist is "a" and the title is "b".
            titleQuery = searchQuery.substring(searchQuery.indexOf(separator) + separator.length());
            normalizeQuery(1);
            normalizeArtistName();
            encodedArtist = escapeNonAlnum(artistQuery.toLowerCase());
            encodedTitle = escapeNonAlnum(titleQuery.toLowerCase());

            if (TextUtils.isEmpty(encodedArtist) || TextUtils.isEmpty(encodedTitle)) {
                isExactMatch = false;
                dispatchRequest(0);
                return;
            }
        } else {
            boolean splitFound = false;

            for (int i = 0; i <= singerPrefixes.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(singerPrefixes[i])) {
                    // The name must be shorter than the query, so the title part is never empty.
                    if (searchQuery.length() > singerPrefixes[i].length()) {
                        artistQuery = searchQuery.substring(0, singerPrefixes[i].length());
                        titleQuery = searchQuery.substring(singerPrefixes[i].length(), searchQuery.length());
                        splitFound = true;
                    }
                    // The first matching name ends this list, even when it covers the whole query;
                    // the next list is then still tried.
                    break;
                }
            }

            if (!splitFound) {
                for (int i = 0; i <= singerSuffixes.length - 1; i++) {
                    if (searchQuery.toLowerCase().startsWith(singerSuffixes[i])) {
                        if (searchQuery.length() > singerSuffixes[i].length()) {
                            artistQuery = searchQuery.substring(0, singerSuffixes[i].length());
                            titleQuery = searchQuery.substring(singerSuffixes[i].length(), searchQuery.length());
                            splitFound = true;
                        }
                        break;
                    }
                }
            }

            if (!splitFound) {
                for (int i = 0; i <= singerFilterList.length - 1; i++) {
                    if (searchQuery.toLowerCase().startsWith(singerFilterList[i])) {
                        if (searchQuery.length() > singerFilterList[i].length()) {
                            artistQuery = searchQuery.substring(0, singerFilterList[i].length());
                            titleQuery = searchQuery.substring(singerFilterList[i].length(), searchQuery.length());
                            splitFound = true;
                        }
                        break;
                    }
                }
            }

            if (!splitFound) {
                for (int i = 0; i <= singerFilterListB.length - 1; i++) {
                    if (searchQuery.toLowerCase().startsWith(singerFilterListB[i])) {
                        if (searchQuery.length() > singerFilterListB[i].length()) {
                            artistQuery = searchQuery.substring(0, singerFilterListB[i].length());
                            titleQuery = searchQuery.substring(singerFilterListB[i].length(), searchQuery.length());
                            splitFound = true;
                        }
                        break;
                    }
                }
            }

            // No singer name starts the query, so the plain search runs.
            if (!splitFound) {
                searchSongFallbackDone();
                return;
            }

            normalizeQuery(1);
            normalizeArtistName();
            encodedArtist = escapeNonAlnum(artistQuery.toLowerCase());
            encodedTitle = escapeNonAlnum(titleQuery.toLowerCase());

            if (TextUtils.isEmpty(encodedArtist) || TextUtils.isEmpty(encodedTitle)) {
                isExactMatch = false;
                dispatchRequest(0);
                return;
            }
        }
        // Reached from the separator path or a singer split, with both escaped halves non-empty.
        isExactMatch = true;
        dispatchRequest(0);
    }

    /**
     * Plain track search on the whole query, without the artist and title split.
     */
    private void searchSongFallbackDone() {
        isExactMatch = false;
        dispatchRequest(0);
    }

    /**
     * Handles the response of dispatchRequest(2). The id before the typeMarkerKey/typeMarkerValue
     * type marker, or the first id without one, is used only when it lies after the playlistsKey
     * section and the 50-character window fits. In that case its playlist is loaded. Otherwise the
     * plain search runs.
     */
    private void extractIdFromResult() {
        playlistId = "";
        String response = searchResponse;
        if (response != null && response != "") {
            int typeIndex = response.indexOf("\"" + typeMarkerKey + "\":\"" + typeMarkerValue + "\"");
            int sectionIndex = response.indexOf(playlistsKey);
            int idIndex;
            if (typeIndex != -1) {
                response = response.substring(0, typeIndex);
                idIndex = response.lastIndexOf("\"" + idFieldKey + "\":\"");
            } else {
                idIndex = response.indexOf("\"" + idFieldKey + "\":\"");
            }
            // The id must lie after the start of the playlistsKey section, and the cut response
            // must reach 50 characters past the key. With the section at 500 and the key at 620,
            // the window ends at 670, so the response must be longer than 670 characters.
            if (sectionIndex != -1 && idIndex > sectionIndex) {
                int length = response.length();
                int end = idIndex + 50;
                if (length > end) {
                    idIndex += 6;
                    String value = response.substring(idIndex, end);
                    playlistId = value.substring(0, value.indexOf("\""));
                    dispatchRequest(3);
                    return;
                }
            }
            isExactMatch = false;
            dispatchRequest(0);
        } else {
            // An empty response finishes with whatever ids are already held.
            finishWithResult();
        }
    }

    /**
     * Picks a track from the plain search. pickSongFromJson fills the candidate lists: the exact
     * match is preferred, then the first partial match. If the pick equals ControlKK.pendingTitle,
     * the previous pick, the second exact or second partial match is used instead. The pick
     * becomes the new pendingTitle, and its album is loaded with resultType 4. With no match, or
     * with a pick already made in this run, fetchPlaylistResult runs the album search. An empty
     * response finishes directly.
     */
    private void pickBestResult() {
        songId = "";
        collectionId = "";
        artistId = "";
        String response = searchResponse;
        if (response != null && response != "") {
            if (!TextUtils.isEmpty(pickSongFromJson(response, searchQuery)) && !candidatePicked) {
                // One pick per service run; a later plain search in the same run skips this
                // branch.
                candidatePicked = true;
                ArrayList<String> chosen;
                if (!bestCandidates.isEmpty()) {
                    songId = bestCandidates.get(0);
                    collectionId = bestCandidates.get(1);
                    chosen = bestCandidates;
                } else {
                    songId = primaryCandidates.get(0);
                    collectionId = primaryCandidates.get(1);
                    chosen = primaryCandidates;
                }
                artistId = chosen.get(2);

                String lastTitle = ControlKK.pendingTitle;
                // A repeated request therefore gets a different matching track when one exists.
                if (lastTitle != "" && songId.equals(lastTitle)) {
                    if (!tieCandidates.isEmpty()) {
                        songId = tieCandidates.get(0);
                        collectionId = tieCandidates.get(1);
                        artistId = tieCandidates.get(2);
                    } else if (!secondaryCandidates.isEmpty()) {
                        songId = secondaryCandidates.get(0);
                        collectionId = secondaryCandidates.get(1);
                        artistId = secondaryCandidates.get(2);
                    }
                }

                ControlKK.pendingTitle = songId;
                resultType = 4;
                dispatchRequest(1);
            } else {
                fetchPlaylistResult();
            }
        } else {
            finishWithResult();
        }
    }

    /**
     * Reads up to 100 track ids from the album page in playlistPageJson, front to back, each from
     * a fixed window after an id key, and joins them into playlistSongIds. songId, when set, is
     * moved to the front. When the album yields fewer than 10 ids, the artist is known and its
     * page has not been requested yet, that page is loaded too. finishWithResult can then report
     * the album and artist ids together.
     */
    private void collectAlbumIds() {
        playlistSongIds = "";
        int round = 0;
        while (round <= 100) {
            if (round < 100 && playlistPageJson.contains(idFieldKey) && playlistPageJson.indexOf("\"" + idFieldKey + "\":\"") != -1) {
                int idIndex = playlistPageJson.indexOf("\"" + idFieldKey + "\":\"");
                int start = idIndex + 6;
                // Reads the same 6-to-50 character window after the key as
                // extractSongIdFromResult, cut short at the end of the page. An id that does not
                // close its quote within the window is skipped.
                String value = playlistPageJson.substring(start, Math.min(idIndex + 50, playlistPageJson.length()));
                // Dropping the text up to the id's start lets the next round find the next key.
                playlistPageJson = playlistPageJson.substring(start);
                if (!value.contains("\"")) {
                    // Continues without counting the round. The text was still shortened, so the
                    // loop keeps moving.
                    continue;
                }
                String id = value.substring(0, value.indexOf("\""));
                if (playlistSongIds != "") {
                    id = playlistSongIds + delimiter + id;
                }
                playlistSongIds = id;
                round++;
                continue;
            }
            if (round == 100) {
                if (referenceName != "" && referenceName != null && !escapeNonAlnum(searchQuery.toLowerCase()).contains(escapeNonAlnum(referenceName.toLowerCase()))
                        && !escapeNonAlnum(searchQuery.replaceAll(wordSwapFrom, wordSwapTo).toLowerCase()).contains(escapeNonAlnum(referenceName.toLowerCase()))
                        && !escapeNonAlnum(searchQuery.replaceAll(wordSwapTo, wordSwapFrom).toLowerCase()).contains(escapeNonAlnum(referenceName.toLowerCase()))) {
                    List<String> list = Arrays.asList(playlistSongIds.split(delimiter));
                    shuffleIndices(list.size());
                    for (int j = 0; j < list.size(); j++) {
                        playlistSongIds = j == 0 ? list.get(shuffledIndices[j].intValue())
                                : playlistSongIds + delimiter + list.get(shuffledIndices[j].intValue());
                    }
                }
                // The picked track is moved to the front of the album ids.
                if (songId != "" && songId != null) {
                    playlistSongIds = moveToFront(songId, playlistSongIds);
                }
            } else {
                if (referenceName != "" && referenceName != null && !escapeNonAlnum(searchQuery.toLowerCase()).contains(escapeNonAlnum(referenceName.toLowerCase()))
                        && !escapeNonAlnum(searchQuery.replaceAll(wordSwapFrom, wordSwapTo).toLowerCase()).contains(escapeNonAlnum(referenceName.toLowerCase()))
                        && !escapeNonAlnum(searchQuery.replaceAll(wordSwapTo, wordSwapFrom).toLowerCase()).contains(escapeNonAlnum(referenceName.toLowerCase()))) {
                    List<String> list = Arrays.asList(playlistSongIds.split(delimiter));
                    shuffleIndices(list.size());
                    for (int j = 0; j < list.size(); j++) {
                        playlistSongIds = j == 0 ? list.get(shuffledIndices[j].intValue())
                                : playlistSongIds + delimiter + list.get(shuffledIndices[j].intValue());
                    }
                }
                // Moved only when there are at least two ids.
                if (songId != "" && songId != null && playlistSongIds.contains(delimiter)) {
                    playlistSongIds = moveToFront(songId, playlistSongIds);
                }
                if (artistId != "" && round < 10 && !artistRequested) {
                    // Returning here skips finishWithResult. fetchArtistSongIds finishes the run
                    // after it reads the artist page.
                    fetchArtistSongIds();
                    return;
                }
            }
            finishWithResult();
            break;
        }
    }

    /**
     * Mode 0 derives normalizedQuery from searchQuery. Mode 1 rewrites artistQuery and rebuilds
     * searchQuery from artist, separatorWord and title. Each list turns the first entry the text
     * starts with into the list's last entry, or into replacementA and replacementB for
     * prefixListA and allSongsKeywords. String.replace changes every occurrence of the entry, not
     * only the prefix.
     */
    private void normalizeQuery(int mode) {
        if (mode == 0) {
            String[] prefixes = prefixListA.split(delimiter);
            for (int i = 0; i <= prefixes.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(prefixes[i])) {
                    // In mode 0 every list starts again from searchQuery, so when several lists
                    // match only the last rewrite survives.
                    normalizedQuery = searchQuery.replace(prefixes[i], replacementA);
                    break;
                }
            }

            String[] fixesD = CryptoUtil.decrypt(getString(R.string.strKKFixeSGD)).split(delimiter);
            for (int i = 0; i <= fixesD.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesD[i])) {
                    normalizedQuery = searchQuery.replace(fixesD[i], fixesD[fixesD.length - 1]);
                    break;
                }
            }

            String[] fixesE = CryptoUtil.decrypt(getString(R.string.strKKFixeSGE)).split(delimiter);
            for (int i = 0; i <= fixesE.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesE[i])) {
                    normalizedQuery = searchQuery.replace(fixesE[i], fixesE[fixesE.length - 1]);
                    break;
                }
            }

            String[] fixesF = CryptoUtil.decrypt(getString(R.string.strKKFixeSGF)).split(delimiter);
            for (int i = 0; i <= fixesF.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesF[i])) {
                    normalizedQuery = searchQuery.replace(fixesF[i], fixesF[fixesF.length - 1]);
                    break;
                }
            }

            String[] fixesG = CryptoUtil.decrypt(getString(R.string.strKKFixeSGG)).split(delimiter);
            for (int i = 0; i <= fixesG.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesG[i])) {
                    normalizedQuery = searchQuery.replace(fixesG[i], fixesG[fixesG.length - 1]);
                    break;
                }
            }

            String[] fixesH = CryptoUtil.decrypt(getString(R.string.strKKFixeSGH)).split(delimiter);
            for (int i = 0; i <= fixesH.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesH[i])) {
                    normalizedQuery = searchQuery.replace(fixesH[i], fixesH[fixesH.length - 1]);
                    break;
                }
            }

            String[] fixesI = CryptoUtil.decrypt(getString(R.string.strKKFixeSGI)).split(delimiter);
            for (int i = 0; i <= fixesI.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesI[i])) {
                    normalizedQuery = searchQuery.replace(fixesI[i], fixesI[fixesI.length - 1]);
                    break;
                }
            }

            String[] fixesJ = CryptoUtil.decrypt(getString(R.string.strKKFixeSGJ)).split(delimiter);
            for (int i = 0; i <= fixesJ.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesJ[i])) {
                    normalizedQuery = searchQuery.replace(fixesJ[i], fixesJ[fixesJ.length - 1]);
                    break;
                }
            }

            String[] fixesK = CryptoUtil.decrypt(getString(R.string.strKKFixeSGK)).split(delimiter);
            for (int i = 0; i <= fixesK.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesK[i])) {
                    normalizedQuery = searchQuery.replace(fixesK[i], fixesK[fixesK.length - 1]);
                    break;
                }
            }

            String[] fixesL = CryptoUtil.decrypt(getString(R.string.strKKFixeSGL)).split(delimiter);
            for (int i = 0; i <= fixesL.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesL[i])) {
                    normalizedQuery = searchQuery.replace(fixesL[i], fixesL[fixesL.length - 1]);
                    break;
                }
            }

            String[] fixesM = CryptoUtil.decrypt(getString(R.string.strKKFixeSGM)).split(delimiter);
            for (int i = 0; i <= fixesM.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesM[i])) {
                    normalizedQuery = searchQuery.replace(fixesM[i], fixesM[fixesM.length - 1]);
                    break;
                }
            }

            String[] fixesN = CryptoUtil.decrypt(getString(R.string.strKKFixeSGN)).split(delimiter);
            for (int i = 0; i <= fixesN.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(fixesN[i])) {
                    normalizedQuery = searchQuery.replace(fixesN[i], fixesN[fixesN.length - 1]);
                    break;
                }
            }

            String[] allSongs = allSongsKeywords.split(delimiter);
            for (int i = 0; i <= allSongs.length - 1; i++) {
                if (searchQuery.toLowerCase().startsWith(allSongs[i])) {
                    normalizedQuery = searchQuery.replace(allSongs[i], replacementB);
                    break;
                }
            }

            // A rewritten query only has its trailing words and suffixes cut. An unchanged one is
            // first copied from searchQuery and also loses one leading word written with a space
            // on each side.
            if (normalizedQuery != "" && normalizedQuery != null) {
                String[] endings = trailingWordsZh.split(delimiter);
                for (int i = 0; i <= endings.length - 1; i++) {
                    if (normalizedQuery.toLowerCase().endsWith(endings[i])) {
                        normalizedQuery = normalizedQuery.replace(endings[i], "");
                        break;
                    }
                }

                // only a removed trailing suffix that leaves text behind enables the guarded search
                stripped: {
                    for (int i = 0; i <= trailingSuffixes.length - 1; i++) {
                        if (normalizedQuery.toLowerCase().endsWith(trailingSuffixes[i])) {
                            if ((normalizedQuery = normalizedQuery.replace(trailingSuffixes[i], "")).length() > 0) {
                                break stripped;
                            }
                            // A suffix that is the whole text is kept as the query, and
                            // searchGuard stays false.
                            normalizedQuery = trailingSuffixes[i];
                            return;
                        }
                    }
                    // With no trailing suffix, searchGuard stays false, so searchWithFallback goes
                    // to fetchRawPlaylist.
                    return;
                }
            } else {
                normalizedQuery = searchQuery;
                String[] leading = leadingWordsEn.split(delimiter);
                for (int i = 0; i <= leading.length - 1; i++) {
                    if (normalizedQuery.toLowerCase().startsWith(" " + leading[i] + " ")) {
                        normalizedQuery = searchQuery.replace(" " + leading[i] + " ", "");
                        break;
                    }
                }

                String[] endings = trailingWordsZh.split(delimiter);
                for (int i = 0; i <= endings.length - 1; i++) {
                    if (searchQuery.toLowerCase().endsWith(endings[i])) {
                        // This step reads searchQuery, so a match here replaces the result of the
                        // leading-word step.
                        normalizedQuery = searchQuery.replace(endings[i], "");
                        break;
                    }
                }

                stripped: {
                    for (int i = 0; i <= trailingSuffixes.length - 1; i++) {
                        if (searchQuery.toLowerCase().endsWith(trailingSuffixes[i])) {
                            if ((normalizedQuery = searchQuery.replace(trailingSuffixes[i], "")).length() > 0) {
                                break stripped;
                            }
                            normalizedQuery = trailingSuffixes[i];
                            return;
                        }
                    }
                    return;
                }
            }
            searchGuard = true;
        } else {
            // Mode 1: an artist equal to an alias becomes artistSearchKey. Unlike mode 0, each
            // list here reads the already rewritten artistQuery, so rewrites can chain.
            String[] aliases = artistSearchKeyB.split(delimiter);
            for (int i = 0; i <= aliases.length - 1; i++) {
                if (artistQuery.toLowerCase().equals(aliases[i])) {
                    artistQuery = artistSearchKey;
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] prefixes = prefixListA.split(delimiter);
            for (int i = 0; i <= prefixes.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(prefixes[i])) {
                    artistQuery = artistQuery.replace(prefixes[i], replacementA);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesD = CryptoUtil.decrypt(getString(R.string.strKKFixeSGD)).split(delimiter);
            for (int i = 0; i <= fixesD.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesD[i])) {
                    artistQuery = artistQuery.replace(fixesD[i], fixesD[fixesD.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesE = CryptoUtil.decrypt(getString(R.string.strKKFixeSGE)).split(delimiter);
            for (int i = 0; i <= fixesE.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesE[i])) {
                    artistQuery = artistQuery.replace(fixesE[i], fixesE[fixesE.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesF = CryptoUtil.decrypt(getString(R.string.strKKFixeSGF)).split(delimiter);
            for (int i = 0; i <= fixesF.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesF[i])) {
                    artistQuery = artistQuery.replace(fixesF[i], fixesF[fixesF.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesG = CryptoUtil.decrypt(getString(R.string.strKKFixeSGG)).split(delimiter);
            for (int i = 0; i <= fixesG.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesG[i])) {
                    artistQuery = artistQuery.replace(fixesG[i], fixesG[fixesG.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesH = CryptoUtil.decrypt(getString(R.string.strKKFixeSGH)).split(delimiter);
            for (int i = 0; i <= fixesH.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesH[i])) {
                    artistQuery = artistQuery.replace(fixesH[i], fixesH[fixesH.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesI = CryptoUtil.decrypt(getString(R.string.strKKFixeSGI)).split(delimiter);
            for (int i = 0; i <= fixesI.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesI[i])) {
                    artistQuery = artistQuery.replace(fixesI[i], fixesI[fixesI.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesJ = CryptoUtil.decrypt(getString(R.string.strKKFixeSGJ)).split(delimiter);
            for (int i = 0; i <= fixesJ.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesJ[i])) {
                    artistQuery = artistQuery.replace(fixesJ[i], fixesJ[fixesJ.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesK = CryptoUtil.decrypt(getString(R.string.strKKFixeSGK)).split(delimiter);
            for (int i = 0; i <= fixesK.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesK[i])) {
                    artistQuery = artistQuery.replace(fixesK[i], fixesK[fixesK.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesL = CryptoUtil.decrypt(getString(R.string.strKKFixeSGL)).split(delimiter);
            for (int i = 0; i <= fixesL.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesL[i])) {
                    artistQuery = artistQuery.replace(fixesL[i], fixesL[fixesL.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesM = CryptoUtil.decrypt(getString(R.string.strKKFixeSGM)).split(delimiter);
            for (int i = 0; i <= fixesM.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesM[i])) {
                    artistQuery = artistQuery.replace(fixesM[i], fixesM[fixesM.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] fixesN = CryptoUtil.decrypt(getString(R.string.strKKFixeSGN)).split(delimiter);
            for (int i = 0; i <= fixesN.length - 1; i++) {
                if (artistQuery.toLowerCase().startsWith(fixesN[i])) {
                    artistQuery = artistQuery.replace(fixesN[i], fixesN[fixesN.length - 1]);
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }

            String[] allSongs = allSongsKeywords.split(delimiter);
            for (int i = 0; i <= allSongs.length - 1; i++) {
                // Equality here, while mode 0 checks the same list as a prefix.
                if (artistQuery.toLowerCase().equals(allSongs[i])) {
                    artistQuery = replacementB;
                    searchQuery = artistQuery + separatorWord + titleQuery;
                    break;
                }
            }
        }
    }

    /**
     * Replaces a query equal to a listed phrase with that list's replacement. It works through
     * lists A, B, C, E and F, then three decrypted lists whose last entry is the replacement. Each
     * list sees the result of the one before, so replacements can chain. List D is used only in
     * normalizeArtistName, where it also needs an artist match.
     */
    private void normalizeSpecialQuery() {
        String[] fixesA = titleFixesA.split(delimiter);
        for (int i = 0; i <= fixesA.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(fixesA[i])) {
                searchQuery = titleFixReplacementA;
                break;
            }
        }

        String[] fixesB = titleFixesB.split(delimiter);
        for (int i = 0; i <= fixesB.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(fixesB[i])) {
                searchQuery = titleFixReplacementB;
                break;
            }
        }

        String[] fixesC = titleFixesC.split(delimiter);
        for (int i = 0; i <= fixesC.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(fixesC[i])) {
                searchQuery = titleFixReplacementC;
                break;
            }
        }

        String[] fixesE = titleFixesE.split(delimiter);
        for (int i = 0; i <= fixesE.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(fixesE[i])) {
                searchQuery = titleFixReplacementE;
                break;
            }
        }

        String[] fixesF = titleFixesF.split(delimiter);
        for (int i = 0; i <= fixesF.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(fixesF[i])) {
                searchQuery = titleFixReplacementF;
                break;
            }
        }

        String[] fixesG = CryptoUtil.decrypt(getString(R.string.strKKFixeSNG)).split(delimiter);
        for (int i = 0; i <= fixesG.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(fixesG[i])) {
                searchQuery = fixesG[fixesG.length - 1];
                break;
            }
        }

        String[] fixesH = CryptoUtil.decrypt(getString(R.string.strKKFixeSNH)).split(delimiter);
        for (int i = 0; i <= fixesH.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(fixesH[i])) {
                searchQuery = fixesH[fixesH.length - 1];
                break;
            }
        }

        String[] fixesJ = CryptoUtil.decrypt(getString(R.string.strKKFixeSNJ)).split(delimiter);
        for (int i = 0; i <= fixesJ.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(fixesJ[i])) {
                searchQuery = fixesJ[fixesJ.length - 1];
                break;
            }
        }
    }

    /**
     * Returns escapePrefix followed by the char code as four lowercase hex digits. For 'é', code
     * 0xe9, the hex is e9 and is padded to 00e9. A char holds at most four hex digits, so no code
     * gets longer.
     */
    public static String toUnicodeEscape(char c) {
        String stringHex = Integer.toHexString(c);
        StringBuilder convert = new StringBuilder(stringHex);

        while (convert.length() < 4) {
            // Inserts the int 0, which is added as the digit 0.
            convert.insert(0, 0);
        }

        convert.insert(0, escapePrefix);
        return convert.toString();
    }

    /**
     * Mode 0 searches for a track: the exact artist-and-title search when isExactMatch is set, the
     * plain search otherwise. Mode 1 loads the album collectionId, mode 2 searches with the
     * typeParam/playlistType type, and mode 3 loads playlistId. Any other mode stops the service
     * without a result.
     */
    private void dispatchRequest(int mode) {
        // Both buffers are cleared so that a step never reads the previous response.
        searchResponse = "";
        playlistPageJson = "";

        if (mode == 0) {
            if (searchQuery == null || searchQuery == "") {
                // An empty query returns without a request or a finish call.
                return;
            }
        }

        final String tag = KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag;

        if (mode == 0 && isExactMatch) {
            // A title equal to a strUSN_A word is sent as that list's first entry.
            if (isUsnWord(titleQuery)) {
                titleQuery = usnReplacement;
            }
            Request request = new Request.Builder().url(baseUrl + titleQuery + "&" + typeParamB + trackType + "&" + territoryParam + territoryCode + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, tag).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    finishWithError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    if (body.contains("\\")) {
                        String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                        searchResponse = cleaned.replace("\\", "");
                    } else {
                        searchResponse = body;
                    }
                    extractArtistAndSong();
                }
            });
        } else if (mode == 0 && !isExactMatch) {
            if (isUsnWord(searchQuery)) {
                searchQuery = usnReplacement;
            }
            // A non-empty digit-word form from convertDigitsToCaps is sent in place of
            // searchQuery.
            String query = cachedEscapedQuery == "" || cachedEscapedQuery == null ? searchQuery : cachedEscapedQuery;
            Request request = new Request.Builder().url(baseUrl + query + "&" + territoryParam + territoryCode + "&" + typeParam + trackType + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, tag).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    finishWithError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    if (body.contains("\\")) {
                        String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                        searchResponse = cleaned.replace("\\", "");
                    } else {
                        searchResponse = body;
                    }
                    pickBestResult();
                }
            });
        } else if (mode == 2) {
            // Same typeParam/playlistType type as queryWithSuffixStripped, but the response goes
            // to extractIdFromResult.
            Request request = new Request.Builder().url(baseUrl + searchQuery + "&" + typeParam + playlistType + "&" + territoryParam + territoryCode + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, tag).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    finishWithError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    if (body.contains("\\")) {
                        String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                        searchResponse = cleaned.replace("\\", "");
                    } else {
                        searchResponse = body;
                    }
                    extractIdFromResult();
                }
            });
        } else if (mode != 3) {
            if (mode != 1) {
                stopSelf();
                return;
            }
            if (collectionId == null || collectionId == "") {
                // Mode 1 without a collectionId also stops with no result broadcast.
                stopSelf();
                return;
            }
            // Album page URL: playlistUrlBase, collectionId, urlTail and the territory.
            Request request = new Request.Builder().url(playlistUrlBase + collectionId + urlTail + territoryParam + territoryCode).addHeader(userAgentKey, tag).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // An album page failure still finishes with the ids gathered so far instead of
                    // an error.
                    finishWithResult();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Kept as received, without the backslash cleanup, for collectAlbumIds.
                    playlistPageJson = response.body().string();
                    collectAlbumIds();
                }
            });
        } else {
            // Playlist page URL: searchUrlBase, playlistId, urlTail and the territory. The raw
            // page goes to collectPagedResults.
            Request request = new Request.Builder().url(searchUrlBase + playlistId + urlTail + territoryParam + territoryCode).addHeader(userAgentKey, tag).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    finishWithError();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    playlistResponse = response.body().string();
                    collectPagedResults();
                }
            });
        }
    }

    // Keeps letters, digits and spaces; every other character becomes an escapePrefix hex escape
    public static String escapeNonAlnum(String input) {
        char[] characters = input.toCharArray();
        StringBuilder escaped = new StringBuilder();
        try {
            for (char character : characters) {
                // Letters without case, such as CJK ideographs, are neither upper nor lower case,
                // so they are escaped. For "Ab 1!" the text "Ab 1" is kept, and '!' (0x21) becomes
                // escapePrefix followed by 0021.
                if (Character.isDigit(character) || Character.isUpperCase(character) || Character.isLowerCase(character) || Character.isSpaceChar(character)) {
                    escaped.append(character);
                } else {
                    escaped.append(toUnicodeEscape(character));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return escaped.toString();
    }

    /**
     * Passes the query and resultLine on through ConfigLoader's statics. They are set before a
     * ConfigLoader is built with the application context.
     */
    private void broadcastResult() {
        ConfigLoader.firstKey = searchQuery;
        ConfigLoader.secondKey = resultLine;
        new ConfigLoader(getApplicationContext());
    }

    /**
     * Finds the first item in the top-level itemsKey array whose titleKey name contains every
     * keyword. The name is lowercased, so the keywords must be lowercase too. A match loads that
     * playlist, and otherwise checkSingerNameMatch runs.
     */
    private void matchSongByKeywords(String json, String[] keywords) {
        playlistId = "";
        try {
            // The items array is read at the top level of the listing, not under a section key.
            JSONArray items = new JSONObject(json).getJSONArray(itemsKey);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id;
                String name;
                try {
                    id = item.getString(itemIdKey);
                    try {
                        // Titles come from titleKey, not itemNameKey.
                        name = item.getString(titleKey);
                    } catch (JSONException e) {
                        name = "";
                    }
                } catch (JSONException e) {
                    id = "";
                    name = "";
                }

                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id)) {
                    int count = 0;
                    for (int k = 0; k <= keywords.length - 1; k++) {
                        if (name.toLowerCase().contains(keywords[k])) {
                            count++;
                            // count reaches the keyword count only when every keyword is in the
                            // name. For keywords {a, b} and the name "xab", both match and count
                            // reaches 2.
                            if (count == keywords.length) {
                                playlistId = id;
                                break;
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(playlistId)) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(playlistId)) {
            dispatchRequest(3);
        } else {
            // No title held every keyword, so the singer-name path takes over.
            checkSingerNameMatch();
        }
    }

    /**
     * Second gate, run after tryKeywordRules. It needs stored switch row 1 to be "1" and
     * ControlKK.remoteVersion to be at least 5. A query then holding keywordRulesB[0] before
     * keywordRulesB[1], and at most 4 characters longer than both together, sets
     * secondaryMatchFlag and finishes through finishServiceWithType. Words of 2 and 3 characters
     * allow queries of up to 9 characters. Otherwise normalizeSongTitle runs.
     */
    private void tryFirstKeywordRule() {
        keywordStore = new PayFunctionDao(getApplicationContext());
        // Without any stored row, the switch reads as off.
        String switchValue = (keywordStore.count() > 0) ? keywordStore.findById(1L).getValue() : "0";

        if (ControlKK.remoteVersion >= 5 && switchValue.equals("1")) {
            // Presence is checked without regard to case, but the order check uses case-sensitive
            // indexOf.
            if (searchQuery.toLowerCase().contains(keywordRulesB[0].toLowerCase()) && searchQuery.toLowerCase().contains(keywordRulesB[1].toLowerCase())
                    && searchQuery.indexOf(keywordRulesB[0]) < searchQuery.indexOf(keywordRulesB[1])
                    && searchQuery.length() <= keywordRulesB[0].length() + keywordRulesB[1].length() + 4) {
                secondaryMatchFlag = true;
            }

            if (secondaryMatchFlag) {
                finishServiceWithType();
                return;
            }
        }

        normalizeSongTitle();
    }

    /**
     * First gate, under the same switch and version check. A query containing a keywordRules entry
     * and at most 2 characters longer than it sets electronicMatchFlag and finishes. A 4-character
     * entry therefore matches queries of 4 to 6 characters. Otherwise tryFirstKeywordRule runs.
     */
    private void tryKeywordRules() {
        keywordStore = new PayFunctionDao(getApplicationContext());
        String switchValue = (keywordStore.count() > 0) ? keywordStore.findById(1L).getValue() : "0";

        if (ControlKK.remoteVersion >= 5 && switchValue.equals("1")) {
            for (int i = 0; i <= keywordRules.length - 1; i++) {
                if (searchQuery.toLowerCase().contains(keywordRules[i].toLowerCase()) && searchQuery.length() <= keywordRules[i].length() + 2) {
                    electronicMatchFlag = true;
                    break;
                }
            }

            if (electronicMatchFlag) {
                finishServiceWithType();
                return;
            }
        }

        tryFirstKeywordRule();
    }

    /**
     * The delimited ids with songId first and once, the others in their order.
     */
    private String moveToFront(String songId, String ids) {
        // For the ids a, b, c with songId b, the result is b, a, c. A songId not in the list is
        // still put first.
        List<String> rest = new ArrayList<>(Arrays.asList(ids.split(delimiter)));
        rest.remove(songId);
        rest.add(0, songId);
        return TextUtils.join(delimiter, rest);
    }

    // Fills shuffledIndices with a random permutation of 0..count-1
    private void shuffleIndices(int count) {
        shuffledIndices = new Integer[count];
        HashSet<Integer> used = new HashSet<>(count);
        for (int i = 0; i < count; i++) {
            int index;
            do {
                // Draws again until an unused index comes up, since HashSet.add returns false for
                // a repeat. Late slots need more draws as few free indices remain, and a count of
                // 0 gives an empty array.
                index = (int) (Math.random() * count);
            } while (!used.add(index));
            shuffledIndices[i] = index;
        }
    }

    /**
     * Broadcasts with action navKeys[0] and the state in extra navKeys[1]. Callers pass either a
     * navKeys entry or a numeric code.
     */
    private void sendStateBroadcast(String state) {
        Intent intent = new Intent(navKeys[0], null);
        intent.putExtra(navKeys[1], state);
        sendBroadcast(intent);
    }

    /**
     * Rewrites titleQuery, not the artist, when it equals a listed title, and rebuilds searchQuery
     * from artist, separatorWord and title. List D applies only when the lowercased artist equals
     * artistOverride. Later lists see earlier replacements, so they can chain.
     */
    private void normalizeArtistName() {
        String[] fixesA = titleFixesA.split(delimiter);
        for (int i = 0; i <= fixesA.length - 1; i++) {
            if (titleQuery.toLowerCase().equals(fixesA[i])) {
                titleQuery = titleFixReplacementA;
                searchQuery = artistQuery + separatorWord + titleQuery;
                break;
            }
        }

        String[] fixesB = titleFixesB.split(delimiter);
        for (int i = 0; i <= fixesB.length - 1; i++) {
            if (titleQuery.toLowerCase().equals(fixesB[i])) {
                titleQuery = titleFixReplacementB;
                searchQuery = artistQuery + separatorWord + titleQuery;
                break;
            }
        }

        String[] fixesC = titleFixesC.split(delimiter);
        for (int i = 0; i <= fixesC.length - 1; i++) {
            if (titleQuery.toLowerCase().equals(fixesC[i])) {
                titleQuery = titleFixReplacementC;
                searchQuery = artistQuery + separatorWord + titleQuery;
                break;
            }
        }

        String[] fixesD = titleFixesD.split(delimiter);
        for (int i = 0; i <= fixesD.length - 1; i++) {
            if (titleQuery.toLowerCase().equals(fixesD[i]) && artistQuery.toLowerCase().equals(artistOverride)) {
                titleQuery = titleFixReplacementD;
                searchQuery = artistQuery + separatorWord + titleQuery;
                break;
            }
        }

        String[] fixesE = titleFixesE.split(delimiter);
        for (int i = 0; i <= fixesE.length - 1; i++) {
            if (titleQuery.toLowerCase().equals(fixesE[i])) {
                titleQuery = titleFixReplacementE;
                searchQuery = artistQuery + separatorWord + titleQuery;
                break;
            }
        }

        String[] fixesF = titleFixesF.split(delimiter);
        for (int i = 0; i <= fixesF.length - 1; i++) {
            if (titleQuery.toLowerCase().equals(fixesF[i])) {
                titleQuery = titleFixReplacementF;
                searchQuery = artistQuery + separatorWord + titleQuery;
                break;
            }
        }

        String[] fixesG = CryptoUtil.decrypt(getString(R.string.strKKFixeSNG)).split(delimiter);
        for (int i = 0; i <= fixesG.length - 1; i++) {
            if (titleQuery.toLowerCase().equals(fixesG[i])) {
                titleQuery = fixesG[fixesG.length - 1];
                searchQuery = artistQuery + separatorWord + titleQuery;
                break;
            }
        }

        String[] fixesH = CryptoUtil.decrypt(getString(R.string.strKKFixeSNH)).split(delimiter);
        for (int i = 0; i <= fixesH.length - 1; i++) {
            if (titleQuery.toLowerCase().equals(fixesH[i])) {
                titleQuery = fixesH[fixesH.length - 1];
                searchQuery = artistQuery + separatorWord + titleQuery;
                break;
            }
        }
    }

    /**
     * Replaces each strCapsToNumberA word in text with the strCapsToNumberB entry at the same
     * index. It leaves the result in capsToNumberQuery and returns true when any word was found.
     * The two lists must line up by index, and replaceAll treats each word as a pattern.
     */
    private boolean normalizeDigits(String text) {
        capsToNumberQuery = "";
        String[] capsWords = CryptoUtil.decrypt(getString(R.string.strCapsToNumberA)).split(delimiter);
        String[] numbers = CryptoUtil.decrypt(getString(R.string.strCapsToNumberB)).split(delimiter);
        for (int i = 0; i < capsWords.length; i++) {
            if (text.contains(capsWords[i])) {
                text = text.replaceAll(capsWords[i], numbers[i]);
                capsToNumberQuery = text.replaceAll(capsWords[i], numbers[i]);
            }
        }
        return capsToNumberQuery != "" && capsToNumberQuery != null;
    }

    /**
     * Checks for a whole-query next or previous command in both word lists, ignoring case. A match
     * broadcasts navKeys[5] for next or navKeys[4] for previous and finishes with the matching
     * label. Any other query goes to matchFromPlaylist.
     */
    private void handleNavigationCommand() {
        navMatched = 0;
        String[] nextZh = nextKeysZh.split(delimiter);
        for (int i = 0; i <= nextZh.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(nextZh[i].toLowerCase())) {
                navMatched = 1;
                sendStateBroadcast(navKeys[5]);
                finishWithNavigation(nextLabel);
                break;
            }
        }

        String[] previousZh = prevKeysZh.split(delimiter);
        for (int i = 0; i <= previousZh.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(previousZh[i].toLowerCase())) {
                navMatched = 1;
                sendStateBroadcast(navKeys[4]);
                finishWithNavigation(prevLabel);
                break;
            }
        }

        String[] nextEn = nextKeysEn.split(delimiter);
        for (int i = 0; i <= nextEn.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(nextEn[i].toLowerCase())) {
                navMatched = 1;
                sendStateBroadcast(navKeys[5]);
                finishWithNavigation(nextLabel);
                break;
            }
        }

        String[] previousEn = prevKeysEn.split(delimiter);
        for (int i = 0; i <= previousEn.length - 1; i++) {
            if (searchQuery.toLowerCase().equals(previousEn[i].toLowerCase())) {
                navMatched = 1;
                sendStateBroadcast(navKeys[4]);
                finishWithNavigation(prevLabel);
                break;
            }
        }

        if (navMatched == 0) {
            matchFromPlaylist();
        }
    }

    /**
     * Replaces the first decrypted list entry found inside the query with the list's last entry.
     * It returns true in every case.
     */
    private boolean applyQueryFix() {
        String[] fixes = CryptoUtil.decrypt(getString(R.string.strKKFixeSiWithSoN_A)).split(delimiter);
        for (int i = 0; i <= fixes.length - 1; i++) {
            if (searchQuery.toLowerCase().contains(fixes[i])) {
                searchQuery = searchQuery.replace(fixes[i], fixes[fixes.length - 1]);
                break;
            }
        }
        return true;
    }

    private void finishWithNavigation(String label) {
        // resultLine holds the class name, serviceTag and the label, with no resultType.
        resultLine = HttpClientServiceK.class.getSimpleName() + delimiter + serviceTag + delimiter + label;
        broadcastResult();
        MainActivity.currentState = 1;
        MainActivity.maxRetries = 1;
        stopSelf();
    }

    // Looks for the newest release available in this app's territory and stores its id in collectionId
    private boolean findLatestRelease(String json) {
        // Dates are parsed with releaseDatePattern. Among releases whose territory list
        // contains territoryCode, the first one sets the baseline.
        SimpleDateFormat format = new SimpleDateFormat(releaseDatePattern);
        JSONArray releases;
        Date latestDate;
        String latestId;
        try {
            // A response without the releases array gives no release.
            releases = new JSONObject(json).getJSONArray(releasesKey);
            latestDate = null;
            latestId = "";
        } catch (JSONException e) {
            return false;
        }
        try {
            for (int i = 0; i < releases.length(); i++) {
                JSONObject release = releases.getJSONObject(i);
                String releaseId = "";
                String territories = "";
                String releaseDate = "";
                try {
                    releaseId = release.getString(releaseIdKey);
                    territories = release.getString(releaseTerritoriesKey);
                    releaseDate = release.getString(releaseDateKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Releases without the territory, or whose territory field could not be read, are
                // skipped.
                if (territories != "" && territories.contains(territoryCode)) {
                    if (latestId == "" && releaseId != "" && releaseDate != "") {
                        try {
                            latestDate = format.parse(releaseDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (releaseId == "" || releaseDate == "") {
                            continue;
                        }
                        try {
                            Date date = format.parse(releaseDate);
                            // Only a strictly newer date replaces the current one, and a tie keeps
                            // the earlier entry. For releases listed with dates 5, 9 and 7 on any
                            // scale, the one dated 9 wins.
                            if (date.getTime() - latestDate.getTime() <= 0L) {
                                continue;
                            }
                            latestDate = date;
                        } catch (ParseException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    latestId = releaseId;
                }
            }
            if (latestId != "") {
                // collectionId is written only on success, after fetchArtistReleases cleared it.
                collectionId = latestId;
                return true;
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Searches artistQuery with the typeParamB/kKeyP type. The artist is the last id before the
     * first case-sensitive occurrence of encodedArtist, and its page is loaded next. Otherwise the
     * plain search runs.
     */
    private void fetchByArtistName() {
        artistPageResponse = "";
        // artistQuery is searched with the typeParamB/kKeyP type.
        Request request = new Request.Builder().url(baseUrl + artistQuery + "&" + typeParamB + kKeyP + "&" + territoryParam + territoryCode + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (body.contains("\\")) {
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    artistPageResponse = cleaned.replace("\\", "");
                } else {
                    artistPageResponse = body;
                }
                // The escaped artist is looked for case-sensitively, and the id key searched for
                // is the literal id key, not idFieldKey.
                if (artistPageResponse.contains(encodedArtist)) {
                    int index = artistPageResponse.indexOf(encodedArtist);
                    if (index != -1) {
                        int idIndex = artistPageResponse.substring(0, index).lastIndexOf("\"id\":\"");
                        if (idIndex != -1) {
                            idIndex += 6;
                            String rest = artistPageResponse.substring(idIndex);
                            artistId = rest.substring(0, rest.indexOf("\""));
                        }
                    }
                    if (artistId != "" && artistId != null) {
                        fetchArtistPage();
                        return;
                    }
                }
                // No artist id, so the plain track search runs.
                isExactMatch = false;
                dispatchRequest(0);
            }
        });
    }

    /**
     * Compares the first word of each albumsKey item's name, lowercased, for exact equality with
     * target. target is compared as passed.
     */
    private boolean findCollectionByName(String json, String target) {
        collectionId = "";
        try {
            // Album items sit under albumsKey, then itemsKey.
            JSONArray items = new JSONObject(json).getJSONObject(albumsKey).getJSONArray(itemsKey);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id;
                String name;
                try {
                    id = item.getString(itemIdKey);
                    try {
                        name = item.getString(itemNameKey);
                        // Only the first space-separated word is compared, so "abc def" compares
                        // as "abc".
                        if (name.contains(" ")) {
                            name = name.substring(0, name.indexOf(" "));
                        }
                    } catch (JSONException e) {
                        name = "";
                    }
                } catch (JSONException e) {
                    name = "";
                    id = "";
                }
                // Only the name is lowercased, so target must be lowercase already to match.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id) && name.toLowerCase().equals(target)) {
                    collectionId = id;
                }
                if (!TextUtils.isEmpty(collectionId)) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return !TextUtils.isEmpty(collectionId);
    }

    /**
     * Loads the artist's id page. Without a preset, the track id is the last id before the title,
     * looked for as typed and then escaped; if none is found, the plain search runs. With
     * usePresetArtist, the preset songId is kept. collectArtistSongs then reads the page's ids.
     */
    private void fetchArtistPage() {
        artistPageResponse = "";
        Request request = new Request.Builder().url(idUrlBase + artistId + idUrlSuffix + territoryParam + territoryCode).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (body.contains("\\")) {
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    artistPageResponse = cleaned.replace("\\", "");
                } else {
                    artistPageResponse = body;
                }
                if (!usePresetArtist) {
                    if (artistPageResponse.toLowerCase().contains(titleQuery.toLowerCase())) {
                        int index = artistPageResponse.toLowerCase().indexOf(titleQuery.toLowerCase());
                        if (index != -1) {
                            int idIndex = artistPageResponse.substring(0, index).lastIndexOf("\"id\":\"");
                            if (idIndex != -1) {
                                idIndex += 6;
                                String rest = artistPageResponse.substring(idIndex);
                                songId = rest.substring(0, rest.indexOf("\""));
                            }
                        }
                        if (songId == "" || songId == null) {
                            isExactMatch = false;
                            dispatchRequest(0);
                            return;
                        }
                    } else {
                        // The escaped title is checked case-sensitively before its position is
                        // taken without regard to case.
                        if (!artistPageResponse.contains(encodedTitle)) {
                            isExactMatch = false;
                            dispatchRequest(0);
                            return;
                        }
                        int index = artistPageResponse.toLowerCase().indexOf(encodedTitle.toLowerCase());
                        if (index != -1) {
                            int idIndex = artistPageResponse.substring(0, index).lastIndexOf("\"id\":\"");
                            if (idIndex != -1) {
                                idIndex += 6;
                                String rest = artistPageResponse.substring(idIndex);
                                songId = rest.substring(0, rest.indexOf("\""));
                            }
                        }
                        if (songId == "" || songId == null) {
                            isExactMatch = false;
                            dispatchRequest(0);
                            return;
                        }
                    }
                }
                collectArtistSongs();
            }
        });
    }

    /**
     * Returns true and sets playlistId for the first item under playlistsKey whose lowercased
     * titleKey name contains target.
     */
    private boolean findPlaylistIdByName(String json, String target) {
        playlistId = "";
        try {
            JSONArray items = new JSONObject(json).getJSONObject(playlistsKey).getJSONArray(itemsKey);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id;
                String name;
                try {
                    id = item.getString(itemIdKey);
                    try {
                        name = item.getString(titleKey);
                    } catch (JSONException e) {
                        name = "";
                    }
                } catch (JSONException e) {
                    id = "";
                    name = "";
                }
                // The title is lowercased, so target must be lowercase to match.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(id) && name.toLowerCase().contains(target)) {
                    playlistId = id;
                }
                if (!TextUtils.isEmpty(playlistId)) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return !TextUtils.isEmpty(playlistId);
    }

    /**
     * Collects ids backward from each lastIndexMarker, like collectPagedIds, but drops entries
     * whose territoriesKey list does not contain territoryCode. songId is moved to the front after
     * shuffling.
     */
    private void collectArtistSongs() {
        collectedSongIds = "";
        int round = 0;
        while (round <= 100) {
            if (round < 100 && artistPageResponse.contains(idFieldKey) && artistPageResponse.indexOf("\"" + idFieldKey + "\":\"") != -1) {
                int markerIndex = artistPageResponse.lastIndexOf(lastIndexMarker);
                boolean available = true;
                String id;
                if (markerIndex != -1) {
                    int length = artistPageResponse.length();
                    // The territory check reads 100 characters from the marker. When the page ends
                    // sooner, the entry counts as available.
                    int end = markerIndex + 100;
                    if (length >= end) {
                        String section = artistPageResponse.substring(markerIndex, end);
                        int listIndex = section.indexOf("\"" + territoriesKey + "\":[");
                        if (listIndex != -1) {
                            // The list is read from 25 characters past the key's start up to the
                            // next ]. An entry whose list lacks territoryCode is dropped.
                            listIndex += 25;
                            String rest = section.substring(listIndex);
                            int closeIndex = rest.indexOf("]");
                            if (closeIndex != -1 && !rest.substring(0, closeIndex).contains(territoryCode)) {
                                available = false;
                            }
                        }
                    }
                    int idIndex = artistPageResponse.substring(0, markerIndex).lastIndexOf("\"" + idFieldKey + "\":\"");
                    if (idIndex != -1) {
                        String value = artistPageResponse.substring(idIndex + 6, markerIndex);
                        int quoteIndex = value.indexOf("\"");
                        if (quoteIndex != -1) {
                            id = value.substring(0, quoteIndex);
                        } else {
                            id = "";
                        }
                    } else {
                        id = "";
                    }
                    artistPageResponse = artistPageResponse.substring(0, idIndex);
                } else {
                    artistPageResponse = "";
                    id = "";
                }
                // Dropped entries still cut the text, so the scan moves on.
                if (collectedSongIds != "" && available) {
                    id = collectedSongIds + delimiter + id;
                    collectedSongIds = id;
                } else if (available) {
                    collectedSongIds = id;
                }
                round++;
                continue;
            }
            if (round == 100) {
                List<String> list = Arrays.asList(collectedSongIds.split(delimiter));
                shuffleIndices(list.size());
                for (int j = 0; j < list.size(); j++) {
                    collectedSongIds = j == 0 ? list.get(shuffledIndices[j].intValue()) : collectedSongIds + delimiter + list.get(shuffledIndices[j].intValue());
                }
                resultType = 2;
                if (songId != "" && songId != null) {
                    collectedSongIds = moveToFront(songId, collectedSongIds);
                }
            } else {
                String ids = collectedSongIds;
                if (ids == "") {
                    // No ids were found, so the plain track search runs.
                    isExactMatch = false;
                    dispatchRequest(0);
                    return;
                }
                List<String> list = Arrays.asList(ids.split(delimiter));
                shuffleIndices(list.size());
                for (int j = 0; j < list.size(); j++) {
                    collectedSongIds = j == 0 ? list.get(shuffledIndices[j].intValue()) : collectedSongIds + delimiter + list.get(shuffledIndices[j].intValue());
                }
                resultType = 2;
                if (songId != "" && songId != null) {
                    collectedSongIds = moveToFront(songId, collectedSongIds);
                }
            }
            finishWithResult();
            break;
        }
    }

    /**
     * Replaces numbers with words from the decrypted strNumberCaps list, indexed by value. It
     * counts down from 10, so "10" becomes entry 10 rather than entries 1 and 0. It returns true
     * when any number was found and leaves the result in cachedEscapedQuery. The list needs 11
     * entries.
     */
    private boolean convertDigitsToCaps(String text) {
        cachedEscapedQuery = "";
        String[] capsWords = CryptoUtil.decrypt(getString(R.string.strNumberCaps)).split(delimiter);
        for (int i = 0; i <= 10; i++) {
            int number = 10 - i;
            if (text.contains(String.valueOf(number))) {
                text = text.replaceAll(String.valueOf(number), capsWords[number]);
                cachedEscapedQuery = text.replaceAll(String.valueOf(number), capsWords[number]);
            }
        }
        return cachedEscapedQuery != "" && cachedEscapedQuery != null;
    }

    /**
     * Reads the stored rows 1 to count. The first row of type artist with an alias that starts the
     * query writes the rewritten query to normalizedQuery, which normalizeQuery(0) reads later.
     * searchQuery itself is unchanged, and the method returns true in every case.
     */
    private boolean applyArtistSubstitution() {
        if (settingsStore.count() > 0) {
            boolean replaced = false;
            for (int i = 1; i <= settingsStore.count() && !replaced; i++) {
                // Rows are looked up by their number as a string, so they must be numbered 1 to
                // count.
                if (settingsStore.getType(String.valueOf(i)).equals("artist")) {
                    String[] aliases = settingsStore.getKeywords(String.valueOf(i)).split(delimiter);
                    for (int k = 0; k <= aliases.length - 1; k++) {
                        if (searchQuery.toLowerCase().startsWith(aliases[k])) {
                            normalizedQuery = searchQuery.replace(aliases[k], settingsStore.getReplacement(String.valueOf(i)));
                            replaced = true;
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Works like applyArtistSubstitution but for rows of type track. It needs the whole query to
     * equal an alias and replaces searchQuery itself. It returns true in every case.
     */
    private boolean applyTrackSubstitution() {
        if (settingsStore.count() > 0) {
            boolean replaced = false;
            for (int i = 1; i <= settingsStore.count() && !replaced; i++) {
                if (settingsStore.getType(String.valueOf(i)).equals("track")) {
                    String[] aliases = settingsStore.getKeywords(String.valueOf(i)).split(delimiter);
                    for (int k = 0; k <= aliases.length - 1; k++) {
                        if (searchQuery.toLowerCase().equals(aliases[k])) {
                            searchQuery = settingsStore.getReplacement(String.valueOf(i));
                            replaced = true;
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when text equals an entry of the decrypted strUSN_A list; usnReplacement is then that
     * list's first entry. Otherwise usnReplacement is cleared.
     */
    private boolean isUsnWord(String text) {
        usnReplacement = "";
        String[] words = CryptoUtil.decrypt(getString(R.string.strUSN_A)).split(delimiter);
        for (int i = 0; i <= words.length - 1; i++) {
            if (text.toLowerCase().equals(words[i])) {
                usnReplacement = words[0];
                break;
            }
        }
        return !TextUtils.isEmpty(usnReplacement);
    }

    /**
     * Scans the hcsKeyI items for names matching the query, in the same three tiers as
     * pickSongFromJson. It returns the first exact name match, or else the first partial match. A
     * second exact match ends the scan. albumMatchedName holds the name of the exact or first
     * partial match stored last, for fetchTrackSearch. It returns null when nothing matched or the
     * JSON lacks the list.
     */
    private String pickAlbumFromJson(String json, String query) {
        albumMatchedName = "";
        albumPartialId = "";
        albumPartialIdB = "";
        albumExactId = "";
        albumExactIdB = "";
        albumPartialIds = new ArrayList<>();
        albumPartialIdsB = new ArrayList<>();
        albumExactIds = new ArrayList<>();
        albumExactIdsB = new ArrayList<>();
        try {
            JSONArray items = new JSONObject(json).getJSONObject(hcsKeyI).getJSONArray(itemsKey);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id;
                String name;
                try {
                    id = item.getString(itemIdKey);
                    try {
                        name = item.getString(itemNameKey);
                    } catch (JSONException e) {
                        name = "";
                    }
                } catch (JSONException e) {
                    id = "";
                    name = "";
                }
                ArrayList<String> list;
                if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(escapeNonAlnum(query.toLowerCase()))) {
                    if (TextUtils.isEmpty(id) || !name.toLowerCase().equals(escapeNonAlnum(query.toLowerCase()))) {
                        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(albumPartialId)) {
                            albumPartialId = id;
                            albumMatchedName = name;
                            list = albumPartialIds;
                        } else {
                            if (TextUtils.isEmpty(id) || !TextUtils.isEmpty(albumPartialIdB)) {
                                continue;
                            }
                            albumPartialIdB = id;
                            list = albumPartialIdsB;
                        }
                    } else {
                        if (!TextUtils.isEmpty(albumExactId)) {
                            if (!TextUtils.isEmpty(albumExactIdB)) {
                                continue;
                            }
                            albumExactIdB = id;
                            // A second exact match is recorded and ends the scan, but it is not
                            // returned.
                            albumExactIdsB.add(0, id);
                            break;
                        }
                        albumExactId = id;
                        albumMatchedName = name;
                        list = albumExactIds;
                    }
                } else if (convertDigitsToCaps(query)) {
                    if (TextUtils.isEmpty(name) || !name.toLowerCase().contains(escapeNonAlnum(cachedEscapedQuery.toLowerCase()))) {
                        continue;
                    }
                    if (TextUtils.isEmpty(id) || !name.toLowerCase().equals(escapeNonAlnum(cachedEscapedQuery.toLowerCase()))) {
                        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(albumPartialId)) {
                            albumPartialId = id;
                            albumMatchedName = name;
                            list = albumPartialIds;
                        } else {
                            if (TextUtils.isEmpty(id) || !TextUtils.isEmpty(albumPartialIdB)) {
                                continue;
                            }
                            albumPartialIdB = id;
                            list = albumPartialIdsB;
                        }
                    } else {
                        if (!TextUtils.isEmpty(albumExactId)) {
                            if (!TextUtils.isEmpty(albumExactIdB)) {
                                continue;
                            }
                            albumExactIdB = id;
                            albumExactIdsB.add(0, id);
                            break;
                        }
                        albumExactId = id;
                        albumMatchedName = name;
                        list = albumExactIds;
                    }
                } else {
                    // Tier three checks containment with the raw query but equality with the
                    // escaped query.
                    if (TextUtils.isEmpty(name) || !name.toLowerCase().contains(query.toLowerCase())) {
                        continue;
                    }
                    if (TextUtils.isEmpty(id) || !name.toLowerCase().equals(escapeNonAlnum(query.toLowerCase()))) {
                        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(albumPartialId)) {
                            albumPartialId = id;
                            albumMatchedName = name;
                            list = albumPartialIds;
                        } else {
                            if (TextUtils.isEmpty(id) || !TextUtils.isEmpty(albumPartialIdB)) {
                                continue;
                            }
                            albumPartialIdB = id;
                            list = albumPartialIdsB;
                        }
                    } else {
                        if (!TextUtils.isEmpty(albumExactId)) {
                            if (!TextUtils.isEmpty(albumExactIdB)) {
                                continue;
                            }
                            albumExactIdB = id;
                            albumExactIdsB.add(0, id);
                            break;
                        }
                        albumExactId = id;
                        albumMatchedName = name;
                        list = albumExactIds;
                    }
                }
                // Each id is inserted at the front, so each list holds its newest id first.
                list.add(0, id);
            }
            if (TextUtils.isEmpty(albumPartialId) && TextUtils.isEmpty(albumExactId)) {
                return null;
            }
            if (!TextUtils.isEmpty(albumExactId)) {
                return albumExactId;
            }
            return albumPartialId;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scans tracksKey track items for names matching the query in three tiers: the escaped query,
     * the digit-word form from convertDigitsToCaps, then the raw query. An exact name match goes
     * to bestCandidates and a second one to tieCandidates. Partial matches fill primaryCandidates,
     * then secondaryCandidates. Each list holds track id, album id and owner id at 0, 1 and 2, and
     * items without an id are skipped. Returns the best exact id, else the first partial id, else
     * null, which is also returned on a parse error.
     */
    private String pickSongFromJson(String json, String query) {
        trackMatchedName = "";
        partialTrackId = "";
        partialTrackIdB = "";
        exactTrackId = "";
        exactTrackIdB = "";
        exactTrackDate = "";
        exactTrackDateB = "";
        primaryCandidates = new ArrayList<>();
        secondaryCandidates = new ArrayList<>();
        bestCandidates = new ArrayList<>();
        tieCandidates = new ArrayList<>();
        new ArrayList<>();
        new ArrayList<>();
        try {
            JSONArray items = new JSONObject(json).getJSONObject(tracksKey).getJSONArray(itemsKey);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = "";
                String name = "";
                String albumId = "";
                String releaseDate = "";
                String ownerId = "";
                try {
                    id = item.getString(itemIdKey);
                    name = item.getString(itemNameKey);
                    // A name holding both titleSeparator and titleSuffixMarker is cut before the
                    // separator and trimmed, so the suffix part does not block an exact match.
                    if (name.indexOf(titleSeparator) >= 0 && name.indexOf(titleSuffixMarker) >= 0) {
                        name = name.substring(0, name.indexOf(titleSeparator)).trim();
                    }
                    albumId = item.getJSONObject(albumKey).getString(itemIdKey);
                    releaseDate = item.getJSONObject(albumKey).getString(albumReleaseDateKey);
                    ownerId = item.getJSONObject(albumKey).getJSONObject(artistKey).getString(itemIdKey);
                } catch (JSONException e) {
                }
                ArrayList<String> list;
                if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(escapeNonAlnum(query.toLowerCase()))) {
                    if (TextUtils.isEmpty(id) || !name.toLowerCase().equals(escapeNonAlnum(query.toLowerCase()))) {
                        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(partialTrackId)) {
                            partialTrackId = id;
                            trackMatchedName = name;
                            primaryCandidates.add(0, id);
                            primaryCandidates.add(1, albumId);
                            list = primaryCandidates;
                        } else {
                            if (TextUtils.isEmpty(id) || !TextUtils.isEmpty(partialTrackIdB)) {
                                continue;
                            }
                            partialTrackIdB = id;
                            secondaryCandidates.add(0, id);
                            secondaryCandidates.add(1, albumId);
                            list = secondaryCandidates;
                        }
                    } else {
                        if (!TextUtils.isEmpty(exactTrackId)) {
                            if (!TextUtils.isEmpty(exactTrackIdB)) {
                                continue;
                            }
                            exactTrackIdB = id;
                            exactTrackDateB = releaseDate;
                            tieCandidates.add(0, id);
                            tieCandidates.add(1, albumId);
                            tieCandidates.add(2, ownerId);
                            // For a second exact match, the scan stops here with the first as best
                            // unless the new album date sorts before the first one's. Dates
                            // compare as strings; with the date strings "x1" and "x2", the "x1"
                            // entry becomes best.
                            if (TextUtils.isEmpty(exactTrackDate) || TextUtils.isEmpty(exactTrackDateB) || exactTrackDateB.compareTo(exactTrackDate) >= 0) {
                                break;
                            }
                            exactTrackId = exactTrackIdB;
                            exactTrackDate = exactTrackDateB;
                            // The new best triple is inserted at the front, so indexes 0 to 2 hold
                            // the current best and older entries move behind it.
                            bestCandidates.add(0, exactTrackId);
                            bestCandidates.add(1, albumId);
                            bestCandidates.add(2, ownerId);
                            exactTrackIdB = "";
                            exactTrackDateB = "";
                            // Clearing the tie list lets a later exact match become the new
                            // alternative.
                            tieCandidates.clear();
                            continue;
                        }
                        exactTrackId = id;
                        exactTrackDate = releaseDate;
                        trackMatchedName = name;
                        bestCandidates.add(0, id);
                        bestCandidates.add(1, albumId);
                        list = bestCandidates;
                    }
                } else if (convertDigitsToCaps(query)) {
                    if (TextUtils.isEmpty(name) || !name.toLowerCase().contains(escapeNonAlnum(cachedEscapedQuery.toLowerCase()))) {
                        continue;
                    }
                    if (TextUtils.isEmpty(id) || !name.toLowerCase().equals(escapeNonAlnum(cachedEscapedQuery.toLowerCase()))) {
                        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(partialTrackId)) {
                            partialTrackId = id;
                            trackMatchedName = name;
                            primaryCandidates.add(0, id);
                            primaryCandidates.add(1, albumId);
                            list = primaryCandidates;
                        } else {
                            if (TextUtils.isEmpty(id) || !TextUtils.isEmpty(partialTrackIdB)) {
                                continue;
                            }
                            partialTrackIdB = id;
                            secondaryCandidates.add(0, id);
                            secondaryCandidates.add(1, albumId);
                            list = secondaryCandidates;
                        }
                    } else {
                        if (!TextUtils.isEmpty(exactTrackId)) {
                            if (!TextUtils.isEmpty(exactTrackIdB)) {
                                continue;
                            }
                            exactTrackIdB = id;
                            exactTrackDateB = releaseDate;
                            tieCandidates.add(0, id);
                            tieCandidates.add(1, albumId);
                            tieCandidates.add(2, ownerId);
                            if (TextUtils.isEmpty(exactTrackDate) || TextUtils.isEmpty(exactTrackDateB) || exactTrackDateB.compareTo(exactTrackDate) >= 0) {
                                break;
                            }
                            exactTrackId = exactTrackIdB;
                            exactTrackDate = exactTrackDateB;
                            bestCandidates.add(0, exactTrackId);
                            bestCandidates.add(1, albumId);
                            bestCandidates.add(2, ownerId);
                            exactTrackIdB = "";
                            exactTrackDateB = "";
                            tieCandidates.clear();
                            continue;
                        }
                        exactTrackId = id;
                        exactTrackDate = releaseDate;
                        trackMatchedName = name;
                        bestCandidates.add(0, id);
                        bestCandidates.add(1, albumId);
                        list = bestCandidates;
                    }
                } else {
                    if (TextUtils.isEmpty(name) || !name.toLowerCase().contains(query.toLowerCase())) {
                        continue;
                    }
                    if (TextUtils.isEmpty(id) || !name.toLowerCase().equals(escapeNonAlnum(query.toLowerCase()))) {
                        if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(partialTrackId)) {
                            partialTrackId = id;
                            trackMatchedName = name;
                            primaryCandidates.add(0, id);
                            primaryCandidates.add(1, albumId);
                            list = primaryCandidates;
                        } else {
                            if (TextUtils.isEmpty(id) || !TextUtils.isEmpty(partialTrackIdB)) {
                                continue;
                            }
                            partialTrackIdB = id;
                            secondaryCandidates.add(0, id);
                            secondaryCandidates.add(1, albumId);
                            list = secondaryCandidates;
                        }
                    } else {
                        if (!TextUtils.isEmpty(exactTrackId)) {
                            if (!TextUtils.isEmpty(exactTrackIdB)) {
                                continue;
                            }
                            exactTrackIdB = id;
                            exactTrackDateB = releaseDate;
                            tieCandidates.add(0, id);
                            tieCandidates.add(1, albumId);
                            tieCandidates.add(2, ownerId);
                            if (TextUtils.isEmpty(exactTrackDate) || TextUtils.isEmpty(exactTrackDateB) || exactTrackDateB.compareTo(exactTrackDate) >= 0) {
                                break;
                            }
                            exactTrackId = exactTrackIdB;
                            exactTrackDate = exactTrackDateB;
                            bestCandidates.add(0, exactTrackId);
                            bestCandidates.add(1, albumId);
                            bestCandidates.add(2, ownerId);
                            exactTrackIdB = "";
                            exactTrackDateB = "";
                            tieCandidates.clear();
                            continue;
                        }
                        exactTrackId = id;
                        exactTrackDate = releaseDate;
                        trackMatchedName = name;
                        bestCandidates.add(0, id);
                        bestCandidates.add(1, albumId);
                        list = bestCandidates;
                    }
                }
                // The owner id completes the triple for the list chosen above. The tie branches
                // add it themselves and never reach this line.
                list.add(2, ownerId);
            }
            if (TextUtils.isEmpty(partialTrackId) && TextUtils.isEmpty(exactTrackId)) {
                return null;
            }
            if (!TextUtils.isEmpty(exactTrackId)) {
                return exactTrackId;
            }
            return partialTrackId;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sorts in place, longest first, and returns the same array. Each position swaps with any
     * longer entry found while scanning from the end. For {"ab", "abcd", "a"}, position 0 swaps
     * with "abcd" and gives {"abcd", "ab", "a"}. Entries of equal length are never swapped.
     */
    private String[] sortByLengthDesc(String[] values) {
        for (int i = 0; i < values.length; i++) {
            for (int j = values.length - 1; j > i; j--) {
                if (values[i].length() < values[j].length()) {
                    String temp = values[i];
                    values[i] = values[j];
                    values[j] = temp;
                }
            }
        }
        return values;
    }

    /**
     * Searches normalizedQuery with the typeParamB/kKeyU type, using hcsKeyJ in place of
     * requestSuffixB. It keeps the response in albumSearchResponse and moves on to
     * fetchTrackSearch, which needs both responses.
     */
    private void fetchRawPlaylist() {
        albumSearchResponse = "";
        Request request = new Request.Builder().url(baseUrl + normalizedQuery + "&" + typeParamB + kKeyU + "&" + territoryParam + territoryCode + "&" + requestSuffixA + hcsKeyJ).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    // A body that parses is re-serialized by JSONObject before the backslash
                    // cleanup; one that does not parse is cleaned as received.
                    body = new JSONObject(body).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (body.contains("\\")) {
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    albumSearchResponse = cleaned.replace("\\", "");
                } else {
                    albumSearchResponse = body;
                }
                fetchTrackSearch();
            }
        });
    }

    /**
     * Searches searchQuery as a track, with hcsKeyJ as the suffix. It then compares the best track
     * match with the best album match from albumSearchResponse. The plain track search runs only
     * when both exist, the album name is at least as long as the track name, and the track name is
     * not excludedTitle. Every other case goes to searchByTitle. For example, the album "abc def"
     * against the track "abc" takes the plain search.
     */
    private void fetchTrackSearch() {
        trackSearchResponse = "";
        Request request = new Request.Builder().url(baseUrl + searchQuery + "&" + territoryParam + territoryCode + "&" + typeParam + trackType + "&" + requestSuffixA + hcsKeyJ).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    body = new JSONObject(body).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (body.contains("\\")) {
                    if (body.contains("\\\"")) {
                        body = body.replace("\\\"", "");
                    }
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    trackSearchResponse = cleaned.replace("\\", "");
                } else {
                    trackSearchResponse = body;
                }
                if (!TextUtils.isEmpty(pickSongFromJson(trackSearchResponse, searchQuery))) {
                    if (!TextUtils.isEmpty(pickAlbumFromJson(albumSearchResponse, searchQuery))) {
                        // Both pick methods may have set cachedEscapedQuery through
                        // convertDigitsToCaps. Clearing it keeps the next plain search on
                        // searchQuery.
                        cachedEscapedQuery = "";
                        if (albumMatchedName.length() >= trackMatchedName.length()
                                && !trackMatchedName.equals(excludedTitle)) {
                            dispatchRequest(0);
                            return;
                        }
                    } else {
                        cachedEscapedQuery = "";
                    }
                } else {
                    cachedEscapedQuery = "";
                }
                searchByTitle();
            }
        });
    }

    /**
     * Search with the typeParam/albumKey type. onArtistSearchLoaded decides the next step.
     */
    private void fetchPlaylistResult() {
        searchResponse = "";
        // albumKey also serves as the type value in this request.
        Request request = new Request.Builder().url(baseUrl + searchQuery + "&" + territoryParam + territoryCode + "&" + typeParam + albumKey + "&" + requestSuffixA + requestSuffixB).addHeader(userAgentKey, KeepPublikStringService.agentName + " " + KeepPublikStringService.versionTag).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                finishWithError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (body.contains("\\")) {
                    String cleaned = body.contains("\\\"") ? body.replace("\\\"", "") : body;
                    searchResponse = cleaned.replace("\\", "");
                } else {
                    searchResponse = body;
                }
                onArtistSearchLoaded();
            }
        });
    }

    /**
     * Finish for the keyword-rule gates. It sends state 14 or 15, then reports resultLine as
     * finishWithResult does, without choosing any ids.
     */
    public void finishServiceWithType() {
        if (electronicMatchFlag) {
            sendStateBroadcast("14");
        } else if (secondaryMatchFlag) {
            sendStateBroadcast("15");
        }

        if (resolvedName != "" && resolvedName != null) {
            // resultLine is the class name, serviceTag and resultType joined by the
            // delimiter, plus resolvedName when one was found.
            resultLine = HttpClientServiceK.class.getSimpleName() + delimiter + serviceTag + delimiter + String.valueOf(resultType) + delimiter + resolvedName;
        } else {
            resultLine = HttpClientServiceK.class.getSimpleName() + delimiter + serviceTag + delimiter + String.valueOf(resultType);
        }
        broadcastResult();
        // Sets MainActivity's state statics before stopping, as each finish method here does.
        MainActivity.currentState = 1;
        MainActivity.maxRetries = 1;
        stopSelf();
    }

    /**
     * Publishes the best result held and stops the service. The first case that holds wins: a
     * personal playlist pick (resultType 7), album ids plus collected ids with the album first
     * (6), collected ids, preset ids, album ids, and last the single songId. With nothing,
     * MainActivity.autoRetry is set and no state is broadcast. The other cases keep whatever
     * resultType earlier steps set.
     */
    public void finishWithResult() {
        if (matchType == 2 && ControlKK.pendingSong != null && ControlKK.pendingSong != "") {
            resultType = 7;
            sendStateBroadcast(navKeys[13]);
        } else if (collectedSongIds != null && collectedSongIds != "" && playlistSongIds != null && playlistSongIds != "") {
            resultType = 6;
            ControlKK.songList = playlistSongIds + delimiter + collectedSongIds;
            sendStateBroadcast(navKeys[7]);
        } else if (collectedSongIds != null && collectedSongIds != "") {
            ControlKK.songList = collectedSongIds;
            sendStateBroadcast(navKeys[7]);
        } else if (presetSongList != null && presetSongList != "") {
            ControlKK.songList = presetSongList;
            sendStateBroadcast(navKeys[7]);
        } else if (playlistSongIds != null && playlistSongIds != "") {
            ControlKK.songList = playlistSongIds;
            sendStateBroadcast(navKeys[7]);
        } else if (songId == null || songId == "") {
            MainActivity.autoRetry = true;
        } else {
            ControlKK.currentSong = songId;
            sendStateBroadcast(navKeys[8]);
        }

        if (resolvedName != "" && resolvedName != null) {
            resultLine = HttpClientServiceK.class.getSimpleName() + delimiter + serviceTag + delimiter + String.valueOf(resultType) + delimiter + resolvedName;
        } else {
            resultLine = HttpClientServiceK.class.getSimpleName() + delimiter + serviceTag + delimiter + String.valueOf(resultType);
        }
        broadcastResult();
        MainActivity.currentState = 1;
        MainActivity.maxRetries = 1;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        initialQuery = searchQuery;
        electronicMatchFlag = secondaryMatchFlag = false;
        serviceRunning = true;
        super.onCreate();
        helper = new CryptoUtil(this);

        delimiter = CryptoUtil.decrypt(getString(R.string.strHcsMk));
        wccKeyA = CryptoUtil.decrypt(getString(R.string.strWCCK_A));
        wccKeyG = CryptoUtil.decrypt(getString(R.string.strWCCK_G));
        // Builds a history entry from two decrypted parts and the query, and marks it pending in
        // ControlKK.
        ControlKK.historyLog = wccKeyG + wccKeyA + searchQuery;
        ControlKK.pendingSave = true;
        CryptoUtil.decrypt(getString(R.string.strHcsAk));
        baseUrl = CryptoUtil.decrypt(getString(R.string.strHcsBk));
        territoryParam = CryptoUtil.decrypt(getString(R.string.strHcsCk));
        territoryCode = CryptoUtil.decrypt(getString(R.string.strHcsDk));
        userAgentKey = CryptoUtil.decrypt(getString(R.string.strHcsEk));
        wordSwapFrom = CryptoUtil.decrypt(getString(R.string.strMM_A));
        wordSwapTo = CryptoUtil.decrypt(getString(R.string.strMM_B));
        popularKeyB = CryptoUtil.decrypt(getString(R.string.strKKboxPopularB));
        CryptoUtil.decrypt(getString(R.string.strKKboxPopularC));
        popularKeyD = CryptoUtil.decrypt(getString(R.string.strKKboxPopularD));
        popularKeyDa = CryptoUtil.decrypt(getString(R.string.strKKboxPopularDa));
        popularKeyDb = CryptoUtil.decrypt(getString(R.string.strKKboxPopularDb));
        CryptoUtil.decrypt(getString(R.string.strKKboxPopularDc));
        popularKeyE = CryptoUtil.decrypt(getString(R.string.strKKboxPopularE));
        popularKeyF = CryptoUtil.decrypt(getString(R.string.strKKboxPopularF));
        popularKeyG = CryptoUtil.decrypt(getString(R.string.strKKboxPopularG));
        popularKeyH = CryptoUtil.decrypt(getString(R.string.strKKboxPopularH));
        popularKeyI = CryptoUtil.decrypt(getString(R.string.strKKboxPopularI));
        popularKeyJ = CryptoUtil.decrypt(getString(R.string.strKKboxPopularJ));
        popularKeyK = CryptoUtil.decrypt(getString(R.string.strKKboxPopularK));
        popularKeyL = CryptoUtil.decrypt(getString(R.string.strKKboxPopularL));
        CryptoUtil.decrypt(getString(R.string.strKKboxPopularM));
        CryptoUtil.decrypt(getString(R.string.strKKboxPopularN));
        popularKeyO = CryptoUtil.decrypt(getString(R.string.strKKboxPopularO));
        popularKeyP = CryptoUtil.decrypt(getString(R.string.strKKboxPopularP));
        popularKeyQ = CryptoUtil.decrypt(getString(R.string.strKKboxPopularQ));
        popularKeyR = CryptoUtil.decrypt(getString(R.string.strKKboxPopularR));
        popularKeyRa = CryptoUtil.decrypt(getString(R.string.strKKboxPopularRa));
        popularKeyS = CryptoUtil.decrypt(getString(R.string.strKKboxPopularS));
        popularKeyT = CryptoUtil.decrypt(getString(R.string.strKKboxPopularT));
        popularKeyU = CryptoUtil.decrypt(getString(R.string.strKKboxPopularU));
        CryptoUtil.decrypt(getString(R.string.strKKboxPopularV));
        popularKeyVa = CryptoUtil.decrypt(getString(R.string.strKKboxPopularVa));
        CryptoUtil.decrypt(getString(R.string.strKKboxPopularW));
        popularKeyX = CryptoUtil.decrypt(getString(R.string.strKKboxPopularX));
        popularKeyXa = CryptoUtil.decrypt(getString(R.string.strKKboxPopularXa));
        popularKeyY = CryptoUtil.decrypt(getString(R.string.strKKboxPopularY));
        popularKeyZ = CryptoUtil.decrypt(getString(R.string.strKKboxPopularZ));
        titleKey = CryptoUtil.decrypt(getString(R.string.strKKboxPopularAb));

        searchKeysList = CryptoUtil.decrypt(getString(R.string.strKKboxPopularAa)).split(delimiter);
        processedKeys = CryptoUtil.decrypt(getString(R.string.strKKboxPopularAc)).split(delimiter);
        splitKeysList = CryptoUtil.decrypt(getString(R.string.strKKboxPopularAd)).split(delimiter);
        sectionKeys = CryptoUtil.decrypt(getString(R.string.strKKboxPopularAe)).split(delimiter);
        altKeys = CryptoUtil.decrypt(getString(R.string.strKKboxPopularAf)).split(delimiter);

        allKeywords = CryptoUtil.decrypt(getString(R.string.strKKboxPopularAll));
        nextKeysZh = CryptoUtil.decrypt(getString(R.string.strKKboxNext_Zh));
        nextKeysEn = CryptoUtil.decrypt(getString(R.string.strKKboxNext_En));
        prevKeysZh = CryptoUtil.decrypt(getString(R.string.strKKboxPrevious_Zh));
        prevKeysEn = CryptoUtil.decrypt(getString(R.string.strKKboxPrevious_En));
        nextLabel = CryptoUtil.decrypt(getString(R.string.strKKboxNext));
        prevLabel = CryptoUtil.decrypt(getString(R.string.strKKboxPrevious));
        CryptoUtil.decrypt(getString(R.string.strKKboxPersonalA));
        CryptoUtil.decrypt(getString(R.string.strKKboxPersonalB));
        playlistDelimKeys = CryptoUtil.decrypt(getString(R.string.strKKboxPersonalC));
        playlistKeysB = CryptoUtil.decrypt(getString(R.string.strKKboxPersonalE));

        territoriesKey = CryptoUtil.decrypt(getString(R.string.strKKboxAA));
        requestSuffixA = CryptoUtil.decrypt(getString(R.string.strKKboxAC));
        requestSuffixB = CryptoUtil.decrypt(getString(R.string.strKKboxAD));
        typeMarkerKey = CryptoUtil.decrypt(getString(R.string.strKKboxAG));
        typeMarkerValue = CryptoUtil.decrypt(getString(R.string.strKKboxAH));

        playlistDelim = CryptoUtil.decrypt(getString(R.string.strKKboxPersonalD));
        personalNextPrefix = CryptoUtil.decrypt(getString(R.string.strKKboxPersonalDnext));
        personalPreviousPrefix = CryptoUtil.decrypt(getString(R.string.strKKboxPersonalDprevious));

        CryptoUtil.decrypt(getString(R.string.strKKboxFindSingerA));

        playlistUrlBase = CryptoUtil.decrypt(getString(R.string.strHcsHk));
        urlTail = CryptoUtil.decrypt(getString(R.string.strHcsIk));
        CryptoUtil.decrypt(getString(R.string.strHcsJk));
        idFieldKey = CryptoUtil.decrypt(getString(R.string.strHcsKk));
        albumFieldKey = CryptoUtil.decrypt(getString(R.string.strHcsLk));
        errorTitle = getString(R.string.strHcsNk);

        separatorWord = CryptoUtil.decrypt(getString(R.string.strMediumWordZhAk));
        endMarker = CryptoUtil.decrypt(getString(R.string.strMediumWordZhBk));

        fixArtist = CryptoUtil.decrypt(getString(R.string.strFixKKAa));
        fixTitle = CryptoUtil.decrypt(getString(R.string.strFixKKAb));
        fixedTitle = CryptoUtil.decrypt(getString(R.string.strFixKKAc));

        escapePrefix = CryptoUtil.decrypt(getString(R.string.strCtoUk));

        trailingWordsZh = CryptoUtil.decrypt(getString(R.string.strKKFixeSGDZhA));
        leadingWordsEn = CryptoUtil.decrypt(getString(R.string.strKKFixeSGDEnStartWithA));

        kKeyP = CryptoUtil.decrypt(getString(R.string.strKKboxP));
        typeParamB = CryptoUtil.decrypt(getString(R.string.strKKboxQ));
        trackType = CryptoUtil.decrypt(getString(R.string.strKKboxR));
        popularKeyLZh = CryptoUtil.decrypt(getString(R.string.strKKboxLZh));
        CryptoUtil.decrypt(getString(R.string.strKKboxLEn));
        CryptoUtil.decrypt(getString(R.string.strKKboxMa));
        CryptoUtil.decrypt(getString(R.string.strKKboxMb));
        playlistType = CryptoUtil.decrypt(getString(R.string.strKKboxN));
        typeParam = CryptoUtil.decrypt(getString(R.string.strKKboxO));

        popularKeyLZhList = popularKeyLZh.split(delimiter);

        kKeyU = CryptoUtil.decrypt(getString(R.string.strKKboxU));
        idUrlBase = CryptoUtil.decrypt(getString(R.string.strKKboxV));
        idUrlSuffix = CryptoUtil.decrypt(getString(R.string.strKKboxW));
        lastIndexMarker = CryptoUtil.decrypt(getString(R.string.strKKboxX));
        searchUrlBase = CryptoUtil.decrypt(getString(R.string.strKKboxY));
        playlistsKey = CryptoUtil.decrypt(getString(R.string.strKKboxZ));
        serviceTag = CryptoUtil.decrypt(getString(R.string.strKKboxA));

        artistSearchKeyB = CryptoUtil.decrypt(getString(R.string.strKKFixeSGAa));
        artistSearchKey = CryptoUtil.decrypt(getString(R.string.strKKFixeSGAb));

        prefixListA = CryptoUtil.decrypt(getString(R.string.strKKFixeSGBa));
        replacementA = CryptoUtil.decrypt(getString(R.string.strKKFixeSGBb));
        artistOverride = CryptoUtil.decrypt(getString(R.string.strKKFixeSGBc));

        allSongsKeywords = CryptoUtil.decrypt(getString(R.string.strKKFixeSGCa));
        replacementB = CryptoUtil.decrypt(getString(R.string.strKKFixeSGCb));

        titleFixesA = CryptoUtil.decrypt(getString(R.string.strKKFixeSNAa));
        titleFixReplacementA = CryptoUtil.decrypt(getString(R.string.strKKFixeSNAb));
        titleFixesB = CryptoUtil.decrypt(getString(R.string.strKKFixeSNBa));
        titleFixReplacementB = CryptoUtil.decrypt(getString(R.string.strKKFixeSNBb));
        titleFixesC = CryptoUtil.decrypt(getString(R.string.strKKFixeSNCa));
        titleFixReplacementC = CryptoUtil.decrypt(getString(R.string.strKKFixeSNCb));
        titleFixesD = CryptoUtil.decrypt(getString(R.string.strKKFixeSNDa));
        titleFixReplacementD = CryptoUtil.decrypt(getString(R.string.strKKFixeSNDb));
        titleFixesE = CryptoUtil.decrypt(getString(R.string.strKKFixeSNEa));
        titleFixReplacementE = CryptoUtil.decrypt(getString(R.string.strKKFixeSNEb));
        titleFixesF = CryptoUtil.decrypt(getString(R.string.strKKFixeSNFa));
        titleFixReplacementF = CryptoUtil.decrypt(getString(R.string.strKKFixeSNFb));

        // navKeys holds the broadcast action, the extra key and the state values used by
        // sendStateBroadcast and the finish methods.
        navKeys = (playlistKeys = CryptoUtil.decrypt(getString(R.string.strKKboxJ))).split(delimiter);

        getString(R.string.strNoSongToPlay);

        // The singer lists are sorted longest first so splitArtistAndTitle splits off the longest
        // matching artist.
        singerPrefixes = CryptoUtil.decrypt(getString(R.string.strSingerNoMin_D)).split(delimiter);
        sortByLengthDesc(singerPrefixes);
        singerSuffixes = CryptoUtil.decrypt(getString(R.string.strSingerNoMin_E)).split(delimiter);
        sortByLengthDesc(singerSuffixes);
        singerFilterList = CryptoUtil.decrypt(getString(R.string.strSingerNoMin_F)).split(delimiter);
        sortByLengthDesc(singerFilterList);
        singerFilterListB = CryptoUtil.decrypt(getString(R.string.strSingerNoMin_G)).split(delimiter);
        sortByLengthDesc(singerFilterListB);

        newReleaseKeywords = CryptoUtil.decrypt(getString(R.string.strNewRelease_A));
        songUrlPrefix = CryptoUtil.decrypt(getString(R.string.strNewRelease_B));
        newReleaseC = CryptoUtil.decrypt(getString(R.string.strNewRelease_C));
        CryptoUtil.decrypt(getString(R.string.strNewRelease_D));
        releaseDatePattern = CryptoUtil.decrypt(getString(R.string.strNewRelease_E));
        releasesKey = CryptoUtil.decrypt(getString(R.string.strNewRelease_F));
        releaseIdKey = CryptoUtil.decrypt(getString(R.string.strNewRelease_G));
        releaseTerritoriesKey = CryptoUtil.decrypt(getString(R.string.strNewRelease_H));
        releaseDateKey = CryptoUtil.decrypt(getString(R.string.strNewRelease_I));
        CryptoUtil.decrypt(getString(R.string.strNewRelease_J));
        CryptoUtil.decrypt(getString(R.string.strNewRelease_K));

        // Sorted longest first, so normalizeQuery strips the longest matching suffix.
        trailingSuffixes = newReleaseKeywords.split(delimiter);
        sortByLengthDesc(trailingSuffixes);
        searchGuard = false;

        tracksKey = CryptoUtil.decrypt(getString(R.string.strHcsk_C));
        itemsKey = CryptoUtil.decrypt(getString(R.string.strHcsk_D));
        itemIdKey = CryptoUtil.decrypt(getString(R.string.strHcsk_E));
        itemNameKey = CryptoUtil.decrypt(getString(R.string.strHcsk_F));
        albumKey = CryptoUtil.decrypt(getString(R.string.strHcsk_G));
        artistKey = CryptoUtil.decrypt(getString(R.string.strHcsk_H));
        hcsKeyI = CryptoUtil.decrypt(getString(R.string.strHcsk_I));
        hcsKeyJ = CryptoUtil.decrypt(getString(R.string.strHcsk_J));
        albumsKey = CryptoUtil.decrypt(getString(R.string.strHcsk_O));
        albumReleaseDateKey = CryptoUtil.decrypt(getString(R.string.strHcsk_K));
        titleSeparator = CryptoUtil.decrypt(getString(R.string.strHcsk_L));
        titleSuffixMarker = CryptoUtil.decrypt(getString(R.string.strHcsk_M));
        excludedTitle = CryptoUtil.decrypt(getString(R.string.strHcsk_N));
        noMatchKeyword = CryptoUtil.decrypt(getString(R.string.strSongStyleCanNotMatchLanguage));
        // Stored substitutions apply only when MainActivity.autoCloseOnExit is set, and
        // settingsStore is created only then.
        if (MainActivity.autoCloseOnExit) {
            settingsStore = new SongInfoUpdateDao(this);
            applyArtistSubstitution();
            applyTrackSubstitution();
        }

        keywordRules = CryptoUtil.decrypt(getString(R.string.strHcsk_P)).split(delimiter);
        keywordRulesB = CryptoUtil.decrypt(getString(R.string.strHcsk_Q)).split(delimiter);

        // Connect and read timeouts of 3 seconds each. A timeout reaches the onFailure of the
        // request's callback.
        httpClient = new OkHttpClient().newBuilder().connectTimeout(3000L, TimeUnit.MILLISECONDS).readTimeout(3000L, TimeUnit.MILLISECONDS).build();

        matchedKeywordIndex = -1;
        // The rewrites run in this order: a substring replacement, whole-query replacements, then
        // the normalizedQuery step that can set searchGuard.
        applyQueryFix();
        normalizeSpecialQuery();
        normalizeQuery(0);
        handleNavigationCommand();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceRunning = false;
        SongFetcher.searchTerm = initialQuery;
        new SongFetcher(this);
    }

    /**
     * Reports the error title through broadcastResult and sets the retry flags; it sends no state
     * broadcast.
     */
    public void finishWithError() {
        // errorTitle is read with getString and is not decrypted, unlike the other labels.
        resultLine = HttpClientServiceK.class.getSimpleName() + delimiter + errorTitle;
        broadcastResult();
        // forceUpload is set only here. autoRetry is also set by finishWithResult when it has
        // nothing to report.
        MainActivity.forceUpload = true;
        MainActivity.autoRetry = true;
        MainActivity.currentState = 1;
        MainActivity.maxRetries = 1;
        stopSelf();
    }
}
