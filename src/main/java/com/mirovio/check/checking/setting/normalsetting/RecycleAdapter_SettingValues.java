/*
 * Shows score values as tappable tags in a RecyclerView and labels which of them are the zero and
 * full scores. Tapping a tag flips its ValuesBean's top flag, reports the position to the
 * registered ItemClickListener and redraws the whole list. The top flag decides the tag's
 * background. The label a value gets depends on isPositiveNum and maxValues, both set through
 * setters, so those must be set before binding or be followed by a refresh.
 */
package com.mirovio.check.checking.setting.normalsetting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirovio.check.R;
import com.mirovio.check.checking.value.ValuesBean;

import java.math.BigDecimal;
import java.util.ArrayList;

public class RecycleAdapter_SettingValues extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<ValuesBean> list;
    private Context context;
    //点击标签事件回调
    ItemClickListener listener;
    /**
     * Picks the labeling rule: true compares each value numerically with 0 and maxValues, and
     * false compares it with 0 and with the text "-" plus maxValues.
     */
    private boolean isPositiveNum;//是否是正数
    /**
     * Defaults to 0.0; in positive mode a value of 0 is caught by the zero check first, so it is
     * labeled as the zero score.
     */
    private double maxValues;

    public RecycleAdapter_SettingValues(ArrayList<ValuesBean> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout params of the XML root are not applied. Every
        // item uses ItemViewHolder_Tag, whatever the viewType.
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_normalsetting_tag, null);
        return new ItemViewHolder_Tag(item);

    }

    public void setMaxValues(double maxValues) {
        this.maxValues = maxValues;
    }

    public void setZeroMaxTag(boolean isPositiveNum) {
        this.isPositiveNum = isPositiveNum;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ValuesBean valuesBean = list.get(position);
        // A null entry returns early, so the holder keeps whatever it showed last.
        if (valuesBean == null) return;
        ItemViewHolder_Tag holder_tag = (ItemViewHolder_Tag) holder;
        holder_tag.tv_values.setText(valuesBean.getValues());
        holder_tag.tv_values.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps change nothing. The flag is flipped before the
                // callback, so the listener sees the new state.
                if (listener != null) {
                    if (list.get(position).isTop()) {
                        list.get(position).setTop(false);
                    } else {
                        list.get(position).setTop(true);
                    }
                    listener.onItemClick(position);
                    // Rebinds every item, not only the tapped one, which also refreshes each click
                    // handler's captured position.
                    notifyDataSetChanged();
                }
            }
        });

        if (list.get(position).isTop()) {
            holder_tag.rl_item.setBackgroundResource(R.drawable.shape_tv_select);
        } else {
            holder_tag.rl_item.setBackgroundResource(R.drawable.shape_tv_normal);
        }

        // Values must parse as numbers, or parseDouble throws. With maxValues 10, "0" gets "零分"
        // (zero score), "10" or "10.0" gets "满分" (full score), and "5" gets no label.
        if (isPositiveNum) {
            if (0 == Double.parseDouble(list.get(position).getValues())) {
                holder_tag.tv_values_tag.setVisibility(View.VISIBLE);
                holder_tag.tv_values_tag.setText("零分");
            } else if (maxValues == Double.parseDouble(list.get(position).getValues())) {
                holder_tag.tv_values_tag.setVisibility(View.VISIBLE);
                holder_tag.tv_values_tag.setText("满分");
            } else {
                holder_tag.tv_values_tag.setVisibility(View.GONE);
            }
        } else {
            // In negative mode "0" is the full score and minus the maximum is the zero score. The
            // maximum is turned into plain text with trailing zeros removed: 10.0 becomes "10", so
            // only "-10" matches and "-10.0" does not; 2.5 gives "-2.5".
            if (0 == Double.parseDouble(list.get(position).getValues())) {
                holder_tag.tv_values_tag.setVisibility(View.VISIBLE);
                holder_tag.tv_values_tag.setText("满分");
            } else if (("-" + new BigDecimal(String.valueOf(maxValues)).stripTrailingZeros().toPlainString()).equals(list.get(position).getValues())) {
                holder_tag.tv_values_tag.setVisibility(View.VISIBLE);
                holder_tag.tv_values_tag.setText("零分");
            } else {
                holder_tag.tv_values_tag.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tv_values;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.tv_values = (TextView) itemView.findViewById(R.id.tv_values);
        }
    }

    /**
     * Holds the value text, its zero/full label and the view whose background shows the top flag.
     */
    class ItemViewHolder_Tag extends RecyclerView.ViewHolder {
        TextView tv_values;
        View rl_item;
        TextView tv_values_tag;

        public ItemViewHolder_Tag(View itemView) {
            super(itemView);
            this.tv_values = (TextView) itemView.findViewById(R.id.tv_values);
            this.tv_values_tag = (TextView) itemView.findViewById(R.id.tv_values_tag);
            rl_item = itemView.findViewById(R.id.rl_item);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

}
