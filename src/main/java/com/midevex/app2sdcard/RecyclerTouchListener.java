/*
 * Turns touches on a RecyclerView into per-item click and long-press callbacks. Each intercepted
 * event goes to a GestureDetector. A finished single tap makes onInterceptTouchEvent report a
 * click for the child under the finger, while a long press is reported from inside the detector.
 * Events are never consumed, so scrolling and the children's own touch handling carry on.
 */
package com.midevex.app2sdcard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener{
    private ClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener listener){
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true for the up event
                // that ends a single tap, which is the condition that fires onClick below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press is located again from the event coordinates, because the detector
                // reports it without any view.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(child != null && listener != null){
                    listener.onLongClick(child, recyclerView.getChildPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child  = rv.findChildViewUnder(e.getX(), e.getY());
        if(child != null && listener != null && gestureDetector.onTouchEvent(e)){
            listener.onClick(child, rv.getChildPosition(child));
        }
        // Returning false leaves the event with RecyclerView and its children, so onTouchEvent
        // here never receives the gesture.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e){} //Ignore

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept){}

    public interface ClickListener{
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

}
