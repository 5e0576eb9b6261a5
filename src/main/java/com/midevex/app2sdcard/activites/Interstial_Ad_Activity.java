/*
 * Shows a grid of promoted apps from the shared AppUtils.promotions list and opens an app's URL
 * when its tile is tapped. The toolbar close button and the skip text both start MainActivity and
 * finish this screen. onCreate reads the screen size once into fields, and the inner adapter
 * reuses those fields to size every tile. Taps, the item count and binding all index the same
 * promotions list by position, so a position from the touch listener selects the entry whose tile
 * was drawn there.
 */
package com.midevex.app2sdcard.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevex.app2sdcard.R;
import com.midevex.app2sdcard.RecyclerTouchListener;
import com.midevex.app2sdcard.utils.AppUtils;
import com.bumptech.glide.Glide;

public class Interstial_Ad_Activity extends AppCompatActivity{

    Toolbar toolbar;
    TextView skipText;
    RecyclerView recyclerView;
    AdGridAdapter adapter;
    RelativeLayout skipLayout, appsLayout;
    /**
     * Pixel size of the display, filled in onCreate before the adapter is attached and read on
     * every bind.
     */
    int screenWidth, screenHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstial_ad);


        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;

        toolbar = findViewById(R.id.maintoolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_cancel_black_24dp);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Interstial_Ad_Activity.this, MainActivity.class);
                startActivity(intent);
                // finish removes this screen from the back stack, so pressing back in MainActivity
                // does not return to the grid.
                finish();
            }
        });

        skipLayout = findViewById(R.id.ski_layout);
        // The skip bar takes the width minus an eighth, using integer division; on a 1080 px wide
        // screen that is 1080 - 135 = 945 px.
        skipLayout.getLayoutParams().width = screenWidth - (screenWidth / 8);

       skipText = findViewById(R.id.skip_text);
       skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(Interstial_Ad_Activity.this, MainActivity.class);
               startActivity(intent);
                finish();
            }
        });
        appsLayout = findViewById(R.id.apps_layout);
        recyclerView = findViewById(R.id.apps_recyclerview);
        recyclerView.setHasFixedSize(true);

        // Three columns laid out top to bottom, so the tile width of a third of the screen set in
        // onBindViewHolder fills one row.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        adapter = new AdGridAdapter();
        recyclerView.setAdapter(adapter);
        // Clicks come through RecyclerTouchListener rather than per-view listeners, and its
        // position is used directly as an index into AppUtils.promotions.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // ACTION_VIEW hands the parsed URL to whichever installed app handles it.
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(AppUtils.promotions.get(position).getAppUrl())));
            }

            // Long presses reach this callback but have no effect.
            @Override
            public void onLongClick(View view, int position) {

            }
        }));

    }

    /**
     * Holds the tile root, icon and name views found once per inflated tile, so binding does not
     * search the view tree again.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout root;
        ImageView icon;
        TextView nameText;


        public AdViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            icon = itemView.findViewById(R.id.iv_cache_icon);
            nameText = itemView.findViewById(R.id.tv_cache_name);

        }
    }
private class AdGridAdapter extends RecyclerView.Adapter<Interstial_Ad_Activity.AdViewHolder> {
    @Override
    public int getItemCount() {
        // The count follows the shared list, so an empty list gives an empty grid.
        return AppUtils.promotions.size();
    }

    @Override
    public void onBindViewHolder(final AdViewHolder holder, final int position) {
        // Sizes the tile and its icon relative to the screen
        ViewGroup.LayoutParams layoutParams = holder.root.getLayoutParams();
        // Example on a 1080 x 1920 screen: width 1080/3 = 360, height 1920/3 - 1920/9 = 640 - 213
        // = 427 px.
        layoutParams.width= (screenWidth)/3 ;
        layoutParams.height= (screenHeight)/3 - (screenHeight/9);

        ViewGroup.LayoutParams layoutParamsIcon = holder.icon.getLayoutParams();
        // The icon is square and both sides derive from the width; with 1080 px that is 360 - 135
        // = 225 px.
        layoutParamsIcon.width= (screenWidth)/3 - (screenWidth/8);
        layoutParamsIcon.height= (screenWidth)/3 - (screenWidth/8);

        // Glide shows the stub while the image loads and the launcher icon if loading fails.
        Glide.with(getApplicationContext()).load(AppUtils.promotions.get(position).getImgUrl())
                .placeholder(R.drawable.ic_stub)
                .error(R.drawable.ic_launcher)
                .into(holder.icon);

        holder.nameText.setText(AppUtils.promotions.get(position).getAppName());
        Log.e("", position+"");
    }

    @Override
    public Interstial_Ad_Activity.AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = View.inflate(getApplicationContext(), R.layout.app_grid_items,null);
        return new Interstial_Ad_Activity.AdViewHolder(itemView);
    }
}
}
