/*
 * Shows a list of NumBean entries as tappable rows, with single selection kept in the beans
 * themselves. Binding sets each row's text and hides the divider on the first row. It then picks
 * one of four backgrounds from whether the row is last and whether it is selected. A tap marks
 * only that bean selected, redraws the whole list, then tells the registered listener the
 * position.
 */
package com.mirovio.check.checking.value;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirovio.check.R;

import java.util.ArrayList;

public class RecycleAdapter_Num extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself, not a copy; select flags are written straight into these beans.
     */
    private ArrayList<NumBean> list;

    private Context context;

    ItemClickListener listener;

    public RecycleAdapter_Num(ArrayList<NumBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_num, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final NumBean bean = list.get(position);

        if (bean == null) {
            return;
        }
        final ItemViewHolder itemHolder = ((ItemViewHolder) holder);

        itemHolder.tv_values.setText(bean.valueString);

        // The first row has no divider above it, so its line is hidden; reused holders must set it
        // visible again.
        if (position == 0) {
            itemHolder.line.setVisibility(View.GONE);
        } else {
            itemHolder.line.setVisibility(View.VISIBLE);
        }

        // The last row has its own backgrounds, e.g. with three items position 2 gets bg_num_last
        // or bg_num_last_select.
        if (position == list.size() - 1) {
            if (bean.select) {
                itemHolder.item.setBackgroundResource(R.drawable.bg_num_last_select);
            } else {
                itemHolder.item.setBackgroundResource(R.drawable.bg_num_last);
            }
        } else {
            if (bean.select) {
                itemHolder.item.setBackgroundResource(R.drawable.bg_num_select);
            } else {
                itemHolder.item.setBackgroundResource(R.drawable.bg_num);
            }
        }


        itemHolder.tv_values.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves exactly one bean selected: tapping index 1 of three gives flags false,
                // true, false, whatever was selected before.
                for (int i = 0; i < list.size(); i++) {
                    if (i != position) {
                        list.get(i).select = false;
                    } else {
                        list.get(i).select = true;
                    }
                }
                // A full refresh is needed so the previously selected row also redraws with an
                // unselected background.
                notifyDataSetChanged();

                if (listener != null)
                    listener.onItemClick(position);
            }
        });

        ((ItemViewHolder) holder).tv_values.setAlpha(1f);
        ((ItemViewHolder) holder).tv_values.setOnTouchListener(new View.OnTouchListener() {
            // Dims the text to half opacity while pressed and restores it on release or cancel.
            // Returning false lets the click listener still get the tap. The alpha is reset to 1
            // on each bind, so a reused view never stays dimmed.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.5f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(1f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View item;
        View line;
        TextView tv_values;

        public ItemViewHolder(View itemView) {
            super(itemView);
            item = itemView;
            line = itemView.findViewById(R.id.line);
            tv_values = (TextView) itemView.findViewById(R.id.tv_values);
        }
    }

    /**
     * Unselects every bean and redraws all rows with unselected backgrounds.
     */
    public void clearSelect() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).select = false;
        }
        notifyDataSetChanged();
    }


    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Gets the tapped position after the flags are updated and the list refreshed.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
