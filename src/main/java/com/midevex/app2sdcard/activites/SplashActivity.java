/*
 * Shows a splash screen and picks the next screen. When online, it fetches an XML catalogue with
 * Volley and stores the parsed entries in the shared static AppUtils.promotions list. It then
 * opens the interstitial screen if at least one entry exists, or MainActivity otherwise. Offline,
 * it waits two seconds and opens MainActivity. Every route calls finish, so the splash leaves the
 * back stack.
 */
package com.midevex.app2sdcard.activites;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.midevex.app2sdcard.R;
import com.midevex.app2sdcard.utils.AppPromotion;
import com.midevex.app2sdcard.utils.AppUtils;
import com.midevex.app2sdcard.utils.ConnectionDetector;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SplashActivity extends AppCompatActivity {

    String latestAppsUrl = "http://catalog.example/latestapps.xml";

    /**
     * Text of the first child of the first matching tag. A missing tag or empty element throws,
     * and the response handler's catch handles that.
     */
    private static String getTagText(String tag, Element eElement) {
        return eElement.getElementsByTagName(tag).item(0).getChildNodes().item(0).getNodeValue();
    }

    /**
     * finish removes the splash, so Back from the next screen does not return here.
     */
    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this,
                MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void openInterstitialAd() {
        Intent intent = new Intent(SplashActivity.this,
                Interstial_Ad_Activity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Left empty so Back cannot leave the splash while the request or the delay is pending.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any exception during setup is swallowed, leaving the splash on screen with nothing
        // scheduled.
        try {
            setContentView(R.layout.activity_splash);

            ConnectionDetector connectionDetector = new ConnectionDetector(this);

            boolean connected = connectionDetector.isConnectingToInternet();

            if (connected) {
                Log.e("in active...","  "+connected);
                xmlParsingUsingVolley(latestAppsUrl);
            } else {
                // The 2000 ms delay keeps the splash visible when offline.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openMainActivity();
                    }
                }, 2000);
            }
        } catch (Exception e) {
        }
    }

    public void xmlParsingUsingVolley(String urlString) {
        StringRequest req = new StringRequest(Request.Method.GET, urlString,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            org.w3c.dom.Document doc;
                            DocumentBuilder db = DocumentBuilderFactory
                                    .newInstance().newDocumentBuilder();
                            InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(response));
                            doc = db.parse(is);

                            NodeList appNodes = doc.getElementsByTagName("app");
                            ArrayList<AppPromotion> xmlAppList = new ArrayList<AppPromotion>();

                            // A missing name, url or image child throws, and the catch falls back
                            // to MainActivity.
                            for (int i = 0; i < appNodes.getLength(); i++) {

                                Element eElement = (Element) appNodes.item(i);

                                AppPromotion application = new AppPromotion();

                                application.setAppName(getTagText("name", eElement));
                                application.setAppUrl(getTagText("url", eElement));
                                application.setImgUrl(getTagText("image", eElement));

                                xmlAppList.add(application);
                            }

                            // Replaced rather than appended to, so the shared list holds only this
                            // response's entries.
                            AppUtils.promotions.clear();
                            AppUtils.promotions.addAll(xmlAppList);

                            if (AppUtils.promotions.size() >= 1) {
                                Log.e("in....","  request....");
                                openInterstitialAd();
                            } else {
                                openMainActivity();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            openMainActivity();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and lost connections also show a toast. Every error then routes on what
                // promotions already holds, which may include entries from an earlier response
                // because the list is static.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(SplashActivity.this, "error_network_timeout", Toast.LENGTH_LONG).show();
                    Log.e("size....","  "+AppUtils.promotions.size());
                }
                if(AppUtils.promotions!=null && AppUtils.promotions.size() >= 1){
                    openInterstitialAd();
                }else{
                    openMainActivity();
                }
            }
        });

        // 5000 ms initial timeout, one retry and a backoff multiplier of 1.0. The retry's timeout
        // grows to 10000 ms, so the error listener can take about 15 seconds to run.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 1, 1.0f);
        req.setRetryPolicy(retryPolicy);


        // A new queue is created on each call, and Volley delivers both listeners on the main
        // thread, where the navigation calls run.
        Volley.newRequestQueue(this).add(req);
    }


}
