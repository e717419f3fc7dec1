/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, releasing the
 * adapter and its item views along with it.
 */
package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView{

    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();

        // Passing true removes and recycles the existing item views along with the adapter.
        swapAdapter(null, true);
    }

}
