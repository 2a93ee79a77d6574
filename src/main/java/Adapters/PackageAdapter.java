/*
 * Lists packages as single-line RecyclerView rows and highlights the selected one. selectedRow
 * holds the highlighted position, starting from the constructor value. A click hands the package
 * to the listener, stores its position and rebinds all rows, so the old highlight clears and the
 * new one shows.
 */
package Adapters;

import Interfaces.OnItemClickListener;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelin.econet_yomix.R;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView packageName;
        public RelativeLayout backgroundlayout;
        public ViewHolder(View v) {
            super(v);
            packageName = v.findViewById(R.id.package_item_name);
            backgroundlayout = v.findViewById(R.id.package_item_layout);
        }
    }

    private List<Models.Package> packagesList;
    private Activity activity;
    private final OnItemClickListener listener;
    /**
     * -1 means no row is highlighted; any value that matches no position has the same effect.
     */
    private int selectedRow;

    // Provide a suitable constructor (depends on the kind of dataset)
    public PackageAdapter(List<Models.Package> list, Activity activity, OnItemClickListener listener, int selected) {
        packagesList = list;
        this.activity = activity;
        this.listener = listener;
        this.selectedRow = selected;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PackageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                              int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(
                parent.getContext());
        View v =
                inflater.inflate(R.layout.package_item, parent, false);

        PackageAdapter.ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PackageAdapter.ViewHolder holder, final int position) {
        Typeface anton = Typeface.createFromAsset(activity.getAssets(), "fonts/Anton-Regular.ttf");
        holder.packageName.setTypeface(anton);
        holder.packageName.setText(packagesList.get(position).getPackageName());
        // The handler is replaced on each bind and captures this bind's position, so it reports
        // the row as it was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(packagesList.get(position));
                selectedRow = position;
                // Rebinding every row, not just the clicked one, is what resets the previously
                // highlighted row to the plain look.
                notifyDataSetChanged();
            }
        });
        // Only the row whose position equals selectedRow gets white text and the selected
        // background; -1 and every other row get grey text and the default background. For
        // example, selectedRow 2 in a list of five rows highlights the third row only.
        if(selectedRow == -1){
            holder.packageName.setTextColor(activity.getResources().getColor(R.color.grey));
            holder.backgroundlayout.setBackground(activity.getResources().getDrawable(R.drawable.category_item_drawable));
        } else if (selectedRow == position){
            holder.packageName.setTextColor(activity.getResources().getColor(R.color.white));
            holder.backgroundlayout.setBackground(activity.getResources().getDrawable(R.drawable.package_selected_drawable));
        } else {
            holder.packageName.setTextColor(activity.getResources().getColor(R.color.grey));
            holder.backgroundlayout.setBackground(activity.getResources().getDrawable(R.drawable.category_item_drawable));
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return packagesList.size();
    }
}
