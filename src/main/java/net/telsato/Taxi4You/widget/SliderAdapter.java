package net.telsato.Taxi4You.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.telsato.Taxi4You.R;

/**
 * ViewPager2 pages for the slides. With more than one slide there are two extra pages so the
 * pager can wrap: page p shows slide (p - 2) mod n, so page 2 is the first slide, page 0 repeats
 * page n and page n + 1 repeats page 1, which the register screen jumps between.
 */
public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewHolder> {
    private final ArrayList<SliderItem> sliderItems;

    public SliderAdapter(ArrayList<SliderItem> sliderItems) {
        this.sliderItems = sliderItems;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SliderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.slider_item_container, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        int n = sliderItems.size();
        SliderItem item = sliderItems.get(((position - 2) % n + n) % n);
        holder.image.setImageBitmap(item.getImage());
        holder.image.setContentDescription(item.description);
    }

    @Override
    public int getItemCount() {
        return sliderItems.size() > 1 ? sliderItems.size() + 2 : sliderItems.size();
    }

    static class SliderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;

        SliderViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
}
