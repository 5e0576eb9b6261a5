/*
 * Binds a list of AppInfo entries to rows with an icon, a name and a selection checkbox, and
 * reports each checkbox change to an AppSelectionListener. Icon size comes from the display
 * height, read once in the constructor. The adapter only reads isSelected; changing it is left to
 * the listener. updateRecyclerView swaps in a new list and rebinds every row.
 */
package com.midevex.app2sdcard.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevex.app2sdcard.R;
import com.midevex.app2sdcard.utils.AppInfo;
import com.midevex.app2sdcard.utils.AppUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    private Context context;
    private ArrayList<AppInfo> apps;
    private AppSelectionListener listener;
    /**
     * Display size in pixels, read once in the constructor; only the height is used for sizing.
     */
    private int screenHeight,screenWidth;

    public AppListAdapter(ArrayList<AppInfo> apps, Context context, AppSelectionListener listener){
        this.apps = apps;
        this.context = context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)  context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth  = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.listener = listener;
    }
    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_adapter_all_apps,parent,false));
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        final AppInfo appInfo =  apps.get(position);

        Glide.with(context).load(appInfo.getAppUri())
                .placeholder(R.drawable.ic_stub)
                .error(R.drawable.ic_launcher)
                .into(holder.appIcon);

        holder.appName.setText(appInfo.getAppName());

        // The checkbox state comes from the data on every bind, because a recycled row would
        // otherwise keep the previous row's tick.
        holder.checkBox.setChecked(appInfo.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getAdapterPosition is read at click time rather than captured at bind, so it
                // follows moves since binding; it can be RecyclerView.NO_POSITION (-1) while an
                // update is pending.
                listener.onAppSelected(holder.getAdapterPosition(),isChecked);
            }
        });

    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView appIcon;
        private TextView appName;
        private CheckBox checkBox;
        public AppViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appIconIv);
            appName = itemView.findViewById(R.id.appNameTv);
            checkBox = itemView.findViewById(R.id.selectCb);

            // Square icon of a twelfth of the screen height, for example 1920 / 12 = 160 px.
            appIcon.getLayoutParams().height = appIcon.getLayoutParams().width = (screenHeight/12);

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) appName.getLayoutParams();
            // Margins, padding and checkbox size are set once per holder, not per bind, because
            // they do not depend on the row's data.
            layoutParams.leftMargin = AppUtils.convertToPx(16,context);


            RelativeLayout layout = itemView.findViewById(R.id.mainLayout);
            layout.setPadding(AppUtils.convertToPx(16,context),
                    AppUtils.convertToPx(10,context),
                    AppUtils.convertToPx(16,context),
                    AppUtils.convertToPx(10,context));

            checkBox.getLayoutParams().width = checkBox.getLayoutParams().height = AppUtils.convertToPx(20,context);


        }
    }

    /**
     * Keeps the passed list itself rather than a copy, then redraws all rows without per-item
     * change animations.
     */
    public void updateRecyclerView(ArrayList<AppInfo> apps){
        this.apps = apps;
        notifyDataSetChanged();
    }

    /**
     * Receives the row position and the new checked state each time a checkbox changes, including
     * changes made by setChecked while binding.
     */
    public interface AppSelectionListener{
        void onAppSelected(int position,boolean isSelected);
    }


}
