/*
 * Lays out children like a LinearLayout while acting as a nested scrolling parent that passes
 * scrolling between one inner ScrollView and the nearest enclosing ScrollView. At each nested
 * scroll start it finds and caches both views, reading each one's private scroller by reflection.
 * Scrolling toward the content end goes to the outer view until it reaches its bottom, and
 * leftover scrolling toward the top also goes to it. Fling handling is split across
 * onNestedPreScroll, which sets mIsFlingDownStart, onNestedPreFling, and the inner view's scroll
 * listener, which uses lastVelocityY.
 */
package com.talsaza.mathufo.customplugin.scrollview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;

import androidx.core.view.NestedScrollingParent;

import java.lang.reflect.Field;

/***
 * 这是一个父布局，和普通LinearLayout看起来没有区别
 * 嵌套的滚动事件将分配到外层ScrollView中
 */
public class NestScrollViewLayout extends LinearLayout implements NestedScrollingParent {

  private final static String TAG = "NestScrollView2";

  public NestScrollViewLayout(Context context) {
    super(context);
  }

  /**
   * Both caches stay null until found, and once set they are never searched for again.
   */
  private ScrollView parentScrollView = null;
  private ScrollView childScrollView = null;

  /**
   * Walks up the ancestors and caches the first ScrollView, or returns null when there is none; on
   * the first find it also hides that view's scroll bars and turns off its overscroll.
   */
  private ScrollView getRootScrollView() {
    if (this.parentScrollView != null)
      return this.parentScrollView;

    ViewParent parent = this.getParent();
    while (true) {
      if (parent == null)
        break;

      if (parent instanceof ScrollView) {
        this.parentScrollView = (ScrollView) parent;
        break;
      }

      parent = parent.getParent();
    }

    if (this.parentScrollView != null) {
      try {
        // Reads the private mScroller field by reflection; if this fails the error is printed and
        // parentScroller stays null, which callers check before calling forceFinished.
        Field field = ScrollView.class.getDeclaredField("mScroller");
        field.setAccessible(true);
        this.parentScroller = (OverScroller) field.get(this.parentScrollView);

      } catch (NoSuchFieldException | IllegalAccessException e) {
        e.printStackTrace();
      }

      this.parentScrollView.setHorizontalScrollBarEnabled(false);
      this.parentScrollView.setVerticalScrollBarEnabled(false);
      this.parentScrollView.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    return this.parentScrollView;
  }

  private boolean mIsScrolling = false;
  /**
   * True when the latest pre-scroll had dy < 0, that is, scrolling toward the top; the scroll
   * listener and onNestedPreFling read it.
   */
  private boolean mIsFlingDownStart = false;

  private OverScroller childScroller = null;
  private OverScroller parentScroller = null;
  float minVelocity = ViewConfiguration.get(this.getContext()).getScaledMinimumFlingVelocity();

  /**
   * Searches depth-first in child order for the first ScrollView, and the recursive call sets
   * childScrollView too; returns null if the subtree holds none.
   */
  private ScrollView getChildScrollView(ViewGroup content) {
    if (this.childScrollView != null)
      return this.childScrollView;

    int childCount = content.getChildCount();
    for (int i=0; i<childCount; i++) {
      View child = content.getChildAt(i);
      if (child instanceof ScrollView) {
        this.childScrollView = (ScrollView)child;
        break;

      }else if (child instanceof ViewGroup) {
        ScrollView scrollView = getChildScrollView((ViewGroup) child);
        if (scrollView != null) {
          this.childScrollView = scrollView;
          break;
        }
      }
    }

    if (this.childScrollView != null) {
      try {
        Field field = ScrollView.class.getDeclaredField("mScroller");
        field.setAccessible(true);
        this.childScroller = (OverScroller) field.get(this.childScrollView);

      } catch (NoSuchFieldException | IllegalAccessException e) {
        e.printStackTrace();
      }

      this.childScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
          if (NestScrollViewLayout.this.parentScrollView == null || NestScrollViewLayout.this.childScrollView == null)
            return;

          // Records the inner scroller's current speed while it moves toward its top faster than
          // the minimum fling velocity.
          if (NestScrollViewLayout.this.childScroller != null && NestScrollViewLayout.this.childScroller.getCurrVelocity() > NestScrollViewLayout.this.minVelocity && (scrollY - oldScrollY) < 0) {
            NestScrollViewLayout.this.lastVelocityY = NestScrollViewLayout.this.childScroller.getCurrVelocity();
          }


          // At the inner top, the stored speed flings the outer view upward. The outer scroller is
          // stopped first so this fling replaces any running one. Clearing lastVelocityY makes it
          // fire once per gesture.
          if (scrollY <= 0 && NestScrollViewLayout.this.lastVelocityY != 0 && (scrollY - oldScrollY) < 0) {
            if (NestScrollViewLayout.this.mIsFlingDownStart) {
              if (NestScrollViewLayout.this.parentScroller != null)
                NestScrollViewLayout.this.parentScroller.forceFinished(true);
              NestScrollViewLayout.this.parentScrollView.fling((int) -Math.abs(NestScrollViewLayout.this.lastVelocityY));
              NestScrollViewLayout.this.mIsFlingDownStart = false;
            }

            NestScrollViewLayout.this.lastVelocityY = 0;
          }
        }
      });

      this.childScrollView.setOverScrollMode(OVER_SCROLL_NEVER);
      this.childScrollView.setHorizontalScrollBarEnabled(false);
      this.childScrollView.setVerticalScrollBarEnabled(false);
    }

    return this.childScrollView;
  }

  @Override
  public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
    // Accepts every nested scroll on any axis, and makes sure both cached views are looked up
    // first.
    this.getRootScrollView();
    this.mIsScrolling = true;
    this.lastVelocityY = 0;

    getChildScrollView(this);
    return true;
  }

  @Override
  public void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
    ScrollView root = this.getRootScrollView();
    root.onNestedScrollAccepted(child, target, nestedScrollAxes);
  }

  @Override
  public void onStopNestedScroll(View target) {
    ScrollView root = this.getRootScrollView();
    root.onStopNestedScroll(root);
  }

  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    ScrollView root = this.getRootScrollView();

    // Only leftover scrolling toward the top (negative dyUnconsumed) reaches the outer view;
    // leftover scrolling toward the bottom is dropped.
    if (dyUnconsumed < 0) {
      root.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
  }

  @Override
  public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
    // 判断Root是否已经到底部
    ScrollView root = this.getRootScrollView();
    // This is the largest scrollY of the outer view: 2000 px of content in an 800 px viewport
    // gives 1200.
    int root_max = root.getChildAt(0).getHeight() - root.getHeight();
    if (dy < 0) {
      this.mIsFlingDownStart = true;
    } else {
      this.mIsFlingDownStart = false;
    }

    // 如果Root没有滚动到底部，则直接滚动Root到底部
    // 这样Root的滚动处于优先级，滚完后才会滚动Child
    if (dy > 0 && root.getScrollY() < root_max) {
      // Example: with scrollY 1150, root_max 1200 and dy 80, scrollByY is 50, so the outer view
      // scrolls 50 px and the inner view gets the remaining 30.
      int scrollByY = Math.min(root_max - root.getScrollY(), dy);
      // ScrollView.onNestedScroll scrolls by dyUnconsumed, so the amount goes in that slot.
      root.onNestedScroll(target, 0, 0, 0, scrollByY);
      consumed[1] = scrollByY;
    }
  }

  /**
   * Holds the speed recorded by the inner scroll listener; it is reset at each nested scroll start
   * and after it triggers an outer fling.
   */
  float lastVelocityY = 0;

  @Override
  public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
    this.mIsScrolling = false;
    ScrollView root = this.getRootScrollView();

    // 如果头部嵌套的ScrollView中这次是手指下拉，且ScrollView已经处于顶部，那么头部父ScrollView需要完成Fling
    if (velocityY < 0 && this.childScrollView != null && this.childScrollView.getScrollY() <= 0) {
      // consumed is passed as false so that the outer view runs the fling; both paths report the
      // fling as handled.
      root.onNestedFling(target, velocityX, velocityY, false);
      return true;
    }

    return true;
  }

  @Override
  public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
    this.mIsScrolling = false;

    // 处理滚动到底部后的Fling
    ScrollView root = this.getRootScrollView();
    int root_max  = root.getChildAt(0).getHeight() - root.getHeight();
    // 当Root还没有滚动到底部，且触发了Fling，需要终止系统的默认Fling，并让Root自己来Fling
    if (!this.mIsFlingDownStart && root.getScrollY() < root_max && velocityY > 0 && Math.abs(velocityY) > this.minVelocity) {
      if (this.parentScroller != null)
        this.parentScroller.forceFinished(true);

      // Sets the disallow-intercept flag on the outer view and its ancestors.
      root.requestDisallowInterceptTouchEvent(true);

      root.smoothScrollTo(0, root_max);
      // Returning false leaves the inner view free to run its own fling as well.
      return false;
    }
    return false;
  }

  @Override
  public int getNestedScrollAxes() {
    return 0;
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent ev) {
    return super.onInterceptTouchEvent(ev);
  }

}
