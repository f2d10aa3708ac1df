/*
 * Lays out the app's screens as a two-column grid. The subclass supplies the names, and onCreate
 * wires the layout, the grid manager and an adapter over those names. Each name is resolved to an
 * activity in the app's package. Its entry shows that activity's label from the package manager
 * and starts the activity when tapped.
 */
package com.alnedor.marioowimbounanikosha;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Shows the app's screens as a grid, one entry per name of getActivityNames(); tapping an entry
 * opens that screen.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
    /**
     * @return The app's screens, as class names relative to the app package
     */
    protected abstract String[] getActivityNames();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // getActivityNames is called once here and the adapter keeps that array, so the grid has a
        // fixed number of entries until the activity is recreated.
        recycler.setAdapter(new ScreenAdapter(getActivityNames()));
    }

    private final class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final String[] names;

        ScreenAdapter(String[] names)
        {
            this.names = names;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty subclass is made; the holder keeps
            // no state because binding works on itemView directly.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // A name such as "Main" becomes the package name plus ".Main".
            final ComponentName screen = new ComponentName(AndromoRecyclerActivity.this, getPackageName() + "." + names[position]);
            TextView view = (TextView)holder.itemView;
            try {
                // The label comes from the declared activity; a name with no such activity throws
                // NameNotFoundException.
                view.setText(getPackageManager().getActivityInfo(screen, 0).loadLabel(getPackageManager()));
            }
            catch (PackageManager.NameNotFoundException e) {
                view.setText(names[position]);
            }
            // Rows are recycled, so each bind sets a new listener for the entry now shown,
            // replacing the one for the row's earlier position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    startActivity(new Intent().setComponent(screen));
                }
            });
            // A fresh fade-in is loaded on each bind and handed to AnimationStarter, which is
            // posted to run later through the view.
            view.post(new AnimationStarter(view, AnimationUtils.loadAnimation(AndromoRecyclerActivity.this, android.R.anim.fade_in)));
        }

        @Override
        public int getItemCount()
        {
            return names.length;
        }
    }
}
