/*
 * Loads the user's movable apps off the main thread with LoadAppsTask, shows them in a list and
 * tracks which ones the user selects. The send button opens the system details screen of each
 * selected app so the user can move it, then notifies the host activity. The allApps, selectedApps
 * and selectedCount fields are shared by the selection callback, setAllSelected and each load's
 * onPostExecute, and each of these rewrites the "Selected" text. onCreateView must set context,
 * the screen size, selectedApps and the listener before bindViews and setupList, because setupList
 * and the click handler read them. The host activity must implement OnAppMovedListener.
 */
package com.midevex.app2sdcard.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevex.app2sdcard.R;
import com.midevex.app2sdcard.adapter.AppListAdapter;
import com.midevex.app2sdcard.utils.AppInfo;
import com.midevex.app2sdcard.utils.AppUtils;

import java.util.ArrayList;

public class AllAppsFragment extends Fragment implements AppListAdapter.AppSelectionListener {

    private RecyclerView recyclerView;
    private TextView totalAppsText, selectedAppsText, noAppsText;
    private LinearLayout statusLayout;
    private ImageView sendButton;
    private AppListAdapter adapter;
    /**
     * selectedApps holds entries taken from allApps. Every path that changes it also sets
     * selectedCount so that the two agree.
     */
    private ArrayList<AppInfo> selectedApps, allApps;
    private Context context;
    private int selectedCount;
    private int screenWidth, screenHeight;
    private OnAppMovedListener moveListener;
    /**
     * Holds the most recent load. onDestroyView reaches its dialog through this field.
     */
    private LoadAppsTask loadTask;

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        sendButton = view.findViewById(R.id.sendIv);
        statusLayout = view.findViewById(R.id.appsStatusLayout);
        totalAppsText = view.findViewById(R.id.totalAppsTv);
        selectedAppsText = view.findViewById(R.id.selectedAppsTv);
        noAppsText = view.findViewById(R.id.noAppsTv);
    }

    private void setupList() {
        allApps = new ArrayList<>();
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new AppListAdapter(allApps, context, this);
        recyclerView.setAdapter(adapter);
        // The load runs in the background. onPostExecute replaces the allApps field with the new
        // list and hands it to the adapter.
        loadTask = new LoadAppsTask();
        loadTask.execute();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection stops here, so no screens open and the listener is not
                // called.
                if (selectedApps.size() == 0) {
                    Toast.makeText(context, "Please Select Apps", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the MEDIA_MOUNTED state counts as present. Any other storage state, such as
                // read-only or removed, shows the toast and stops.
                boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                if (!isSDPresent) {
                    Toast.makeText(context, "Unable to find Sd card in your device", Toast.LENGTH_SHORT).show();
                    return;
                }

                // On API 23 and above the hint names the Storage page. Older builds name the
                // single move button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    Toast.makeText(context, "Tap on 'Storage' and Tap on 'Change' to move", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context, "Tap on 'Move to Sd card' to move", Toast.LENGTH_SHORT).show();

                // Open the system details screen of every selected app so the user can move it
                for (int i = 0; i < selectedApps.size(); i++) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + selectedApps.get(i).getPackageName()));
                    // The flag lets the screen start from the fragment's context. Each call adds
                    // another screen, so the last app selected is shown first.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // The listener fires right after the screens are launched, before the user has
                // moved anything.
                moveListener.onAppMoved();
            }
        });

        // Sizes the status bar from the screen size, using integer division. For example, a
        // 1080×1920 screen gives a width of 540 + 108 = 648 px and a height of 1920 / 14 = 137 px.
        statusLayout.getLayoutParams().width = screenWidth / 2 + screenWidth / 10;
        statusLayout.getLayoutParams().height = screenHeight / 14;
    }

    private void updateEmptyState() {
        if (allApps.size() == 0) {
            sendButton.setVisibility(View.GONE);
            noAppsText.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            noAppsText.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAppSelected(int position, boolean isSelected) {
        // State changes only when the request differs from the current membership, so repeated
        // callbacks with the same value never count twice. A tap while an update is pending has no
        // position and is dropped.
        if (position == RecyclerView.NO_POSITION)
            return;
        // Looks up the entry by adapter position, so the position must index the current allApps
        // list.
        if (!selectedApps.contains(allApps.get(position)) && isSelected) {
            selectedApps.add(allApps.get(position));
            selectedCount++;
            allApps.get(position).setSelected(isSelected);
            // The whole list is redrawn so the row shows its new checked state.
            adapter.notifyDataSetChanged();
        } else if (selectedApps.contains(allApps.get(position)) && !isSelected) {
            selectedApps.remove(allApps.get(position));
            selectedCount--;
            allApps.get(position).setSelected(isSelected);
            adapter.notifyDataSetChanged();
        }
        selectedAppsText.setText("Selected " + selectedCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_apps, container, false);
        context = getContext();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        selectedApps = new ArrayList<>();
        // The cast throws ClassCastException if the host activity does not implement
        // OnAppMovedListener.
        moveListener = (OnAppMovedListener) getActivity();
        bindViews(view);
        setupList();
        return view;
    }

    /**
     * Returns early while allApps is null, which is the case before onCreateView has run.
     */
    public void setAllSelected(boolean isAll) {
        if (allApps == null)
            return;

        for (int i = 0; i < allApps.size(); i++) {
            allApps.get(i).setSelected(isAll);
        }

        // Every entry's flag is set first and the adapter redraws. Then selectedApps is rebuilt to
        // match, so for 12 apps both the count and the list become 12.
        adapter.updateRecyclerView(allApps);

        if (isAll) {
            selectedCount = allApps.size();
            selectedApps.clear();
            selectedApps.addAll(allApps);
        } else {
            selectedCount = 0;
            selectedApps.clear();
        }

        selectedAppsText.setText("Selected " + selectedCount);
    }

    /**
     * The adapter exists only after onCreateView, so a call made earlier does nothing.
     */
    public void updateRecyclerView() {
        if (adapter != null) {
            loadTask = new LoadAppsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The load's dialog belongs to the activity that goes with this view.
        if (loadTask != null)
            loadTask.progressDialog.dismiss();
    }

    public interface OnAppMovedListener {
        void onAppMoved();
    }

    class LoadAppsTask extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private ArrayList<AppInfo> loadedApps;

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread and only loads the list. The field and the views are set
            // in onPostExecute.
            loadedApps = AppUtils.getUserInstalledMovableApps(context, 1);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Replaces the list reference, so later position lookups in onAppSelected use the
            // freshly loaded entries.
            allApps = loadedApps;
            progressDialog.dismiss();
            adapter.updateRecyclerView(allApps);
            totalAppsText.setText("Total " + allApps.size());
            // Every reload clears the selection.
            selectedCount = 0;
            selectedApps.clear();
            selectedAppsText.setText("Selected " + selectedCount);
            updateEmptyState();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task builds its own dialog, so a second load while one is running shows a
            // second dialog.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading Apps...");
            progressDialog.show();
        }
    }
}
