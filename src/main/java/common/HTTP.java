/*
 * Network helpers that send a form-encoded request to each host of a string-array resource in turn
 * and keep the first reply that is not a failure. ASKcenter and checkHTTPServer return that reply
 * as a JSONObject, using code -990 for no connection and -991 for failures. checkUPDATE returns a
 * plain string prefixed with the answering host's /apk/ base. All three check isConnected first
 * and send through makeHttpRequest, which returns the body, "TIMEOUT" or "ERROR". makeHttpRequest
 * also keeps a cookie string in default shared preferences, sending it on each call and updating
 * it from the reply.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renreren.aio.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTP{

    private static final String TAG = "PlaceholderFragment";

    /**
     * True only when an active network exists and is Wi-Fi or mobile; any other network type
     * counts as no connection.
     */
    public static boolean isConnected(Context context){
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null
                && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Returns the reply of the first host that is neither "TIMEOUT" nor "ERROR". If every host
     * fails, the result is the last failure as code -991. With no connection it is code -990.
     * A reply that is not valid JSON also gives code -991.
     */
    public JSONObject ASKcenter(Context context, String method, Uri.Builder p) {

        String json_string = "", resp = "";

        if(HTTP.isConnected(context)) {

            // Hosts are tried in array order; with an empty array json_string stays "", parsing
            // fails and the result is code -991.
            String[] values = context.getResources().getStringArray(R.array.dns_ask);

            for (String val : values) {

                try {
                    URL url = new URL("https://" + val + "/hhg/ask.php");
                    resp = makeHttpRequest(context, url, method, p);
                    // A failure only records its JSON and moves on, so after the last host only
                    // the last failure remains.
                    if (resp.equals("TIMEOUT")) {
                        json_string = "{\"code\":-991, \"message\":\"TIMEOUT\"}";
                    } else if (resp.equals("ERROR")) {
                        json_string = "{\"code\":-991, \"message\":\"ERROR\"}";
                    } else {
                        // Any other reply stops the loop, even an empty or non-JSON body, and is
                        // parsed below, where bad JSON becomes code -991.
                        json_string = resp;
                        break;
                    }
                } catch (MalformedURLException e) {
                    // A malformed host is skipped in the same way as a failed one.
                    json_string = "{\"code\":-991, \"message\":\"URL-INVALID\"}";
                }

            }

        }else{
            json_string = "{\"code\":-990, \"message\":\"NO-CONNECTION\"}";
        }

        JSONObject json = null;
        try {
            json = new JSONObject(json_string);
        } catch (JSONException e1) {
            Log.d("JSON Parser", "Error parsing data 2" + e1.toString());
            // The fallback carries only "code", with no "message" key.
            json = new JSONObject(Collections.singletonMap("code", -991));
        }

        return json;
    }

    public String checkUPDATE(Context context, String method, Uri.Builder p) {

        String update = "NO-CONNECTION";

        if(HTTP.isConnected(context)) {

            // Reset so that an empty host list returns "" rather than "NO-CONNECTION".
            update = "";

            String[] values = context.getResources().getStringArray(R.array.dns_list);

            for (String val : values) {

                try {
                    URL url;
                    // The package name chooses the endpoint: apk-hhg-playstore.php for
                    // "com.renreren", apk-hhg.php for any other.
                    if(context.getPackageName().equals("com.renreren")) {
                        url = new URL("https://" + val + "/apk/apk-hhg-playstore.php");
                    }else{
                        url = new URL("https://" + val + "/apk/apk-hhg.php");
                    }
                    update = makeHttpRequest(context, url, method, p);
                    if (!update.equals("TIMEOUT") && !update.equals("ERROR")) {
                        update = "https://"+val+"/apk/"+"\n"+update;
                        break;
                    }
                } catch (MalformedURLException e) {
                    update = "URL-INVALID";
                }

            }
        }

        return update;
    }

    /**
     * Same contract and codes as ASKcenter, but hosts come from dns_list and the path is
     * /apihh/hhapi.php.
     */
    public JSONObject checkHTTPServer(Context context, String method, Uri.Builder p) {

        String json_string="", resp="";

        if(HTTP.isConnected(context)) {

            String[] values = context.getResources().getStringArray(R.array.dns_list);

            for (String val : values) {
                try {
                    URL url = new URL("https://" + val + "/apihh/hhapi.php");
                    resp = makeHttpRequest(context, url, method, p);
                    if (resp.equals("TIMEOUT")) {
                        json_string = "{\"code\":-991, \"message\":\"TIMEOUT\"}";
                    } else if (resp.equals("ERROR")) {
                        json_string = "{\"code\":-991, \"message\":\"ERROR\"}";
                    } else {
                        json_string = resp;
                        break;
                    }
                } catch (MalformedURLException e) {
                    json_string = "{\"code\":-991, \"message\":\"URL-INVALID\"}";
                }
            }

        }else{
            json_string = "{\"code\":-990, \"message\":\"NO-CONNECTION\"}";
        }

        JSONObject json = null;
        try {
            json = new JSONObject(json_string);
        } catch (JSONException e1) {
            Log.d("JSON Parser", "Error parsing data 2" + e1.toString());
            json = new JSONObject(Collections.singletonMap("code", -991));
        }

        return json;
    }

    /**
     * Sends p as the encoded request body with the saved cookies and returns the body of a 200
     * reply. Any other status, or a failed read, gives "ERROR", and connection failures give
     * "TIMEOUT". The cookie string is saved back before the status is checked.
     */
    public String makeHttpRequest(Context context, URL url, String method, Uri.Builder p) {

        String postParameters = "", result = "TIMEOUT";
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        String USER_AGENT = user_agent(context);
        // Both timeouts are in milliseconds and parsed from string resources; a non-integer
        // resource throws NumberFormatException before any connection is made.
        int READ_TIMEOUT = Integer.parseInt(context.getString(R.string.read_timeout));
        int CONNECTION_TIMEOUT = Integer.parseInt(context.getString(R.string.connect_timeout));

        //Guna shared prefs
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored cookie string is sent as one Cookie header and gains each new cookie name.
        String cookies = sp.getString("cookies", "");
        StringBuilder new_cookies = new StringBuilder();

        new_cookies.append(cookies);

        try {

            if(p!=null){
                // Example: a builder with center=ABC yields the body "center=ABC"; a null builder
                // sends an empty body.
                postParameters = p.build().getEncodedQuery();
            }

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod(method);//POST /GET

            urlConnection.setRequestProperty("User-Agent", USER_AGENT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);

            if(!cookies.equals("")){
                urlConnection.setRequestProperty("Cookie",cookies);
            }

            // The body is written on every call, even when it is empty.
            urlConnection.setDoOutput(true);
            // Send request
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(postParameters);
            wr.flush();
            wr.close();

            //cookies logic
            List<String> cookieHeaders = urlConnection.getHeaderFields().get("Set-Cookie");
            if (cookieHeaders != null) {

                for (String cookie:cookieHeaders) {
                    Log.d("cookies add", HttpCookie.parse(cookie).get(0).getName());

                    // Each Set-Cookie appends "name=value;", e.g. "" becomes "a=1;" and then
                    // "a=1;b=2;". A repeated name drops its earlier entry first, so "a=3" then
                    // gives "b=2;a=3;".
                    String kept = (";" + new_cookies).replaceAll(";" + Pattern.quote(HttpCookie.parse(cookie).get(0).getName()) + "=[^;]*", "");
                    new_cookies.setLength(0);
                    new_cookies.append(kept.substring(1));
                    new_cookies.append(HttpCookie.parse(cookie).get(0).getName()+"="+HttpCookie.parse(cookie).get(0).getValue()+";");
                }

            }
            // After the remove and the put, the stored value is new_cookies; it is rewritten on
            // every exchange that reaches this point, even with no Set-Cookie header.
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("cookies");
            editor.apply();

            editor.putString("cookies", new_cookies.toString());
            editor.apply();

            int response_code = urlConnection.getResponseCode();
            urlConnection.getResponseMessage();
            Log.d("res", response_code + "");

            // Only status 200 reads a body; every other status returns "ERROR".
            if (response_code==HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                if (inputStream == null) {
                    // Nothing to do.
                    return null;
                }

                String response = "ERROR";
                try {
                    // The body is read as UTF-8, as JSON is sent. The reader buffer holds 8 chars.
                    reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"),8);

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                        // But it does make debugging a *lot* easier if you print out the completed
                        // buffer for debugging.
                        buffer.append(line + "\n");
                    }

                    inputStream.close();

                    response = buffer.toString();
                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
                // If reading failed, response is still "ERROR".
                result = response;

            }else{
                result = "ERROR";
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "ERROR";
        } catch(SocketTimeoutException e){
            result = "TIMEOUT";
        } catch (IOException e) {
            // Any other connection failure is reported as a timeout.
        } finally{

            // Runs on every path, including the early returns, so the connection is dropped and
            // the reader closed once the reply is handled.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e(TAG, "Error closing stream", e);
                }
            }

        }
        return result;
    }

    /**
     * Builds the User-Agent from the device model, OS release, API level, app version name and
     * network country. Example: model "M", release "10", API 29, version "2.0" and country "my"
     * give "Android M/10/29/(2.0-my; M; )".
     */
    private String user_agent(Context context) {

        String app_name = context.getString(R.string.app_name);

        String version = "";
        try {
            // If the package lookup fails, the version part is "".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        String simCountry = telephonyManager.getSimCountryIso();
        String ntwCountry = telephonyManager.getNetworkCountryIso();
        Locale loc = context.getResources().getConfiguration().locale;

        String model = Build.MODEL;
        String rel = Build.VERSION.RELEASE;
        int api = Build.VERSION.SDK_INT;

        String output  = (
            "Android " +
            model + "/" +
            rel +"/"+ api + "/" + "("+
            version + "-" +
            ntwCountry +"; "+
            model +"; "+
        ")");

        return output;
    }


}
