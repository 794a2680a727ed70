/*
 * Shows ValuesBean entries as tappable rows. Selection is kept in a parallel isClick list of
 * flags, indexed like the item list, not in the beans. clearChecked sizes the flags, and they are
 * set by the two setDefaultSelect methods or by a tap. Each bind reads them to colour the text
 * orange or white, and top entries get a different row background. A tap reports its position to
 * the listener first, and only then moves the selection and refreshes every row.
 */
package com.mirovio.check.checking.value;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirovio.check.R;

import java.util.ArrayList;
import java.util.List;

public class RecycleAdapter_Value extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ValuesBean> list;

    /**
     * 选中状态的记录集合
     */
    private List<Boolean> isClick = new ArrayList<>();

    private Context context;

    ItemClickListener listener;

    public RecycleAdapter_Value(ArrayList<ValuesBean> list, Context context) {
        this.list = list;
        this.context = context;
        // Builds one false flag per item so the first bind finds a flag for every position.
        clearChecked();
    }

    /**
     * 默认项被选中
     *
     * @param position
     */
    public void setDefaultSelect(int position) {
        // Clears every flag before setting one, so exactly one row is selected. position must be
        // below isClick.size(), or set throws. The adapter is not notified, so the change shows
        // only on the next bind.
        for (int j = 0; j < isClick.size(); j++) {
            if (isClick.get(j)) {
                isClick.set(j, false);
            }
        }
        isClick.set(position, true);
    }

    /**
     * 设置值相同的项为选中状态
     *
     * @param value
     */
    public void setDefaultSelect(String value) {
        // Marks every item whose value string equals the given one, so duplicates end up selected
        // together. For example, values 1, 2, 1 with "1" give true, false, true. value must not be
        // null, since equals is called on it. The adapter is not notified here either.
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.get(i).getValues())) {
                isClick.set(i, true);
            } else {
                isClick.set(i, false);
            }
        }
    }

    /**
     * 重置为全没有选中状态
     */
    public void clearChecked() {
        // Rebuilds the flags to the current item count. Call it again after the list changes size
        // so that bind indexes stay in range. For an empty or null list, the flags stay empty.
        isClick.clear();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                isClick.add(false);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_values, null);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ValuesBean bean = list.get(position);

        if (bean == null) {
            return;
        }

        if (position == 0) {
            ((ItemViewHolder) holder).line.setVisibility(View.GONE);
        } else {
            ((ItemViewHolder) holder).line.setVisibility(View.VISIBLE);
        }
        final ItemViewHolder itemHolder = ((ItemViewHolder) holder);

        itemHolder.tv_values.setText(bean.getValues());

        itemHolder.tv_values.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection only moves when a listener is registered. The listener runs before
                // the flags change and before the refresh.
                if (listener != null) {
                    listener.onItemClick(position);


                    if (isClick != null && isClick.size() > 0) {
                        for (int i = 0; i < isClick.size(); i++) {
                            isClick.set(i, false);
                        }
                        try {
                            // If position is past the end of isClick, set throws, the catch prints
                            // it and the refresh is skipped.
                            isClick.set(position, true);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        });

        ((ItemViewHolder) holder).tv_values.setAlpha(1f);
        ((ItemViewHolder) holder).tv_values.setOnTouchListener(new View.OnTouchListener() {
            // Half opacity while pressed, full on release or cancel; returning false lets the
            // click listener still fire.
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

        // An empty flag list means nothing is selected yet, so every row is drawn white.
        if (isClick != null && isClick.size() > 0) {
            if (isClick.get(position)) {
                itemHolder.tv_values.setTextColor(ContextCompat.getColor(context, R.color.orange));
            } else {
                itemHolder.tv_values.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        } else {
            itemHolder.tv_values.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        // Top entries and the others each get their own fixed background colour, set on every bind
        // so reused rows switch correctly.
        if(list.get(position).isTop()){
            itemHolder.tv_values.setBackgroundColor(Color.parseColor("#33343b"));
        }else{
            itemHolder.tv_values.setBackgroundColor(Color.parseColor("#1f1f1f"));
        }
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

        public void autoClick() {
            item.performClick();
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the tapped position before the adapter updates its own selection flags.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
