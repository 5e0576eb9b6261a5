/*
 * Shows two tabs, one listing installed apps and one listing SD-card apps, with a promotion strip
 * at the bottom and an exit dialog that advertises other apps. onCreate calls initBanner first.
 * That method reads the screen size and connectivity and, when online, starts XmlLoadTask to
 * download an XML catalogue. The task's onPostExecute fills appList, and showExitDialog later
 * reads appList to fill four tiles. The select-all checkbox drives AllAppsFragment, and the
 * fragments report moves through onAppMoved so that onResume can refresh both lists. Back shows
 * the exit dialog only while online; otherwise it finishes at once.
 */
package com.midevex.app2sdcard.activites;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevex.app2sdcard.R;
import com.midevex.app2sdcard.fragment.AllAppsFragment;
import com.midevex.app2sdcard.fragment.SdCardFragment;
import com.midevex.app2sdcard.tabs.SlidingTabLayout;
import com.midevex.app2sdcard.tabs.TabPagerAdapter;
import com.midevex.app2sdcard.utils.AppPromotion;
import com.midevex.app2sdcard.utils.AppUtils;
import com.midevex.app2sdcard.utils.ConnectionDetector;
import com.bumptech.glide.Glide;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainActivity extends AppCompatActivity implements AllAppsFragment.OnAppMovedListener {

    /**
     * Tab labels in pager order: index 0 is the apps list and index 1 the SD card list, which the
     * getItem casts in setupViewPager depend on.
     */
    private final String[] tabTitles = {"Apps", "SD Card"};

    private CheckBox selectAllCheckBox;
    private Context context;

    private SdCardFragment sdCardFragment;
    private AllAppsFragment appsFragment;

    private RelativeLayout allCheckLayout;
    /**
     * Set by onAppMoved and cleared at the end of every onResume, so both lists reload at most
     * once per resume.
     */
    private boolean appMoved;
    private Dialog exitDialog;

    /**
     * Catalogue entries whose package is not installed on the device, refilled by onPostExecute.
     */
    private ArrayList<AppPromotion> uninstalledApps = new ArrayList<AppPromotion>();
    private ArrayList<String> installedPackageNames;

    /**
     * Display size in pixels, captured in initBanner and reused to size the bottom strip and every
     * exit-dialog view.
     */
    private int screenWidth, screenHeight;
    private Animation scaleAnimation;
    TextView moreAppsText;
    private boolean connected;
    private ConnectionDetector connectionDetector;

    /**
     * Promoted apps parsed from the catalogue in XML order. It stays null when offline at start,
     * so every reader checks for null and for at least four entries.
     */
    private List<AppPromotion> appList;
    private ArrayList<AppPromotion> xmlAppList;
    private NodeList appNodes;
    RelativeLayout bottomLayout;

    /**
     * Returns the text of the first child of the first element named tag. If the tag is missing or
     * the element is empty, item(0) returns null and the chained call throws, which the callers
     * catch.
     */
    private static String getTagText(String tag, Element eElement) {
        return eElement.getElementsByTagName(tag).item(0).getChildNodes().item(0).getNodeValue();
    }

    private void initBanner() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // connectionDetector is created here and later reused by onResume, onBackPressed and
        // showExitDialog, so initBanner must run before any of them.
        connectionDetector = new ConnectionDetector(this);

        connected = connectionDetector.isConnectingToInternet();

        // Pulses from full size down to 90 percent around the view centre and back again, 300 ms
        // each way, forever. The single instance is shared by all four exit-dialog images.
        scaleAnimation = new ScaleAnimation(1, 0.9f, 1, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);

        bottomLayout = findViewById(R.id.bottom_layout);
        moreAppsText = findViewById(R.id.moreapp_text);

        // The strip is shown only when online, sized at a tenth of the screen height; a 1920 px
        // tall screen gives 192 px.
        if(connected){
            Log.e("in activity.....","  "+connected);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.getLayoutParams().height = screenHeight / 10;
        }

        // The lists are created before the task starts because onPostExecute appends to appList
        // and clears uninstalledApps without creating them.
        if (connected) {
            uninstalledApps = new ArrayList<AppPromotion>();
            xmlAppList = new ArrayList<AppPromotion>();
            appList = new ArrayList<AppPromotion>();
            installedPackageNames = new ArrayList<String>();
            new XmlLoadTask().execute("http://catalog.example/tools2.xml");
        }

        moreAppsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the connectivity captured at start, not a fresh check at click time.
                if (connected) {
                    Intent apps = new Intent(Intent.ACTION_VIEW);
                    apps.setData(Uri.parse("market://search?q=pub:Sample+Publisher"));
                    startActivity(apps);
                }
            }
        });
    }


    /**
     * Builds a folder named after the app at the root of external storage; mkdirs also creates
     * missing parents, and its result is ignored.
     */
    private void createAppDirectory() {
        File appDirectory = new File(Environment.getExternalStorageDirectory() + File.separator +
                getString(R.string.app_name));

        if (!appDirectory.exists()) {
            appDirectory.mkdirs();
        }
    }

    /**
     * Must run before setupViewPager, which attaches listeners to the selectAllCheckBox and
     * allCheckLayout found here.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        selectAllCheckBox = findViewById(R.id.selectAllCb);
        allCheckLayout = findViewById(R.id.allCheckLayout);
    }

    private void setupViewPager() {
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles);
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(tabPagerAdapter);

        SlidingTabLayout slidingTabLayout = findViewById(R.id.slidingTabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return Color.parseColor("#fefefe");
            }
        });
        slidingTabLayout.setViewPager(viewPager);

        // References come from the adapter so this activity can call setAllSelected and
        // updateRecyclerView. The casts rely on the order in tabTitles.
        sdCardFragment = (SdCardFragment) tabPagerAdapter.getItem(1);
        appsFragment = (AllAppsFragment) tabPagerAdapter.getItem(0);

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Forwards the checked state to every row of the apps list.
                if (isChecked)
                    appsFragment.setAllSelected(true);
                else
                    appsFragment.setAllSelected(false);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Select-all applies only to the apps tab. position is the leftmost visible page,
                // so the layout stays visible during a swipe from tab 0 and hides once the SD card
                // page fills the screen.
                if (position == 0)
                    allCheckLayout.setVisibility(View.VISIBLE);
                else
                    allCheckLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        ((ViewGroup.MarginLayoutParams) selectAllCheckBox.getLayoutParams()).rightMargin = AppUtils.convertToPx(16, context);

    }

    /**
     * Builds and shows the exit dialog: up to four promoted apps with names, images and store
     * links, plus exit and cancel buttons, all sized from the stored screen metrics.
     */
    private void showExitDialog() {
        exitDialog = new Dialog(MainActivity.this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.dialog_exit);

        // w is 90 percent of the width and h about 97 percent of the height. For 1080x1920, w =
        // 972 and h = 1856, so the layout is 1237 px tall, each image is 304 px square and each
        // button is 243 by 162 px.
        int w = screenWidth - (screenWidth / 10);
        int h = screenHeight - (screenHeight / 30);

        LinearLayout exitLayout = exitDialog.findViewById(R.id.exitlinear);
        ViewGroup.LayoutParams layoutParams = exitLayout.getLayoutParams();
        layoutParams.height = (int) (h / 1.5);

        ImageView firstImage = exitDialog.findViewById(R.id.firstImage);
        firstImage.getLayoutParams().width = (w / 3) - 20;
        firstImage.getLayoutParams().height = (w / 3) - 20;

        ImageView secondImage = exitDialog.findViewById(R.id.secondImage);
        secondImage.getLayoutParams().width = (w / 3) - 20;
        secondImage.getLayoutParams().height = (w / 3) - 20;

        ImageView thirdImage = exitDialog.findViewById(R.id.thirdImage);
        thirdImage.getLayoutParams().width = (w / 3) - 20;
        thirdImage.getLayoutParams().height = (w / 3) - 20;

        ImageView fourthImage = exitDialog.findViewById(R.id.fourthImage);
        fourthImage.getLayoutParams().width = (w / 3) - 20;
        fourthImage.getLayoutParams().height = (w / 3) - 20;

        Button exitImage = exitDialog.findViewById(R.id.exitImage);
        exitImage.getLayoutParams().width = w / 4;
        exitImage.getLayoutParams().height = (w / 6);

        Button cancelImage = exitDialog.findViewById(R.id.cancelImage);
        cancelImage.getLayoutParams().width = w / 4;
        cancelImage.getLayoutParams().height = (w / 6);

        // The images pulse even when no catalogue was loaded.
        firstImage.startAnimation(scaleAnimation);
        secondImage.startAnimation(scaleAnimation);
        thirdImage.startAnimation(scaleAnimation);
        fourthImage.startAnimation(scaleAnimation);

        TextView tv1 = exitDialog.findViewById(R.id.firstText);
        TextView tv2 = exitDialog.findViewById(R.id.secondText);
        TextView tv3 = exitDialog.findViewById(R.id.thirdText);
        TextView tv4 = exitDialog.findViewById(R.id.fourthText);

        // Names and images are filled only when there are at least four entries; only the first
        // four are used. With fewer, the tiles keep their layout defaults.
        if(appList!=null && appList.size() >=4) {

            tv1.setText(appList.get(0).getAppName());
            tv2.setText(appList.get(1).getAppName());
            tv3.setText(appList.get(2).getAppName());
            tv4.setText(appList.get(3).getAppName());
        }

        if(appList!=null && appList.size() >=4) {
            // Glide shows ic_stub while loading and ic_launcher if the image cannot be loaded.
            Glide.with(MainActivity.this).load(appList.get(0).getImgUrl())
                    .placeholder(R.drawable.ic_stub)
                    .error(R.drawable.ic_launcher)
                    .into(firstImage);
            Glide.with(MainActivity.this).load(appList.get(1).getImgUrl())
                    .placeholder(R.drawable.ic_stub)
                    .error(R.drawable.ic_launcher)
                    .into(secondImage);
            Glide.with(MainActivity.this).load(appList.get(2).getImgUrl())
                    .placeholder(R.drawable.ic_stub)
                    .error(R.drawable.ic_launcher)
                    .into(thirdImage);
            Glide.with(MainActivity.this).load(appList.get(3).getImgUrl())
                    .placeholder(R.drawable.ic_stub)
                    .error(R.drawable.ic_launcher)
                    .into(fourthImage);

            firstImage.startAnimation(scaleAnimation);
            secondImage.startAnimation(scaleAnimation);
            thirdImage.startAnimation(scaleAnimation);
            fourthImage.startAnimation(scaleAnimation);
        }

        // Connectivity is checked again when the dialog opens, so the tiles get click handlers
        // only if the device is online at that moment.
        if (connectionDetector.isConnectingToInternet()) {

            if(appList!=null && appList.size() >=4) {
                firstImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each handler re-reads the appList field at click time and checks its
                        // size before indexing.
                        if (appList != null && appList.size() >= 1) {
                            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(appList.get(0).getAppUrl()));
                            startActivity(app);
                        }
                    }
                });

                secondImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (appList != null && appList.size() >= 2) {
                            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(appList.get(1).getAppUrl()));
                            startActivity(app);
                        }
                    }
                });

                thirdImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (appList != null && appList.size() >= 3) {
                            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(appList.get(2).getAppUrl()));
                            startActivity(app);
                        }
                    }
                });

                fourthImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (appList != null && appList.size() >= 4) {
                            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse(appList.get(3).getAppUrl()));
                            startActivity(app);
                        }
                    }
                });
            }
        }

        cancelImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });

        exitImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                finish();
            }
        });

        // Not cancelable, so Back and outside taps are ignored; only the two buttons close the
        // dialog.
        exitDialog.setCancelable(false);
        exitDialog.show();
    }

    //Method to get it's applications list
    public ArrayList<String> getInstalledApps() {
        // Gathers the package names of every package without the system flag, in the order the
        // package manager returns them. Flags 0 requests no extra package details.
        ArrayList<String> apps = new ArrayList<String>();

        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo p = packages.get(i);
            if (!isSystemPackage(p)) {
                apps.add(p.packageName);
            }
        }
        return apps;
    }

    public boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit of the package's application flags.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    //Method to Load uninstalled apps from xml list of URL
    public ArrayList<AppPromotion> loadUndownloadedApps(ArrayList<AppPromotion> apps) {
        // Replaces the field with a fresh install list on each call.
        installedPackageNames = getInstalledApps();

        ArrayList<AppPromotion> allApps = new ArrayList<AppPromotion>();

        // An empty input returns an empty list.
        if (apps.size() > 0) {
            for (int j = 0; j < apps.size(); j++) {
                // The package name is the text after the first '='. A URL ending in
                // ?id=com.foo.bar yields com.foo.bar. A URL with no '=' throws
                // ArrayIndexOutOfBoundsException, and a second '=' cuts the name off at that
                // point.
                String packageForApp = apps.get(j).getAppUrl().split("=")[1];
                Log.e("info ", "URl==>" + packageForApp);
                // Keeps only entries whose package is absent from the install list, preserving
                // catalogue order.
                if (!installedPackageNames.contains(packageForApp)) {
                    allApps.add(apps.get(j));
                }

            }
        }
        return allApps;
    }

    @Override
    public void onAppMoved() {
        // Only records the move; the refresh waits until onResume.
        appMoved = true;
    }

    @Override
    public void onBackPressed() {
        // Rechecks connectivity instead of using the value stored at start.
        if (connectionDetector.isConnectingToInternet()) {
            showExitDialog();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be set before setupViewPager, which passes it to AppUtils.convertToPx.
        context = this;
        // Runs first because it creates connectionDetector and scaleAnimation, which later steps
        // and callbacks use.
        initBanner();

        createAppDirectory();
        setupToolbar();
        setupViewPager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectionDetector.isConnectingToInternet();
        // Both lists reload only if a move was reported since the last resume.
        if (appMoved) {
            sdCardFragment.updateRecyclerView();
            appsFragment.updateRecyclerView();
        }

        appMoved = false;
    }


    /**
     * Downloads and parses the catalogue in doInBackground and hands the nodes to onPostExecute
     * through the appNodes field. The AppPromotion entries are then built on the main thread,
     * where showExitDialog reads them.
     */
    public class XmlLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                DocumentBuilder db = dbf.newDocumentBuilder();
                // Reads the whole stream into a DOM. Any network or parse failure leaves appNodes
                // null and is only logged.
                Document doc = db.parse(new InputSource(url.openStream()));
                doc.getDocumentElement().normalize();

                // Get all apps node
                appNodes = doc.getElementsByTagName("app");

            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            try {
                // Null means the download or parse failed, so no entries are added.
                if (appNodes != null) {

                    for (int i = 0; i < appNodes.getLength(); i++) {

                        Node nNode = appNodes.item(i);

                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                            Element eElement = (Element) nNode;

                            AppPromotion application = new AppPromotion();

                            // Each app element needs name, url and image children. A missing child
                            // throws, which ends the loop but keeps the entries already added.
                            application.setAppName(getTagText("name", eElement));
                            application.setAppUrl(getTagText("url", eElement));
                            application.setImgUrl(getTagText("image", eElement));

                            appList.add(application);

                        }
                    }

                    // Cleared before refilling so a second run does not duplicate entries.
                    uninstalledApps.clear();
                    uninstalledApps.addAll(loadUndownloadedApps(xmlAppList));

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
