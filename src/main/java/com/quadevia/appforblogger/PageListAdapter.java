/*
 * Adapter for published-page rows that reuses its parent's binding and replaces only the edit
 * button's click listener.
 */
package com.quadevia.appforblogger;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.List;

/**
 * Rows of published pages: PageList_DRAFT_Adapter's rows and delete, with edit opening
 * WasaBeefPagePub.
 */
public class PageListAdapter extends PageList_DRAFT_Adapter {

    public PageListAdapter(Context context, List<Object> recyclerViewItems) {
        super(context, recyclerViewItems);
    }

    @Override
    public void onBindViewHolder(@NonNull final PageListViewHolder holder, int position) {
        // The parent binds first; setting a listener afterwards replaces whatever edit listener
        // the parent set.
        super.onBindViewHolder(holder, position);

        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), WasaBeefPagePub.class);
                // Both ids come from the row's TextViews, so they travel as CharSequence extras
                // rather than Strings.
                intent.putExtra("BlogID", holder.tBlogID.getText());
                intent.putExtra("PageID", holder.tPageID.getText());
                v.getContext().startActivity(intent);
            }
        });
    }
}
