/*
 * Shows NumBean entries as tappable rows, with selection held in the beans. A selected row's text
 * is orange and the others are white. Binding hides the first row's divider and sets the text and
 * colour. A tap makes that bean the only selected one and refreshes every row. It then reports the
 * position to the listener, along with whether no other bean was selected beforehand.
 */
package com.mirovio.check.checking.value;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirovio.check.R;

import java.util.ArrayList;

public class RecycleAdapter_Num2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<NumBean> list;

    private Context context;

    ItemClickListener listener;

    public RecycleAdapter_Num2(ArrayList<NumBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_values, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final NumBean bean = list.get(position);

        if (bean == null) {
            return;
        }

        // Only the first row hides its divider; other rows restore it because holders are reused.
        if (position == 0) {
            ((ItemViewHolder) holder).line.setVisibility(View.GONE);
        } else {
            ((ItemViewHolder) holder).line.setVisibility(View.VISIBLE);
        }
        final ItemViewHolder itemHolder = ((ItemViewHolder) holder);

        itemHolder.tv_values.setText(bean.valueString);

        // The colour is read from the bean flag on every bind, so it follows whatever the last tap
        // or clearSelect left.
        if (bean.select) {
            itemHolder.tv_values.setTextColor(ContextCompat.getColor(context, R.color.orange));
        } else {
            itemHolder.tv_values.setTextColor(ContextCompat.getColor(context, R.color.white));
        }


        itemHolder.tv_values.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true when no other item was selected before this click
                boolean lastItemUnSelect = true;
                // Besides leaving one selection, the loop notes whether any other bean was
                // selected. With index 2 selected, tapping 0 gives false. With nothing selected,
                // or when tapping the row already selected, it stays true because the tapped index
                // is skipped.
                for (int i = 0; i < list.size(); i++) {
                    if (i != position) {
                        if (list.get(i).select) {
                            lastItemUnSelect = false;
                        }
                        list.get(i).select = false;
                    } else {
                        list.get(i).select = true;
                    }
                }
                // All rows are redrawn so the previously selected one turns back to white.
                notifyDataSetChanged();

                if (listener != null)
                    listener.onItemClick(position, lastItemUnSelect);
            }
        });

        ((ItemViewHolder) holder).tv_values.setAlpha(1f);
        ((ItemViewHolder) holder).tv_values.setOnTouchListener(new View.OnTouchListener() {
            // Half opacity while pressed, full on release or cancel. Returning false keeps the
            // click listener working, and the alpha reset before this clears dimming left on a
            // reused view.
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
     * Unselects every bean and redraws all rows white, so the next tap reports true for
     * lastItemUnSelect.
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
     * lastItemUnSelect is true when the tap did not take the selection away from another row.
     */
    public interface ItemClickListener {
        void onItemClick(int position, boolean lastItemUnSelect);
    }
}
