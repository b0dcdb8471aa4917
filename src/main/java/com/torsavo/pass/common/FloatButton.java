/*
 * Shows a draggable floating icon over an Activity's content area and reports taps to a
 * caller-supplied Handler. FloatButton builds one DragFloatView wrapping a FloatIconView, then
 * moves that single view between content layouts through attachToLayout and detachFromLayout. It
 * keeps its own parentLayout and the inner view's copy in step. The inner view follows drags using
 * raw touch coordinates and glides to the nearest side edge through SnapAnimator. It then fades to
 * half opacity while sliding half off screen. The constructor only prepares the view; it appears
 * after setShownInActivity(..., true) or attachToLayout.
 */
package com.torsavo.pass.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

public class FloatButton {
    /**
     * Passed to ScreenUtils.scaleBitmap as both the target width and height of the icon.
     */
    private static final int ICON_SIZE = 45;

    private DragFloatView dragView;
    private FloatIconView icon;
    /**
     * Layout last recorded by attachToLayout or detachFromLayout. The constructor seeds it with
     * the activity's content layout, although the view is not yet added there.
     */
    private FrameLayout parentLayout;
    private Activity activity;


    /**
     * The handler receives the click Message, and the activity supplies the Context for both
     * views.
     */
    public FloatButton(Activity activity, Bitmap bitmap, Handler handler) {
        this.activity = activity;
        parentLayout = findContentLayout(activity);
        // 创建主视图和拖拽视图
        initViews(bitmap,handler);
    }

    /**
     * Looks up the content layout of the activity given here, not the one from the constructor, so
     * the same button can be shown on another screen.
     */
    public void setShownInActivity(Activity activity,boolean shown) {
        FrameLayout content = findContentLayout(activity);
        if (shown) {
            attachToLayout(content);
        } else {
            detachFromLayout(content);
        }
    }

    public void setBadgeVisible(boolean visible){
        if(icon!=null)
            icon.setBadgeVisible(visible);
    }


    /**
     * The bitmap is scaled before being set, and the wrapper gets WRAP_CONTENT params so its size
     * follows the icon.
     */
    private void initViews(Bitmap b, Handler handler) {
        // 主图标视图
        Bitmap bitmap = ScreenUtils.scaleBitmap(ICON_SIZE,ICON_SIZE, b);
        // 创建拖拽视图容器
        icon = new FloatIconView(activity);
        icon.setImageBitmap(bitmap);
        dragView = new DragFloatView(activity, handler);
        dragView.addView(icon);
        dragView.setLayoutParams(createLayoutParams());
    }

    /**
     * Does nothing when dragView already sits in layout. A null layout is still recorded as
     * parentLayout. Otherwise the view must have no parent other than the recorded parentLayout,
     * because addView rejects a child that already has one.
     */
    public void attachToLayout(FrameLayout layout) {
        if (layout == null || dragView == null) {
            // 如果找不到合适的布局，选择不添加
            parentLayout = layout;
            return;
        }
        // 首先检查dragView是否已经在目标布局中
        if (dragView.getParent() != layout) {
            // 从之前的父视图中移除
            if (parentLayout != null && dragView.getParent()==parentLayout) {
                parentLayout.removeView(dragView);
            }
            parentLayout = layout;
            // Afterwards the inner view gets the new parent so its updateLayoutParams calls reach
            // it. A snap interrupted by a detach is then resumed.
            layout.addView(dragView);
            // 确保更新父布局引用
            dragView.setParentLayout(parentLayout);
            // 在确保视图已添加到布局后再应用吸附效果
            dragView.snapIfPending();
        }
    }

    /**
     * Removes the view from the given layout, and forgets the recorded parent only when the two
     * match. Detaching from any other layout leaves parentLayout in place.
     */
    public void detachFromLayout(FrameLayout layout) {
        if (dragView != null && layout != null) {
            layout.removeView(dragView);
        }
        if (parentLayout == layout) {
            parentLayout = null;
        }
        dragView.setParentLayout(parentLayout);
    }

    // 创建LayoutParams
    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // This is the base position. Drag and snap offsets come from setX/setY on top of it, and
        // resetting these params does not clear them.
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        return params;
    }

    /**
     * Returns null for a null activity or when the lookup throws; the exception is only printed.
     */
    private FrameLayout findContentLayout(Activity activity){
        // 获取内容布局
        FrameLayout contentLayout =null;
        try{
            contentLayout = (activity == null) ? null: activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }catch(Exception e){
            e.printStackTrace();
        }
        return contentLayout;
    }

    /**
     * Owns all touch, snap and fade behaviour. Its touch handler, the fade listener and
     * SnapAnimator all read and write maxX, edgeSnapped and pendingSnap.
     */
    private class DragFloatView extends FrameLayout {
        /**
         * A press whose down-to-up time is under this many milliseconds counts as a click;
         * movement is not checked.
         */
        private  static final int CLICK_THRESHOLD_MS= 150;// 点击检测阈值

        protected  SnapAnimator snapper;
        /**
         * Rightmost X that keeps the view fully on screen: screen width minus view width.
         */
        protected int maxX;

         private int screenHeight;
         private int statusBarHeight;
         private long downTime;
         // 渐变动画
        private ValueAnimator fadeAnimator;
        private Handler handler;
        private float startX, startY;
        private float downRawX, downRawY;
        private FrameLayout parentLayout;
        /**
         * Set once the fade has started its half-off-screen slide. It stops SnapAnimator from
         * restarting the fade when that slide ends.
         */
        private boolean edgeSnapped = false;
        /**
         * True while a snap is unfinished, so snapIfPending can restart it after the view is
         * attached again.
         */
        private boolean pendingSnap = false;

        public DragFloatView(Context context, Handler handler) {
            super(context);
            this.handler=handler;
            initDragView();
        }

        /**
         * Called after attaching. Restarts the snap from the current position toward whichever
         * edge is nearer now.
         */
        public void snapIfPending() {
            if (pendingSnap) {
                snapToEdge();
            }
        }

        public void setParentLayout(FrameLayout layout) {
            parentLayout = layout;
        }


        /**
         * Reapplies the default params through the parent. Nothing happens until setParentLayout
         * has supplied a layout.
         */
        private void updateLayoutParams() {
            if (parentLayout != null) {
                FrameLayout.LayoutParams params = createLayoutParams();
                parentLayout.updateViewLayout(this, params);
            }
        }

        /**
         * The view is not measured yet, so updateBounds here sees width 0 and maxX equals the full
         * screen width; ACTION_DOWN recomputes it.
         */
        private void initDragView() {
            // 初始化吸边动画器
            snapper = new SnapAnimator();
            statusBarHeight= ScreenUtils.statusBarHeight(getContext());
            // 设置可点击
            setClickable(true);
            // 初始边界更新
            updateBounds();
            // 启动渐变动画
            startFadeAnimation();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null)
                return false;

            switch (event.getAction()) {
                // Stops any snap and fade and restores full opacity, so a drag starts from a
                // steady, visible state. Bounds are refreshed because the view now has a real
                // width.
                case MotionEvent.ACTION_DOWN:
                    // 记录初始位置
                    recordDownPosition(event);
                    // 更新边界参数
                    updateBounds();
                    // 停止所有动画
                    snapper.stop();
                    // 立即显示按钮
                    setAlpha(1f);
                    cancelFadeAnimation();
                    break;

                case MotionEvent.ACTION_MOVE:
                    moveWithTouch(event);
                    break;

                // startAnimation only posts the first step, so setting pendingSnap afterwards
                // still happens before any run. The snap can therefore be resumed if the view is
                // detached first.
                case MotionEvent.ACTION_UP:
                    // 触发吸边动画
                    snapToEdge();
                    pendingSnap = true; // 设置标志位
                    //点击事件
                    if (isClick()) {
                        sendClickMessage();
                    }
                    break;
            }
            // Returning true for every action keeps this view receiving the rest of the gesture.
            return true;
        }

        /**
         * Sends a Message with what 10002 to the constructor's handler, which must be non-null.
         */
        protected void sendClickMessage() {
            Message msgContent = new Message();
            msgContent.what = 10002;
            handler.sendMessage(msgContent);
        }

        protected boolean isClick() {
            long upTime = System.currentTimeMillis();
            return upTime - downTime < CLICK_THRESHOLD_MS;
        }

        // 移动实现
        private void moveWithTouch(MotionEvent event) {
            float deltaX = event.getRawX() - downRawX;
            float deltaY = event.getRawY() - downRawY;

            // X轴跟随移动
            float newX = startX + deltaX;
            setX(newX);

            // Y轴边界限制
            float newY = startY + deltaY;
            if (newY < statusBarHeight) newY = statusBarHeight;
            if (newY > screenHeight - getHeight()) {
                newY = screenHeight - getHeight();
            }
            setY(newY);
            // 强制更新布局参数
            updateLayoutParams();
        }

        // 记录初始坐标
        private void recordDownPosition(MotionEvent ev) {
            startX = getX();
            startY = getY();
            downRawX = ev.getRawX();
            downRawY = ev.getRawY();
            downTime = System.currentTimeMillis();
        }

        // 更新边界参数
        protected void updateBounds() {
             maxX = ScreenUtils.screenWidth(getContext()) - getWidth();
             screenHeight =  ScreenUtils.screenHeight(getContext());
        }

        /**
         * Keeps Y and sends X to 0 or maxX, leaving the view fully visible.
         */
        public void snapToEdge() {
            float targetX = isOnLeftHalf() ? 0 : maxX;
            float currentY = getY();
            snapper.startAnimation(targetX, currentY);
        }

        // 判断按钮位于左半屏
        protected boolean isOnLeftHalf() {
            // Halving maxX uses integer division. With maxX 960 the threshold is 480, so X 300
            // snaps to 0 and X 600 snaps to 960.
            int halfScreen = maxX /2;
            return getX() < halfScreen;
        }

        // 启动半透明渐变动画
        private void startFadeAnimation() {
            cancelFadeAnimation(); // 先取消已存在的动画
            // 如果已经是半透明状态，直接返回
            if(getAlpha() <= 0.5f) return;
            this.fadeAnimator = ValueAnimator.ofFloat(1f, 0.5f);
            fadeAnimator.setDuration(300);
            fadeAnimator.setStartDelay(2000);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The first update also launches a slide that leaves half the view beyond the
                    // chosen edge. For example, width 120 puts X at -60 or maxX + 60.
                    if(!edgeSnapped) { // 只在第一次到达时吸附
                        float currentY = getY();
                        float edgeX;
                        if(isOnLeftHalf()) {
                            edgeX = -getWidth() / 2;
                        } else {
                            edgeX = maxX + getWidth() / 2;
                        }
                        snapper.startAnimation(edgeX, currentY);
                        edgeSnapped = true; // 标记已吸附
                    }
                    float alpha = (float) animation.getAnimatedValue();
                    setAlpha(alpha);
                }
            });
            fadeAnimator.start();
        }

        // 取消渐变动画
        private void cancelFadeAnimation() {
            edgeSnapped = false; // 重置吸附状态
            // Clearing the field lets startFadeAnimation create a fresh animator each time.
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
        }

        /**
         * Moves the view toward a target in steps posted to the main looper. Each step covers a
         * growing share of the remaining distance. Once 400 ms have passed, progress reaches 1 and
         * the last step lands exactly on the target.
         */
        protected class SnapAnimator implements Runnable {
            private Handler handler = new Handler(Looper.getMainLooper());
            private float targetX, targetY;
            private long startTime;

            void startAnimation(float targetX, float targetY) {
                this.targetX = targetX;
                this.targetY = targetY;
                this.startTime = System.currentTimeMillis();

                handler.post(this);
            }

            @Override
            public void run() {
                // 有效性检查
                if (getRootView() == null || getRootView().getParent() == null) {
                    // Stops without clearing pendingSnap when the view tree is detached, which
                    // snapIfPending relies on.
                    return;
                }
                float progress = Math.min(1f,
                        (System.currentTimeMillis() - startTime) / 400f);

                // Example: X 200, target 0 and 100 ms elapsed give progress 0.25, so the view
                // moves 50 to X 150.
                float dx = (targetX - getX()) * progress;
                float dy = (targetY - getY()) * progress;

                // 确保每次移动都更新布局参数
                translateBy(dx, dy);

                if (progress < 1f) {
                    pendingSnap = true;
                    handler.post(this);
                } else {
                    // 动画完成，未吸附到边缘时再启动渐变动画
                    if (!edgeSnapped) {
                        // A finished drag snap starts the fade. When the fade's own slide
                        // finishes, edgeSnapped is true, so the else branch ends the cycle.
                        pendingSnap = false;
                        startFadeAnimation();
                    } else {
                        pendingSnap = false;
                    }
                }
            }

            private void stop() {
                // Removes queued steps. The targets remain, but nothing runs until startAnimation
                // is called again.
                handler.removeCallbacks(this);
            }
        }

        /**
         * Goes through updateLayoutParams like a drag, so the parent reapplies the params after
         * every step.
         */
        private void translateBy(float dx, float dy) {
            setX(getX() + dx);
            setY(getY() + dy);
            updateLayoutParams();

        }
    }
}
