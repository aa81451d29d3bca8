/*
 * Backs a list with a list the caller owns: the adapter keeps the caller's reference, so the owner
 * changes the list and then calls notifyDataSetChanged. Subclasses supply each row's text and its
 * tap action.
 */
package org.velnerix.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velnerix.R;

import java.util.List;

/**
 * One line of text per item (layout text_row); a tap hands the item to onItemClick. Shared by the
 * note list and the two note search lists.
 */
abstract class TextListAdapter<T> extends RecyclerView.Adapter<TextListAdapter.Holder> {
    private final List<T> items;

    TextListAdapter(List<T> items) {
        this.items = items;
    }

    abstract String getText(T item);

    abstract void onItemClick(T item);

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.text_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The row view itself must be a TextView, since text_row's root is cast to one.
        final T item = items.get(position);
        ((TextView) holder.itemView).setText(getText(item));
        // The listener is set again on every bind and captures this position's item, so a recycled
        // row always reports the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
