/*
 * Binds AppInfo entries to rows with an icon, a name and two action icons, and forwards uninstall
 * and back-up taps to an SdAppActionListener. Uninstall receives only the package name, while
 * back-up receives the whole AppInfo, each with the row position given at bind time. The
 * constructor reads the display height once to size the icons, so it needs an Activity as context.
 * updateRecyclerView replaces the list and rebinds all rows.
 */
package com.midevex.app2sdcard.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevex.app2sdcard.R;
import com.midevex.app2sdcard.utils.AppInfo;
import com.midevex.app2sdcard.utils.AppUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SdAppsAdapter extends RecyclerView.Adapter<SdAppsAdapter.SdAppViewHolder> {
    private Context context;
    private ArrayList<AppInfo> apps;
    private int screenHeight,screenWidth;
    /**
     * Receives both row actions; it is called without a null check, so it must be non-null.
     */
    private SdAppActionListener listener;


    public SdAppsAdapter(ArrayList<AppInfo> apps, Context context,SdAppActionListener listener){
        this.apps = apps;
        this.context = context;
        this.listener = listener;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)  context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
    }
    @Override
    public SdAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SdAppViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_adapter_sd_apps,parent,false));
    }

    @Override
    public void onBindViewHolder(SdAppViewHolder holder, final int position) {
        // Captured as final so the click listeners below report this row's entry even after the
        // holder is reused for another row.
        final AppInfo appInfo = apps.get(position);

        Glide.with(context).load(appInfo.getAppUri())
                .placeholder(R.drawable.ic_stub)
                .error(R.drawable.ic_launcher)
                .into(holder.appIcon);

        holder.appName.setText(appInfo.getAppName());

        // A new listener replaces the old one on every bind, so a recycled holder reports the row
        // it was last bound to.
        holder.unInstallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index at bind time; updateRecyclerView rebinds every row, which
                // refreshes it.
                listener.onUnInstallClicked(appInfo.getPackageName(),position);
            }
        });

        holder.backUpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back-up gets the full AppInfo, so the listener does not have to look the entry
                // up by position.
                listener.onBackUpClicked(appInfo,position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Looks up the row views and fixes their sizes once per inflated row; binding only sets the
     * image, the text and the listeners.
     */
    class SdAppViewHolder extends RecyclerView.ViewHolder {
        private TextView appName;
        private ImageView unInstallIcon,appIcon,backUpIcon;
        public SdAppViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appIconIv);
            appName = itemView.findViewById(R.id.appNameTv);
            unInstallIcon = itemView.findViewById(R.id.unInstallIv);
            backUpIcon = itemView.findViewById(R.id.backUpIv);


            // Sizes scale with screen height; on 1920 px the app icon is 1920 / 12 = 160 px and
            // each action icon is 1920 / 17 = 112 px after integer division.
            appIcon.getLayoutParams().height = appIcon.getLayoutParams().width = (screenHeight/12);

            unInstallIcon.getLayoutParams().height = unInstallIcon.getLayoutParams().width = (screenHeight/17);
            backUpIcon.getLayoutParams().height = backUpIcon.getLayoutParams().width = (screenHeight/17);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) appName.getLayoutParams();
            layoutParams.leftMargin = AppUtils.convertToPx(16,context);


            // Padding is set in code on the row's mainLayout using AppUtils.convertToPx, matching
            // the values used by the app list rows.
            RelativeLayout layout = itemView.findViewById(R.id.mainLayout);
            layout.setPadding(AppUtils.convertToPx(16,context),
                              AppUtils.convertToPx(10,context),
                              AppUtils.convertToPx(16,context),
                              AppUtils.convertToPx(10,context));

        }
    }

    /**
     * Keeps the passed list itself rather than a copy and redraws all rows, refreshing each
     * position the click listeners use.
     */
    public void updateRecyclerView(ArrayList<AppInfo> apps){
        this.apps = apps;
        notifyDataSetChanged();
    }

    /**
     * Callbacks for the two row actions.
     */
    public interface SdAppActionListener{
        void onUnInstallClicked(String packageName,int position);
        void onBackUpClicked(AppInfo appInfo,int position);
    }

}
