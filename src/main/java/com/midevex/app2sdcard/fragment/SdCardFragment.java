/*
 * Lists apps loaded in the background and, through adapter callbacks, lets the user back up an
 * app's APK or uninstall it. A backup runs through onBackUpClicked, then the permission check,
 * then copyApk, which builds the paths, then CopyApkTask, which runs copyFile off the main thread
 * and reports the outcome in a toast. An uninstall starts the system screen with request code 1,
 * and onActivityResult reloads the list when it returns. One ProgressDialog, created in
 * onCreateView, is shared by every load and copy task.
 */
package com.midevex.app2sdcard.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.midevex.app2sdcard.R;
import com.midevex.app2sdcard.adapter.SdAppsAdapter;
import com.midevex.app2sdcard.utils.AppInfo;
import com.midevex.app2sdcard.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SdCardFragment extends Fragment implements SdAppsAdapter.SdAppActionListener {

    private RecyclerView recyclerView;
    private Context context;
    private SdAppsAdapter adapter;
    private ArrayList<AppInfo> apps;
    private TextView noAppsText;
    /**
     * Shared by both task types. Whichever task finishes first dismisses it, even if another task
     * is still running.
     */
    private ProgressDialog progressDialog;
    private File backupDir;
    /**
     * The first tap without permission asks through the system dialog. Later taps send the user to
     * settings instead. The flag lives only as long as this fragment instance.
     */
    private boolean permissionRequested = false;

    /**
     * Opens this app's own details page, where the user can grant the storage permission by hand.
     */
    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void copyApk(AppInfo app) {
        File apkFile = new File(app.getApkPath());

        if (!backupDir.exists())
            backupDir.mkdirs();

        // Splits the APK path at its last slash. For example, "/x/y/base.apk" gives fromPath
        // "/x/y/" with its trailing slash, which copyFile joins directly to the file name.
        int position = apkFile.getAbsolutePath().lastIndexOf("/");
        String fromPath = apkFile.getAbsolutePath().substring(0, position + 1);
        // The backup is named after the app label. An app labelled "Maps" becomes "Maps.apk", and
        // a second backup of it overwrites the first.
        String toName = (String) context.getPackageManager().getApplicationLabel(app.getApplicationInfo());

        // The four arguments match params[0] to params[3] in CopyApkTask.doInBackground.
        new CopyApkTask().execute(fromPath, apkFile.getName(), (toName + ".apk"), backupDir.getAbsolutePath());
    }

    /**
     * Any exception, such as a missing source or an unwritable target, gives false.
     * Try-with-resources closes both streams on every path.
     */
    private boolean copyFile(String fromPath, String fileName, String toName, String toPath) {
        File fileToPath = new File(toPath);
        if (!fileToPath.exists())
            fileToPath.mkdirs();

        try (InputStream in = new FileInputStream((fromPath + fileName));
             OutputStream out = new FileOutputStream(toPath + File.separator + toName)) {

            // Copies in 1 KB chunks. Only length bytes are written, so the last partial chunk is
            // not padded.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        noAppsText = view.findViewById(R.id.noAppsTv);
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void setupList() {
        apps = new ArrayList<>();
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new SdAppsAdapter(apps, context, this);
        recyclerView.setAdapter(adapter);
        // onPostExecute replaces the apps field with the loaded list.
        new LoadAppsTask().execute();
    }

    private void updateEmptyState() {
        noAppsText.setVisibility(apps.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reload the list when the uninstall screen returns
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                new LoadAppsTask().execute();
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                new LoadAppsTask().execute();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                new LoadAppsTask().execute();
            }
        }
    }

    @Override
    public void onBackUpClicked(AppInfo appInfo, int position) {
        // Only builds above API 21 check the write permission. Older builds copy straight away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!permissionRequested) {
                permissionRequested = true;
                // This branch only asks for the permission. The user must tap backup again after
                // granting it to reach copyApk.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 25);
            } else {
                Toast.makeText(context, "Please enable Storage Permission", Toast.LENGTH_LONG).show();
                openAppSettings();
            }
        } else {
            copyApk(appInfo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sd_card_apps, container, false);
        context = getContext();
        progressDialog = new ProgressDialog(context);
        // The backup folder is named after the app and sits at the root of external storage.
        // copyFile creates it if it is missing.
        backupDir = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
        bindViews(view);
        setupList();
        return view;
    }

    @Override
    public void onUnInstallClicked(String packageName, int position) {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(intent, 1);
        // The entry is dropped before the uninstall result arrives. The bounds check prevents
        // IndexOutOfBoundsException, and the list is reloaded on every return, cancelled or not.
        if (apps.size() > position) {
            // Removes the entry by object, not by index, and redraws the list.
            apps.remove(apps.get(position));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity that goes with this view.
        progressDialog.dismiss();
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void updateRecyclerView() {
        if (adapter != null)
            new LoadAppsTask().execute();
    }

    class LoadAppsTask extends AsyncTask<String, String, String> {

        private ArrayList<AppInfo> loadedApps;

        @Override
        protected String doInBackground(String... params) {
            loadedApps = AppUtils.getUserInstalledMovableApps(context, 2);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The loaded list replaces the field, so later position checks in onUnInstallClicked
            // use it.
            apps = loadedApps;
            progressDialog.dismiss();
            adapter.updateRecyclerView(apps);
            updateEmptyState();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }
    }

    class CopyApkTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // Null when the copy failed.
            return copyFile(params[0], params[1], params[2], params[3]) ? params[3] : null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The toast reports backupDir, not the returned path. Both name the same folder
            // because copyApk passes backupDir as the target.
            progressDialog.dismiss();
            if (s == null)
                Toast.makeText(context, "Unable to save .apk file", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, ".apk file is saved in " + backupDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Changes the message on the shared dialog, so a copy started during a load relabels
            // the same dialog.
            progressDialog.setMessage("Copying...");
            progressDialog.show();
        }
    }
}
